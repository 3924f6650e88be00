package utils

/** What the user chose: the apps left out of the VPN; premium users see no ads. */
object AppSettings {
    fun hideAds(): Boolean = PremiumManager.getInstance().isPremium

    fun disabledPackages(): Set<String> =
        AppPrefs.getPrefs().getStringSet(AppPrefs.KEY_DISABLED_PACKAGES, null).orEmpty()

    fun setDisabledPackages(packages: Set<String>) {
        AppPrefs.getPrefs().edit().putStringSet(AppPrefs.KEY_DISABLED_PACKAGES, packages).apply()
    }
}
