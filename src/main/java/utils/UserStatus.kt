/*
 * A single shared instance whose owner flag reads PremiumManager afresh on every access instead of
 * caching it.
 */
package utils

/** Whether the user owns premium. */
class UserStatus private constructor() {
    val isUserOwner: Boolean
        get() = PremiumManager.getInstance().isPremium

    companion object {
        private val instance = UserStatus()

        fun get() = instance
    }
}
