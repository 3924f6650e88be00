/*
 * One text field edits the stored retry count. It starts from the saved value, which is 3 when
 * none has been saved. Each edit that parses as an integer is saved at once.
 */
package fragments

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import base.BaseBindingFragment
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.SettingsBinding
import utils.AppPrefs

/** The settings a user may change: how often an unreachable server is tried again. */
class SettingsFragment : BaseBindingFragment<SettingsBinding>() {

    override val logTag = "SettingsFragment"

    override fun getTitleRes() = R.string.settings

    override fun inflateBinding(): SettingsBinding {
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_settings, null, false) as LinearLayout
        return SettingsBinding(view, view.findViewById(R.id.max_retries))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The text is set before the listener is attached, so filling in the stored value does not
        // trigger a save.
        binding.maxRetries.setText(AppPrefs.getMaxRetries().toString())
        // Text that is not an integer, such as "" or "-", is skipped and keeps the last saved
        // value. Typing "1" then "12" saves 1 and then 12, and "-2" parses and is saved.
        binding.maxRetries.doAfterTextChanged { text ->
            text.toString().toIntOrNull()?.let { AppPrefs.getPrefs().edit().putInt(AppPrefs.KEY_MAX_RETRIES, it).apply() }
        }
    }
}
