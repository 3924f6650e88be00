/*
 * Delivers push messages to the Messaging service directly, as the host would. It then follows
 * them to three places: the notification shade, the notifications table, and the toolbar badge
 * count. The shared helper receiveTwo pushes three messages, one without a body. It waits until
 * exactly two notifications are shown and the badge reads 2. Later tests build on that state:
 * listing the two on the notifications screen, deleting one from its notification action, and
 * opening the screen from the Details action.
 */
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import app.allowedapps.NotificationsFragment
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.services.Messaging
import com.google.firebase.messaging.RemoteMessage
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import utils.PremiumManager

class NotificationsTest : AppTest() {

    /**
     * Robolectric's shadow of the notification manager, which lists every posted notification.
     */
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Counted through db(), which runs the query on another thread as Room requires.
     */
    private fun stored() = db { it.notificationDao().getAll().size }

    /** The host's part: a push arrives at the messaging service. */
    private fun push(title: String, body: String?) {
        // The bundle is given FCM's notification keys. A null body leaves the body key out, and
        // each push creates a fresh Messaging service.
        val data = Bundle()
        data.putString("gcm.n.e", "1")
        data.putString("gcm.n.title", title)
        body?.let { data.putString("gcm.n.body", it) }
        Robolectric.buildService(Messaging::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    private fun receiveTwo(): MainActivity {
        val activity = launch()
        // one at a time: Robolectric's notification manager is not thread-safe
        push("Hello", "First message")
        waitFor { shade.allNotifications.size == 1 }
        push("Again", "Second message")
        // The shade is then expected to hold only two notifications. The tests below also expect
        // two stored rows, so the push without a body is neither shown nor stored.
        push("No body", null)
        waitFor { shade.allNotifications.size == 2 }
        waitFor { text(activity, R.id.notifications_count) == "2" }
        return activity
    }

    @Test
    fun pushesAreStoredShownAndCounted() {
        receiveTwo()
        assertEquals(2, stored())
        // Each notification carries two actions in this order. The delete test relies on index 0
        // being Delete and index 1 being Details.
        val actions = shade.allNotifications[0].actions
        assertEquals(listOf("Delete", "Details"), actions.map { it.title.toString() })
    }

    @Test
    fun countFollowsPushesForUsersWithoutAds() {
        // With premium on, the same waits in receiveTwo must pass, so the badge count has to
        // follow pushes for these users too.
        PremiumManager.getInstance().isPremium = true
        receiveTwo()
    }

    @Test
    fun screenListsThemAndMarksThemRead() {
        val activity = receiveTwo()
        val item = activity.binding.toolbar.menu.findItem(R.id.menu_notifications)
        // The bell is the menu item's action view, so the click goes to that view rather than
        // through the menu.
        item.actionView!!.performClick()
        idle()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as NotificationsFragment
        waitFor { text(activity, R.id.notifications_count) == "0" }
        val list = screen.binding.notifications
        list.laidOut()
        assertEquals(2, list.adapter!!.itemCount)
        // "Again" was pushed after "Hello" yet fills the first row, so the list shows the newest
        // first.
        val first = list.getChildAt(0)
        assertEquals("Again", first.findViewById<android.widget.TextView>(R.id.title).text)
        assertEquals("Second message", first.findViewById<android.widget.TextView>(R.id.body).text)

        // Once the table is emptied, reopening the screen must show the empty-list view.
        db { it.clearAllTables() }
        activity.open(R.id.nav_notifications)
        waitFor { activity.findViewById<View>(R.id.no_notifications).visibility == View.VISIBLE }
    }

    @Test
    fun deleteRemovesItsRowAndDetailsOpensTheScreen() {
        val activity = receiveTwo()
        // The notification is found by its title extra, because the shade's order is not relied on
        // here.
        val first = shade.allNotifications.first { it.extras.getString("android.title") == "Hello" }
        first.actions[0].actionIntent.send()
        waitFor { stored() == 1 && shade.allNotifications.size == 1 }
        assertEquals("Again", db { it.notificationDao().getAll()[0].title })
        waitFor { text(activity, R.id.notifications_count) == "1" }

        // savedIntent is the intent wrapped in the Details PendingIntent. Launching MainActivity
        // with it must open the Notifications screen and clear the shade.
        val details = shadowOf(shade.allNotifications[0].actions[1].actionIntent).savedIntent
        val opened = launch(details)
        assertEquals("Notifications", opened.binding.toolbar.title)
        assertEquals(0, shade.allNotifications.size)
        // once the screen has marked them read, the count is taken after that marking
        waitFor { db { it.notificationDao().count() } == 0 }
        waitFor { text(opened, R.id.notifications_count) == "0" }
    }
}
