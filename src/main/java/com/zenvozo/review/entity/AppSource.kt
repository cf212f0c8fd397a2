package com.zenvozo.review.entity

/**
 * The store the app was installed from, which decides whose review flow is shown.
 */
enum class AppSource(val installerPackageName: String?) {
    GOOGLE_PLAY("com.android.vending"),
    HUAWEI_APP_GALLERY("com.huawei.appmarket"),
    RU_STORE("ru.vk.store"),
    UNKNOWN(null);

    companion object {
        @JvmStatic
        fun getAppSource(installer: String?): AppSource =
            entries.firstOrNull { it.installerPackageName != null && it.installerPackageName == installer } ?: UNKNOWN
    }
}
