package com.zenvetix.android.update.enum_

/**
 * What the update dialog does when the download fails: NONE shows a toast, DIALOG_HINT offers to
 * open the link in the browser.
 */
enum class PlanBEnum {
    NONE,
    DIALOG_HINT
}
