package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.nativead.NativeAd
import databinding.ActivityMainBinding
import utils.PremiumManager

/** The activity frame: its binding, the premium menu items and the ads it shows. */
abstract class BaseActivity : AppCompatActivity() {

    val binding: ActivityMainBinding by lazy { inflateBinding() }

    abstract fun inflateBinding(): ActivityMainBinding

    abstract fun refreshServerList()

    abstract fun setVipVisible(visible: Boolean)

    abstract fun showPurchaseMenu()

    abstract fun onNativeAdLoaded(nativeAd: NativeAd)

    abstract fun destroyNativeAds()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The menus exist now: VIP for premium users, the purchase item for the others.
        if (PremiumManager.getInstance().isPremium) setVipVisible(true) else showPurchaseMenu()
    }
}
