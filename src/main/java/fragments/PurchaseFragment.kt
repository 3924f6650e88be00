/*
 * A single button starts a purchase through PremiumManager. The result callback then either
 * reveals the VIP item on the hosting activity or writes a not-purchased message into the status
 * text. No state is kept between taps, so every tap starts a new purchase.
 */
package fragments

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import base.BaseBindingFragment
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.PurchaseBinding
import utils.PremiumManager

/** Offers premium; a purchase that goes through shows the VIP item, otherwise the screen says so. */
class PurchaseFragment : BaseBindingFragment<PurchaseBinding>() {

    override val logTag = "PurchaseFragment"

    override fun getTitleRes() = R.string.purchase

    override fun inflateBinding(): PurchaseBinding {
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_purchase, null, false) as LinearLayout
        return PurchaseBinding(view, view.findViewById(R.id.status), view.findViewById(R.id.buy))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.buy.setOnClickListener {
            // The callback receives a Boolean. When baseActivity is null, the safe call skips the
            // VIP change and nothing else happens for a successful purchase.
            PremiumManager.getInstance().purchase(requireActivity()) { paid ->
                if (paid) baseActivity?.setVipVisible(true) else binding.status.setText(R.string.not_purchased)
            }
        }
    }
}
