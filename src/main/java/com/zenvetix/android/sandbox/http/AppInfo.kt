/*
 * Holds one application version entry: download links, MD5 values and update text. isHit decides
 * whether a caller's gray parameters fall inside the entry's gray scope.
 */
package com.zenvetix.android.sandbox.http

data class AppInfo(
    val applicationCode: String?,
    val applicationName: String?,
    val downloadLink: String?,
    val sixtyFourDownloadLink: String?,
    val sixtyFourMd5: String?,
    val thirtyTwoMd5: String?,
    val updateBrief: String?,
    val updatePresentation: String?,
    val updateStrategy: UpdateStrategy?,
    val versionCode: String?,
    val grayScopeParticulars: String?
) {
    // An empty gray scope applies to everyone; otherwise any shared comma-separated entry is a hit.
    fun isHit(grayParams: String?): Boolean {
        if (grayScopeParticulars.isNullOrEmpty()) {
            return true
        }

        // A non-empty scope with no parameters never matches.
        if (grayParams.isNullOrEmpty()) {
            return false
        }

        // For example, scope "a,b" and params "c,b" match on "b". Entries are compared exactly, so
        // " b" does not equal "b".
        val particulars = grayScopeParticulars.split(",")
        val params = grayParams.split(",")

        particulars.forEach { p ->
            params.forEach {pr ->
                if (p == pr) {
                    return true
                }
            }
        }

        return false
    }
}
