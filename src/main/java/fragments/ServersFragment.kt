/*
 * Lists the stored servers, observed from the database so the rows follow each change. Tapping a
 * row saves that server's id as the selected one. It then sends the server object back to the home
 * screen in the arguments bundle.
 */
package fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapters.ServersAdapter
import base.BaseBindingFragment
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.ServersBinding
import strings.EncryptedStrings
import utils.AppPrefs

/**
 * The stored servers. The chosen one is kept as the selected server and handed to the home
 * screen, which asks whether to disconnect a running VPN.
 */
class ServersFragment : BaseBindingFragment<ServersBinding>() {

    override val logTag = "ServersFragment"

    /**
     * The adapter is built with the fragment, not with its view, so it outlives view recreation;
     * onViewCreated attaches it again each time.
     */
    val adapter = ServersAdapter { server ->
        AppPrefs.getPrefs().edit().putInt(AppPrefs.KEY_SERVER_ID, server.id).apply()
        val args = Bundle()
        // The home screen must read the server under the same number, or it finds nothing.
        args.putSerializable(EncryptedStrings.decode(-46223370145853L), server)
        (activity as MainActivity?)?.returnToHome(args, true)
    }

    override fun getTitleRes() = R.string.servers

    override fun inflateBinding() =
        ServersBinding(requireActivity().layoutInflater.inflate(R.layout.fragment_servers, null, false) as RecyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.root.adapter = adapter
        // Tying the observer to viewLifecycleOwner stops updates when the view is destroyed and
        // subscribes again on the next onViewCreated.
        AppDB.getInstance(requireContext()).serverDao().observeAll().observe(viewLifecycleOwner) {
            adapter.servers = it
            // The whole list is replaced on each emission, so every row is redrawn.
            adapter.notifyDataSetChanged()
        }
    }
}
