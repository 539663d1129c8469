/*
 * Retrofit contract for posting driver locations to the driver back-end and for looking up
 * addresses from coordinates through AMap's reverse-geocoding REST service.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit

import com.melnetec.dajiahao.jt_dajiahao_flutter.worker.GaodeResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {
    //上报坐标即时通信
    @POST("/jmstmsdriverappweb/driverLocation/uploadLocation")
    fun uploadLocation(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<HttpResult<Boolean?>>

    /**
     * 高德地图根据经纬度获取
     * @param location
     */
    @POST("https://restapi.amap.com/v3/geocode/regeo?" +
            "s=rsv3&logversion=2.0&key=YOUR_AMAP_KEY&s=rsv3&language=zh_cn&radius=500")
    /**
     * The absolute URL in the annotation overrides the client's base URL, and the location value
     * is appended as one more query parameter after the fixed ones.
     */
    fun getAddress(@Query("location") location: String): Call<GaodeResult>
}
