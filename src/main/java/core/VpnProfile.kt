package core

/** The connection the user logs in to. */
class VpnProfile(val name: String) {
    var username: String? = null
    var password: String? = null
}
