/*
 * Binds a list of stored notifications into rows showing title, body and the time received
 * relative to now. The list is given once in the constructor and read by index, so later changes
 * show only after a notify call or a new adapter.
 */
package adapters

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.data.models.Notification
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R

/** The stored push messages: title, body and when each came. */
class NotificationsAdapter(private val notifications: List<Notification>) :
    RecyclerView.Adapter<NotificationsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val body: TextView = view.findViewById(R.id.body)
        val time: TextView = view.findViewById(R.id.time)
    }

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val notification = notifications[position]
        holder.title.text = notification.title
        holder.body.text = notification.body
        // receiveTime holds epoch milliseconds; a message that came five minutes ago reads like "5
        // minutes ago" and updates only when the row is bound again.
        holder.time.text = DateUtils.getRelativeTimeSpanString(notification.receiveTime)
    }
}
