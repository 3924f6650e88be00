package com.brilelin.ovpn.data.models

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import java.io.Serializable
import java.util.Locale

/** A VPN server as the API lists it: where it stands and the address the tunnel connects to. */
@Entity(tableName = "servers")
data class Server(
    @PrimaryKey var id: Int = AUTO_ID,
    var country: String = "",
    var city: String = "",
    var host: String = "",
    var port: Int = 0
) : Serializable {

    /** The flag drawable named after the country code ("flag_de"), or the given one. */
    fun getFlagDrawable(context: Context, default: Drawable): Drawable {
        val id = context.resources.getIdentifier("flag_" + country.lowercase(), "drawable", context.packageName)
        return if (id == 0) default else ContextCompat.getDrawable(context, id) ?: default
    }

    fun getLocationName(context: Context): String =
        if (id == AUTO_ID) context.getString(R.string.auto_server) else Locale("", country).displayCountry

    companion object {
        const val AUTO_ID = -1

        /** No server chosen: the VPN takes the first stored one. */
        fun auto() = Server()
    }
}
