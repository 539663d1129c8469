/*
 * Checked exception that carries only a message.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.utils

class NotSupportedException(message: String) : Exception(message)
