/*
 * Binds the servers list into rows and hands the tapped Server to onChoose. Assigning servers does
 * not refresh the RecyclerView, so the caller must notify after setting it.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R

/** The stored servers: flag, country and city; a tap chooses one. */
class ServersAdapter(private val onChoose: (Server) -> Unit) : RecyclerView.Adapter<ServersAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.flag)
        val name: TextView = view.findViewById(R.id.title)
        val city: TextView = view.findViewById(R.id.body)
    }

    var servers: List<Server> = emptyList()

    override fun getItemCount() = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val server = servers[position]
        val context = holder.itemView.context
        // The flag falls back to ic_auto when no drawable matches the country; the !! throws if
        // that resource cannot be loaded.
        holder.flag.setImageDrawable(server.getFlagDrawable(context, ContextCompat.getDrawable(context, R.drawable.ic_auto)!!))
        // The auto server shows the auto_server text. Others show the country code's display name
        // in the default locale, so "DE" reads "Germany" in English.
        holder.name.text = server.getLocationName(context)
        holder.city.text = server.city
        holder.itemView.setOnClickListener { onChoose(server) }
    }
}
