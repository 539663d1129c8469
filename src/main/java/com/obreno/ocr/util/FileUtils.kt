/*
 * Builds file paths for captured images and writes bitmaps to them as JPEG, optionally followed by
 * a Luban compression pass, as OcrOption directs. saveImage expects the path, such as one from
 * getFilePath, not to exist yet. The private helpers first downscale a bitmap by sampling, then
 * lower its JPEG quality to about 200 KB, recycling each input bitmap.
 */
package com.obreno.ocr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obreno.ocr.JTOcrManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import top.zibin.luban.Luban
import top.zibin.luban.OnRenameListener

object FileUtils {
    /**
     * 获得路径
     */
    fun getFilePath(mContext: Context, waybillNo: String): String {
        // Joins the waybill number and the current milliseconds, e.g. "A1" gives
        // <filesDir>/A1_<millis>.jpg, so saves for one waybill differ by time.
        var path = mContext.filesDir.path
        path += "/${waybillNo}_${System.currentTimeMillis()}.jpg"
        return path
    }

    /**
     * 调用系统API进行压缩
     */
    fun saveImage(mContext: Context, filePath: String, bmp: Bitmap, option: JTOcrManager.OcrOption): Boolean {
        val file = File(filePath)
        // Refuses to write over an existing file and returns false in that case.
        if (file.exists()) {
            OcrLog.e("文件不存在")
            return false
        }
        try {
            FileOutputStream(file).use { fos ->
                if (!option.needCompression) {
                    // Without compression the JPEG is written at quality 95; otherwise the
                    // configured compressionQuality is used.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, option.compressionQuality, fos)
                }
                fos.flush()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            OcrLog.e("调用系统api压缩失败")
            return false
        }

        try {
            //调用鲁班压缩
            if (option.needCompression) {
                // Luban re-reads the file just written and writes into filesDir under the original
                // name via the rename listener; its result is only logged.
                val luBanFile = Luban.with(mContext)
                    .setTargetDir(mContext.filesDir.path)
                    .load(file)
                    .setRenameListener(OnRenameListener { filePath -> file.name }).get()[0]
                OcrLog.i("luBanFile:" + luBanFile.path)
            }

        } catch (e: Throwable) {
            OcrLog.e("调用鲁班压缩失败")
            e.printStackTrace()
        }
        // A failed Luban pass is only logged; true is still returned because the JPEG is already
        // written.
        return true
    }

    /**
     * 图片按比例大小压缩方法（根据Bitmap图片压缩）
     */
    private fun comp(image: Bitmap): Bitmap? {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        if (baos.toByteArray().size / 1024 > 1024) { // 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            baos.reset() // 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos) // 这里压缩50%，把压缩后的数据存放到baos中
        }
        val newOpts = BitmapFactory.Options()
        //此时把options.inJustDecodeBounds 设为true
        newOpts.inJustDecodeBounds = true
        // This decode only fills outWidth and outHeight; the pixels come from the second decode.
        var bitmap: Bitmap? = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, newOpts)
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight
        val hh = 800f //这里设置高度为800f
        val ww = 480f //这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        var be = 1 //be=1表示不缩放
        // The sample size comes from the longer side, e.g. 1920x1080 gives 1920/480 = 4; a square
        // image takes neither branch and stays at 1.
        if (w > h && w > ww) { //如果宽度大的话根据宽度固定大小缩放
            be = (newOpts.outWidth / ww).toInt()
        } else if (w < h && h > hh) { //如果高度高的话根据高度固定大小缩放
            be = (newOpts.outHeight / hh).toInt()
        }
        if (be <= 0) be = 1
        newOpts.inSampleSize = be //设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, newOpts)
        image.recycle()
        return compressImage(bitmap!!) //压缩好比例大小后再进行质量压缩
    }

    /**
     * 质量压缩方法 200K
     */
    private fun compressImage(image: Bitmap): Bitmap? {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var options = 90
        // Each pass re-encodes at a quality 10 lower, e.g. 90, then 80; integer division lets
        // anything under 201 KB end the loop.
        while (baos.toByteArray().size / 1024 > 200) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
            baos.reset() // 重置baos即清空baos
            image.compress(
                Bitmap.CompressFormat.JPEG,
                options,
                baos
            ) // 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10
        }
        val isBm = ByteArrayInputStream(baos.toByteArray())
        image.recycle()
        val bitmap = BitmapFactory.decodeStream(isBm, null, null)
        return bitmap
    }
}
