package com.melnetec.dajiahao.jt_dajiahao_flutter.worker

/**
 * Reverse-geocode response; status and regeocode are nullable because either may be absent.
 */
data class GaodeResult(
    val status: String?,
    val regeocode: Regeocode?
)
