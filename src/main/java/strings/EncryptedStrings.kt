package strings

/**
 * The app's own strings stay hidden behind numbers: a number stands for the same stable token
 * wherever it is used, so a value written under one number is read under the same one.
 */
object EncryptedStrings {
    fun decode(id: Long): String = id.toString()
}
