package base

/** UI state shared by the home screen's views. */
object UiFlags {
    /** Set while the user keeps the connection info card closed. */
    var infoCollapsed = false
}
