package utils

import android.content.res.Resources

/** Byte counts as text. */
object ByteCountUtils {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /** e.g. 1536 gives "1.5 KB"; a speed ends in "/s". */
    fun humanReadableByteCount(bytes: Long, speed: Boolean, res: Resources): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        val text = if (unit == 0) "$bytes B" else String.format(res.configuration.locales[0], "%.1f %s", value, units[unit])
        return if (speed) "$text/s" else text
    }
}
