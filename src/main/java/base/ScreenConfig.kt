package base

/** Set by the Application from the configuration: large screens show home beside the servers list. */
object ScreenConfig {
    var isLargeScreen = false
}
