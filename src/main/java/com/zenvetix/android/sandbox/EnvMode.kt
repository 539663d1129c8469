/*
 * Defines the three integer environment codes, 0 test, 1 UAT and 2 release, which lint checks on
 * @EnvMode-annotated Int values.
 */
package com.zenvetix.android.sandbox

import androidx.annotation.IntDef

@IntDef(EnvMode.TEST, EnvMode.UAT, EnvMode.RELEASE)
@Retention(AnnotationRetention.SOURCE)
annotation class EnvMode {
    companion object {

        /**
         * 测试环境
         */
        const val TEST: Int = 0

        /**
         * uat环境
         */
        const val UAT: Int = 1

        /**
         * 正式环境
         */
        const val RELEASE: Int = 2
    }
}
