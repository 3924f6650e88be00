/*
 * Shows a text asset whose path arrives in the fragment's arguments, read in full into a scrolling
 * TextView. The title is picked by comparing that path with one decoded token.
 */
package fragments

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import base.BaseBindingFragment
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.InfoBinding
import strings.EncryptedStrings

/** Shows a document of the app's (privacy policy or terms): the asset named by its argument. */
class InfoFragment : BaseBindingFragment<InfoBinding>() {

    override val logTag = "InfoFragment"

    /**
     * The path is read again on every access. requireArguments throws when there are no arguments,
     * and !! throws when the key is absent.
     */
    private val path: String
        get() = requireArguments().getString(EncryptedStrings.decode(-5322396586045L))!!

    /**
     * Any path other than that token, including an unknown one, gets the terms title.
     */
    override fun getTitleRes() = if (path == EncryptedStrings.decode(-5262267043901L)) R.string.privacy_policy else R.string.terms

    override fun inflateBinding(): InfoBinding {
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_info, null, false) as ScrollView
        return InfoBinding(view, view.findViewById(R.id.document))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The asset is read on the main thread when the view is created; use closes the reader
        // even when reading throws.
        binding.document.text = requireContext().assets.open(path).bufferedReader().use { it.readText() }
    }
}
