package fd

import strings.EncryptedStrings

/** MainActivity's name for EncryptedStrings.decode. */
object a_2 {
    fun a(id: Long): String = EncryptedStrings.decode(id)
}
