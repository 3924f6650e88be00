/*
 * Shows the stored notifications in a RecyclerView, or a message when there are none.
 * inflateBinding fails fast if any of its three views is missing, and onViewCreated starts
 * updateNotifications. That coroutine reads through the lazily built repository on the IO
 * dispatcher and switches to the main thread only to change views. It then goes back to IO to mark
 * entries read before asking MainActivity to recount.
 */
package app.allowedapps

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import adapters.NotificationsAdapter
import base.BaseBindingFragment
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.NotificationsFragmentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import repository.NotificationRepository

/**
 * Lists stored notifications and, once loaded, marks them all read and recounts the badge.
 */
class NotificationsFragment : BaseBindingFragment<NotificationsFragmentBinding>() {
    private val tag = "NotificationsFragment"

    companion object {
        const val initialIndex = 0
    }

    override val logTag: String
        get() = tag
    override fun getTitleRes(): Int
        = R.string.notifications

    /**
     * Built on first use, which happens inside updateNotifications on an IO thread; requireContext
     * there throws if the fragment is detached at that moment.
     */
    private val repository: NotificationRepository by lazy {
        AppDB.getInstance(requireContext()).notificationRepository()
    }

    // Inflates the layout and binds its views; a missing required view fails with its resource name
    override fun inflateBinding(): NotificationsFragmentBinding {
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_notifications, null, false)
        // id follows the lookup in progress, so the exception names the first missing view of
        // loading, no_notifications and notifications.
        var id = R.id.loading
        val loading = ViewBindings.findChildViewById<ProgressBar>(view, R.id.loading)
        if (loading != null) {
            id = R.id.no_notifications
            val noNotifications = ViewBindings.findChildViewById<TextView>(view, R.id.no_notifications)
            if (noNotifications != null) {
                id = R.id.notifications
                val notifications = ViewBindings.findChildViewById<RecyclerView>(view, R.id.notifications)
                if (notifications != null) {
                    return NotificationsFragmentBinding(view as ConstraintLayout, loading, noNotifications, notifications)
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The returned Job is not kept, so this load runs until it finishes or until
        // lifecycleScope cancels it when the lifecycle is destroyed.
        updateNotifications()
    }

    // Loads the stored notifications, shows them, then marks them all read and recounts the badge
    fun updateNotifications(): Job = lifecycleScope.launch(Dispatchers.IO) {
        val notificationList = repository.getAll()
        // View changes run on the main thread. loading is hidden in both branches, and only one of
        // the empty message or the list becomes visible; an empty list never gets an adapter.
        withContext(Dispatchers.Main) {
            binding.loading.visibility = View.GONE
            if (notificationList.isEmpty()) {
                binding.noNotifications.visibility = View.VISIBLE
            } else {
                binding.notifications.visibility = View.VISIBLE
                binding.notifications.adapter = NotificationsAdapter(notificationList)
            }
        }
        // Runs only after withContext returns, so the list is handed to the adapter in its fetched
        // state before entries are marked read. The safe call below skips the recount when
        // baseActivity is null.
        repository.markAllAsRead()
        (baseActivity as MainActivity?)?.updateNotificationsCount()
    }
}
