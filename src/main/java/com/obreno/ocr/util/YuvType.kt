/*
 * Declares a marker annotation that is kept only in source code.
 */
package com.obreno.ocr.util

@Retention(AnnotationRetention.SOURCE)
annotation class YuvType
