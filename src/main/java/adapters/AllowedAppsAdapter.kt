/*
 * Shows a row per installed app with a checkbox. A tap on a row flips that app's isActive, moves
 * activeCount by one, saves the package names of every switched-off app through AppSettings and
 * reports the new count to the listener. apps holds the full list and filteredApps holds the rows
 * shown, so a search narrows the view without losing the state of hidden apps. The caller sets
 * apps and activeCount; rows appear only once filteredApps is filled, for instance by running the
 * filter.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.data.models.Application
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import utils.AppSettings

/**
 * The installed apps, each switched on or off for the VPN with a tap; the switched-off ones are
 * kept in AppSettings. The search filters the list by name.
 */
class AllowedAppsAdapter(private val listener: ActiveCountListener) :
    RecyclerView.Adapter<AllowedAppsAdapter.Holder>(), Filterable {

    interface ActiveCountListener {
        fun onActiveCountChanged(activeCount: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.flag)
        val name: TextView = view.findViewById(R.id.title)
        val active: CheckBox = view.findViewById(R.id.active)
    }

    /**
     * The full list. changed() saves from this list, so apps filtered out of view keep their saved
     * state.
     */
    var apps: List<Application> = emptyList()
    var filteredApps: List<Application> = emptyList()
    /**
     * Kept by steps rather than recounted, so it is right only if the caller starts it at the
     * number of active apps. With 10 of 12 active, switching one off gives 9.
     */
    var activeCount = 0

    /** Whether the user switched an app since the list was shown. */
    var hasChanges = false

    override fun getItemCount() = filteredApps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = filteredApps[position]
        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.name
        holder.active.isChecked = app.isActive
        holder.itemView.setOnClickListener {
            app.isActive = !app.isActive
            activeCount += if (app.isActive) 1 else -1
            changed()
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    fun toggleAll(active: Boolean) {
        // Reaches every app, including those the current search hides.
        apps.forEach { it.isActive = active }
        activeCount = if (active) apps.size else 0
        changed()
        notifyDataSetChanged()
    }

    private fun changed() {
        hasChanges = true
        AppSettings.setDisabledPackages(apps.filter { !it.isActive }.map { it.packageName }.toSet())
        listener.onActiveCountChanged(activeCount)
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null query counts as empty, and every name contains the empty string, so clearing
            // the search shows all apps. "cam" matches "Camera" in any case.
            values = apps.filter { it.name.contains(query ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults) {
            filteredApps = results.values as List<Application>
            notifyDataSetChanged()
        }
    }
}
