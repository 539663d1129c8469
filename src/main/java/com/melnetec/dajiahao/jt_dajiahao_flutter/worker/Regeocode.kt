package com.melnetec.dajiahao.jt_dajiahao_flutter.worker

/**
 * formatted_address is typed Any?, so callers must check its type before use.
 */
data class Regeocode(
    val formatted_address: Any?
)
