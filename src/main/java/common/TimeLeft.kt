package common

/** The free session's time, in milliseconds. */
data class TimeLeft(val remaining: Long, val total: Long)
