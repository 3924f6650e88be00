package callbacks

import app.allowedapps.MainFragment

/** The service's status changed: the home screen shows the current state again. */
class StatusRunnable(private val fragment: MainFragment) : Runnable {
    override fun run() {
        StateRunnable(null, fragment).run()
    }
}
