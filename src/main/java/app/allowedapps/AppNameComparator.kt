/*
 * Orders apps alphabetically by name, ignoring case, so "browser" sorts before "Camera" and
 * "camera" equals "Camera".
 */
package app.allowedapps

import com.brilelin.ovpn.data.models.Application

object AppNameComparator : Comparator<Application> {
    override fun compare(a: Application, b: Application) = a.name.compareTo(b.name, ignoreCase = true)
}
