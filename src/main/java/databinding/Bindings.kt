/*
 * Gives each layout's root view and named children typed fields, so a screen looks every view up
 * once and then reaches it by property. A screen inflates its layout, finds the children and
 * passes them to the constructor. InfoFragment, for example, passes its ScrollView root and the
 * document TextView. getRoot then returns the root typed as its real layout class, not as a plain
 * View. Nullable fields may be null and must be checked before use. FragmentMainBinding holds
 * InfoLayoutBinding as a nested binding rather than as a view.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.mancj.materialsearchbar.MaterialSearchBar

// The layouts' view bindings, written by hand: this build generates none.

class ActivityMainBinding(
    private val rootView: DrawerLayout,
    val appBarLayout: AppBarLayout,
    val drawer: DrawerLayout,
    val fragmentContainer: FragmentContainerView,
    val fragmentSide: FragmentContainerView?,
    val guideline: Guideline?,
    val navigation: NavigationView,
    val toolbar: Toolbar
) : ViewBinding {
    /**
     * The narrowed return type lets callers use DrawerLayout methods on the root without a cast.
     */
    override fun getRoot(): DrawerLayout = rootView
}

/**
 * Most child fields here are nullable, while connectLayout, mainLayout, the status images,
 * timeLeft, its progress bar, tvLog and moreTime are not. Code that touches the nullable ones
 * needs a null check or a safe call.
 */
class FragmentMainBinding(
    private val rootView: ConstraintLayout,
    val connect: AppCompatButton?,
    val connectLayout: RelativeLayout,
    val currentLocationLayout: CardView?,
    val info: AppCompatImageButton?,
    val infoLayout: InfoLayoutBinding,
    val ivStatusBackground: AppCompatImageView,
    val ivStatusForeground: AppCompatImageView,
    val layer: Layer?,
    val locationArrow: AppCompatImageView?,
    val locationFlag: AppCompatImageView?,
    val locationSubtitle: TextView?,
    val locationTitle: TextView?,
    val mainLayout: ConstraintLayout,
    val moreTime: AppCompatButton,
    val nativeAdView: TemplateView?,
    val timeLeft: TextView,
    val timeLeftProgress: ProgressBar,
    val tvLog: TextView
) : ViewBinding {
    /**
     * The root is typed as ConstraintLayout, so constraint-specific calls need no cast.
     */
    override fun getRoot(): ConstraintLayout = rootView
}

/**
 * The traffic card's binding is reached through FragmentMainBinding.infoLayout; dataDown and
 * dataUp hold the down and up texts.
 */
class InfoLayoutBinding(
    private val rootView: CardView,
    val infoCard: CardView,
    val dataDown: TextView,
    val dataUp: TextView
) : ViewBinding {
    override fun getRoot(): CardView = rootView
}

/**
 * Holds the loading spinner, the empty-state text and the list for the notifications screen.
 */
class NotificationsFragmentBinding(
    private val rootView: ConstraintLayout,
    val loading: ProgressBar,
    val noNotifications: TextView,
    val notifications: RecyclerView
) : ViewBinding {
    override fun getRoot(): ConstraintLayout = rootView
}

/**
 * Two of these fields, guidelineMiddle and textView, are nullable; every other view is required.
 */
class IntroFragmentBinding(
    private val rootView: ConstraintLayout,
    val agreeLabel: AppCompatTextView,
    val appInfo: AppCompatTextView,
    val close: AppCompatButton,
    val continueToApp: AppCompatButton,
    val guidelineMiddle: Guideline?,
    val logo: AppCompatImageView,
    val privacyInnerLayout: LinearLayout,
    val privacyLayout: CardView,
    val termsInnerLayout: LinearLayout,
    val termsLayout: CardView,
    val textView: TextView?
) : ViewBinding {
    override fun getRoot(): ConstraintLayout = rootView
}

/**
 * AllowedAppsTest waits for container to become visible and reads the "n of m" count from
 * sActiveApps; the search bar's edit text filters rvAppsList.
 */
class AllowedAppsBinding(
    private val rootView: LinearLayout,
    val container: ConstraintLayout,
    val disableAll: AppCompatButton,
    val enableAll: AppCompatButton,
    val pbLoading: ProgressBar,
    val rvAppsList: RecyclerView,
    val sActiveApps: TextView,
    val searchBar: MaterialSearchBar,
    val separator: View,
    val tvLoading: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView
}

/**
 * The root is itself the list, so ServersFragment sets its adapter on binding.root and needs no
 * child field.
 */
class ServersBinding(private val rootView: RecyclerView) : ViewBinding {
    override fun getRoot(): RecyclerView = rootView
}

/**
 * InfoFragment writes the whole asset text into document; the ScrollView root scrolls it.
 */
class InfoBinding(private val rootView: ScrollView, val document: TextView) : ViewBinding {
    override fun getRoot(): ScrollView = rootView
}

/**
 * PurchaseFragment listens on buy and writes the not-purchased message into status.
 */
class PurchaseBinding(private val rootView: LinearLayout, val status: TextView, val buy: AppCompatButton) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView
}

/**
 * SettingsFragment fills maxRetries with the stored count and saves each edit that parses as an
 * integer.
 */
class SettingsBinding(private val rootView: LinearLayout, val maxRetries: EditText) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView
}
