/*
 * Hosts the app's single-activity shell: a drawer and a toolbar around one fragment container,
 * plus a side pane and a guideline split on large screens. onCreate starts a background
 * server-list refresh and an update check, and wires the menus. It then shows home, opens the
 * notifications screen after a notification tap, or restores the fragment saved in
 * onSaveInstanceState. Navigation goes through showFragment, which keeps currentFragment; back
 * handling, state saving and the notifications receiver all read that field. Ads are loaded, shown
 * and destroyed around the lifecycle, and the unread badge is refreshed from the database on
 * resume and on each local broadcast received while resumed.
 */
package com.brilelin.ovpn.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.MainThread
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewbinding.ViewBindings
import com.brilelin.ovpn.data.db.AppDB
import com.brilelin.ovpn.helpers.AdsManager
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.utils.sizeDp
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import extensions.hide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import api.ApiClient
import base.BaseActivity
import base.BaseFragment
import base.HomeModel
import app.allowedapps.IntroFragment
import androidx.lifecycle.ViewModelProvider
import base.ScreenConfig
import app.allowedapps.AllowedAppsFragment
import fragments.InfoFragment
import app.allowedapps.MainFragment
import app.allowedapps.NotificationsFragment
import fragments.ServersFragment
import fragments.PurchaseFragment
import fragments.SettingsFragment
import strings.EncryptedStrings
import update.UpdateCheckListener
import utils.AppLog
import utils.AppSettings
import utils.InterstitialCallback
import utils.ShortcutUtils
import utils.UserStatus
import databinding.ActivityMainBinding

/**
 * Serves as the listener for both the drawer menu and the toolbar menu, so each navigation path
 * ends in showFragment, returnToHome or an external intent.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    Toolbar.OnMenuItemClickListener {

    /* #region delegations */

    val appUpdateManager: AppUpdateManager by lazy {
        // Created once, on first use, and shared by onCreate, onResume and onActivityResult, so
        // the update query and the update flow go through the same manager.
        AppUpdateManagerFactory.create(applicationContext)
    }

    /* #endregion */

    /* #region FIELDS */

    private var currentFragment: BaseFragment = MainFragment()

    /**
     * A single instance is kept so that unregisterReceiver in onPause removes exactly the receiver
     * that onResume registered.
     */
    private val notificationsReceiver = NotificationsReceiver()

    /* #endregion */

    /* #region LIFE CYCLE */

    override fun onCreate(savedInstanceState: Bundle?) {
        // The breadcrumb is logged before super.onCreate, so a crash report from base setup
        // already carries it.
        FirebaseCrashlytics.getInstance().log(EncryptedStrings.decode(-1517055561789L))
        super.onCreate(savedInstanceState)
        // The server download is skipped only when the launching intent carries this boolean extra
        // set to true. A missing extra defaults to false, so a normal launch refreshes the list.
        // Work starts on the Default dispatcher; loadServersFromServer moves database work to IO
        // and the list refresh to Main itself.
        if (!intent.getBooleanExtra(EncryptedStrings.decode(-1611544842301L), false)) {
            // build servers list
            lifecycleScope.launch(Dispatchers.Default) {
                loadServersFromServer()
            }
        }
        // заранее получаем данные о версии приложения
        appUpdateManager.appUpdateInfo.addOnSuccessListener(UpdateCheckListener(this))

        // The menu must be inflated before the findItem calls below, whose actionView!! throws if
        // an item or its action view is absent.
        binding.toolbar.inflateMenu(R.menu.options_menu)
        binding.toolbar.setNavigationIcon(R.drawable.ic_baseline_menu_24)
        binding.toolbar.setOnMenuItemClickListener(this)
        binding.toolbar.setNavigationOnClickListener {
            binding.drawer.openDrawer(GravityCompat.START)
        }
        val menuItemNotifications = binding.toolbar.menu.findItem(R.id.menu_notifications)
        // A tap on an item's custom action view does not reach the toolbar's menu listener, so the
        // click is routed to onMenuItemClick by hand; the VIP item below is wired the same way.
        menuItemNotifications.actionView!!.setOnClickListener {
            onMenuItemClick(menuItemNotifications)
        }
        val menuItemVip = binding.toolbar.menu.findItem(R.id.menu_vip)
        menuItemVip.actionView!!.setOnClickListener {
            onMenuItemClick(menuItemVip)
        }

        // загрузка новой реклама
        AdsManager.get().update(this)

        // подгоняем изображение на кнопке Навигации
        val toggle = ActionBarDrawerToggle(this, binding.drawer, null, R.string.open_drawer, R.string.close_drawer)
        // The toggle was built without a toolbar; it is registered as a drawer listener and synced
        // so its state follows the drawer, while the navigation icon and click handler are the
        // ones set on the toolbar above.
        binding.drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Navigation menu
        binding.navigation.setCheckedItem(R.id.nav_home)
        // Selections land in onNavigationItemSelected, which maps each item to a fragment or an
        // external intent.
        binding.navigation.setNavigationItemSelectedListener(this)
        // set icon color
        val serverNavItem = binding.navigation.menu.findItem(R.id.nav_servers)
        val iconDrawable = IconicsDrawable(this, FontAwesome.Icon.faw_server)
        // Redraws are switched off while the color and size are set, then switched on and
        // invalidated once, so the icon is drawn only with its final 24dp primary-colored look.
        iconDrawable.invalidationEnabled = false
        iconDrawable.invalidateSelf()
        val color = ResourcesCompat.getColor(resources, R.color.primary, theme)
        iconDrawable.colorList = ColorStateList.valueOf(color)
        iconDrawable.sizeDp = 24
        iconDrawable.invalidationEnabled = true
        iconDrawable.invalidateSelf()
        serverNavItem.icon = iconDrawable

        // A null bundle means a fresh start. Otherwise the fragment stored under the same key in
        // onSaveInstanceState is brought back instead of building home.
        if(savedInstanceState == null) {
            AppLog.d(EncryptedStrings.decode(-1654494515261L))
            // Home is added first. For a notification tap, showFragment then replaces it with the
            // notifications screen.
            showHomeFragment(null)
            // проверю, может пользователь нажал на уведомление
            if(intent != null && intent.action == EncryptedStrings.decode(-1744688828477L)) {
                // The id defaults to -1 when the extra is absent. toInt keeps only the low 32 bits
                // of the Long, so the id cancelled is the truncated value.
                val nId = intent.getLongExtra(EncryptedStrings.decode(-1852063010877L), -1L)
                showFragment(NotificationsFragment(), false)
                NotificationManagerCompat.from(this).cancel(nId.toInt())
            }
        } else {
            val fm = supportFragmentManager
            // The non-null cast throws if nothing was stored under this key. onSaveInstanceState
            // always stores currentFragment, so state saved by this activity has one.
            val frag = fm.getFragment(savedInstanceState, EncryptedStrings.decode(-4755460902973L)) as BaseFragment
            AppLog.d(EncryptedStrings.decode(-2298739609661L) + frag.screenName())
            // currentFragment still holds the initial MainFragment instance here, so the identity
            // check in showFragment never skips the restored fragment.
            showFragment(frag, false)
        }
        // The intro shows on the first run, until the user continues past it.
        ViewModelProvider(this)[HomeModel::class.java].first.observe(this) { first ->
            if (first) showFragment(IntroFragment(), false)
            else if (currentFragment is IntroFragment) returnToHome(null)
        }
    }

    override fun onStart() {
        super.onStart()
        if(!AppSettings.hideAds()) {
            if(!UserStatus.get().isUserOwner && !ScreenConfig.isLargeScreen) {
                // Inside with, this refers to the AdsManager, so the callback receives the manager
                // and the activity. When no ad is ready, or isTimeToShowCutLoader says no, one is
                // loaded for a later start instead of being shown.
                with(AdsManager.get()){
                    if(hasLoadedAd && !isUserOwner && isTimeToShowCutLoader()) {
                        interstitialAd?.fullScreenContentCallback = InterstitialCallback(this, this@MainActivity)
                        interstitialAd?.show(this@MainActivity)
                    } else {
                        loadInterstitialAd(this@MainActivity)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(EncryptedStrings.decode(-4356028944445L))
        // Registered on resume and removed on pause, so badge broadcasts are handled only while
        // the screen is in front; the count query right after it picks up changes made while
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationsReceiver, filter)
        updateNotificationsCount()
        if(!AppSettings.hideAds()) {
            if(!UserStatus.get().isUserOwner && !ScreenConfig.isLargeScreen) {
                AdsManager.get().onResume(this)
                // Resumes an immediate update flow that was started and left unfinished. Its
                // result returns to onActivityResult under request code 63. The check runs only
                // inside the same ad and owner conditions as the ad resume above.
                appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                    // resume an update that was started but not finished
                    if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 63)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AppLog.d(EncryptedStrings.decode(-4484877963325L))
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsReceiver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        AppLog.d(EncryptedStrings.decode(-4613726982205L))
        // Stores the shown fragment under the key onCreate reads back. FragmentManager.putFragment
        // throws IllegalStateException if that fragment is not currently added to the manager.
        supportFragmentManager.putFragment(outState, EncryptedStrings.decode(-4755460902973L), currentFragment)
    }

    override fun onDestroy() {
        AppLog.d(EncryptedStrings.decode(-4819885412413L))
        val ads = AdsManager.get()
        // The banner and native ad are held by the AdsManager rather than by this activity, so
        // they are destroyed here before super.onDestroy.
        ads.adView?.destroy()
        ads.nativeAd?.destroy()
        super.onDestroy()
    }

    /* #endregion */

    /* #region PUBLIC */

    /**
     * Проверяет данные на сервере и добавляет в базу
     */
    private suspend fun loadServersFromServer()  {
        // On a successful response with a body, the whole server table is replaced: deleteAll runs
        // first so that servers the API no longer returns are dropped. Shortcuts are then
        // published and the side list is refreshed on Main. An empty list passes the check and
        // leaves the table empty. Any failure (network error, unsuccessful status, null body,
        // database error) is logged and retried after 20000 ms by a recursive call. Cancelling
        // lifecycleScope ends the loop, because delay inside the catch block throws the
        // cancellation out.
        try {
            val api = ApiClient.get(this)
            val result = api.getServers()
            val servers = result.body()
            if (result.isSuccessful && servers != null) {
                withContext(Dispatchers.IO) {
                    val serverDao = AppDB.getInstance(this@MainActivity).serverDao()
                    serverDao.deleteAll()
                    serverDao.insertAll(servers)
                    ShortcutUtils.publishServers(this@MainActivity, servers)
                    withContext(Dispatchers.Main) { refreshServerList() }
                }
            } else {
                throw Exception(EncryptedStrings.decode(-2376049020989L))
            }
        } catch (e: Exception) {
            // retry after 20 seconds
            AppLog.w(e)
            AppLog.d(EncryptedStrings.decode(-2517782941757L))
            delay(20000)
            loadServersFromServer()
        }
    }

    @MainThread
    fun showHomeFragment(bundle: Bundle?) {
        AppLog.d(EncryptedStrings.decode(-3479855616061L))
        val mainFragment = MainFragment()
        val transaction = supportFragmentManager.beginTransaction()
        mainFragment.arguments = bundle
        currentFragment = mainFragment
        binding.toolbar.title = getString(currentFragment.getTitleRes())
        transaction.add(
            R.id.fragment_container,
            mainFragment,
            currentFragment.toString()
        )
        if(ScreenConfig.isLargeScreen) {
            transaction.add(R.id.fragment_side, ServersFragment(), EncryptedStrings.decode(-3724668751933L))
        }
        transaction.addToBackStack(null)
        transaction.commit()
    }

    @MainThread
    override fun refreshServerList() {
        AppLog.d(EncryptedStrings.decode(-3093308559421L))
        // Only large screens host the side ServersFragment, so on other screens nothing is
        // refreshed. If that fragment is not yet added, the lookup returns null and the call does
        // nothing.
        if(!ScreenConfig.isLargeScreen) return
        val frag = supportFragmentManager.findFragmentByTag(EncryptedStrings.decode(-3724668751933L))
        if(frag != null) {
            (frag as ServersFragment).adapter.notifyDataSetChanged()
        }
    }

    /**
     * When no MainFragment is found under the fixed tag, a new home is built with the bundle.
     * Otherwise the existing one is reused: askToDisconnect is written into its arguments, and a
     * fresh Bundle is created when none was passed. On large screens, if the current fragment is
     * already a MainFragment, only its selected server is restored. If it is not, the safe cast
     * yields null and the elvis falls through to showFragment.
     */
    fun returnToHome(bundle: Bundle?, askToDisconnect: Boolean = false) {
        val frag = supportFragmentManager.findFragmentByTag(EncryptedStrings.decode(-44350764404797L)) as MainFragment?
        AppLog.d(EncryptedStrings.decode(-3295172022333L) + frag?.selectedServer)
        if (frag == null) {
            showHomeFragment(bundle)
        } else {
            var argsForFragment = bundle
            if (argsForFragment == null) argsForFragment = Bundle()
            argsForFragment.putBoolean(EncryptedStrings.decode(-3402546204733L), askToDisconnect)
            frag.arguments = argsForFragment
            if(ScreenConfig.isLargeScreen) (currentFragment as? MainFragment)?.restoreSelectedServer() ?: showFragment(frag, false)
            else showFragment(frag, false)
        }
    }

    /* #endregion */

    /* #region BINDINGS */

    fun setGuidelinePercent(percent: Float) {
        // The guideline is nullable in the binding, and the non-null cast throws when it is
        // missing, so this is called only on large screens from showFragment. For example, 0.4f
        // places the guideline at 40% of the parent along its axis, and 0.0f collapses the side
        // split.
        val params = binding.guideline?.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = percent
        binding.guideline?.layoutParams = params
    }

    @MainThread
    fun showFragment(fragment: BaseFragment, showAd: Boolean) {
        AppLog.d(EncryptedStrings.decode(-3844927836221L))
        // A true flag shows an interstitial ad first.
        if(showAd) AdsManager.showInterstitialAd(this)
        if(currentFragment == fragment) return
        currentFragment = fragment
        binding.toolbar.title = getString(currentFragment.getTitleRes())
        if (ScreenConfig.isLargeScreen) {
            if(currentFragment is MainFragment) {
                binding.fragmentSide?.visibility = View.VISIBLE
                binding.guideline?.visibility = View.VISIBLE
                setGuidelinePercent(0.4f)
            } else {
                binding.fragmentSide?.visibility = View.GONE
                binding.guideline?.visibility = View.GONE
                setGuidelinePercent(0.0f)
            }
        }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.fragment_container, currentFragment, currentFragment.toString())
        transaction.commit()
    }

    @MainThread
    fun setNotificationsCount(count: Int) : Job {
        // The update is launched on Main, so the badge is set on the UI thread whichever thread
        // calls; for example, a count of 3 shows as "3". The returned Job lets a caller wait for
        // it.
        return lifecycleScope.launch(Dispatchers.Main) {
            val item = binding.toolbar.menu.findItem(R.id.menu_notifications)
            val counterTv = item.actionView!!.findViewById<TextView>(R.id.notifications_count)
            counterTv.text = "$count"
        }
    }

    @MainThread
    override fun setVipVisible(visible: Boolean) {
        AppLog.d(EncryptedStrings.decode(-5030338809917L))
        binding.toolbar.menu.findItem(R.id.menu_vip).setVisible(visible)
        binding.navigation.menu.findItem(R.id.nav_purchase).setVisible(false)
    }

    @MainThread
    override fun showPurchaseMenu() {
        AppLog.d(EncryptedStrings.decode(-4918669660221L))
        binding.toolbar.menu.findItem(R.id.menu_vip).setVisible(false)
        binding.navigation.menu.findItem(R.id.nav_purchase).setVisible(true)
    }

    /* #endregion */

    /* #region UI HANDLER */

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // The VIP item only shows a thank-you toast, and notifications opens its screen with an
        // interstitial. Any other id returns false, so the event is left for other handling.
        when (item?.itemId) {
            R.id.menu_vip -> {
                Toast.makeText(this, R.string.thank_you, Toast.LENGTH_SHORT).show()
                return true
            }
            R.id.menu_notifications -> {
                showFragment(NotificationsFragment(), true)
                return true
            }
        }
        return false
    }

    /**
     * Fragment items set navigationItem. Rate and share leave it null and start external
     * activities instead, and unknown ids fall back to a new home. Privacy and terms both open
     * InfoFragment under the same argument key, each with its own path. Returning true marks the
     * item as selected in the drawer.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        var navigationItem: BaseFragment? = null
        when (menuItem.itemId) {
            R.id.nav_servers -> navigationItem = ServersFragment()
            R.id.nav_purchase -> navigationItem = PurchaseFragment()
            R.id.nav_privacy -> {
                val filepath = EncryptedStrings.decode(-5262267043901L)
                 navigationItem = InfoFragment().apply {
                     arguments = Bundle().apply { this.putString(EncryptedStrings.decode(-5322396586045L), filepath) }
                }
            }
            R.id.nav_notifications -> {
                navigationItem = NotificationsFragment()
            }
            R.id.nav_terms -> {
                val filepath = EncryptedStrings.decode(-5296626782269L)
                navigationItem = InfoFragment().apply {
                    arguments = Bundle().apply { this.putString(EncryptedStrings.decode(-5322396586045L), filepath) }
                }
            }
            R.id.nav_allowed_apps -> {

                navigationItem = AllowedAppsFragment()
            }
            R.id.nav_settings -> {

                navigationItem = SettingsFragment()
            }
            // Tries the store app link first, then the web store page if no app handles it, and
            // shows a toast only when neither can be opened.
            R.id.nav_rate -> {
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                    startActivity(intent)
                } catch (activityNotFoundException: ActivityNotFoundException) {
                    // If Play Store isn't installed: use browser app to open market page
                    try {
                        val appLink =
                            "https://play.google.com/store/apps/details?id=$packageName"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appLink))
                        startActivity(intent)
                    } catch (activityNotFoundException2: ActivityNotFoundException) {
                        Toast.makeText(this, R.string.no_app_event, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.nav_share -> {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The share text is a formatted string with the package name filled in, sent as
                // plain text through the system chooser flow.
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.share_message, packageName)
                )
                shareIntent.type = "text/plain"
                try {
                    startActivity(shareIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.no_app_event, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                navigationItem = MainFragment()
            }
        }
        // The drawer closes with animation before the fragment swap, on every path including the
        // external intents.
        binding.drawer.closeDrawer(GravityCompat.START, true)
        if (navigationItem != null) {
            showFragment(navigationItem, true)
        }
        return true
    }

    override fun onBackPressed() {
        // An open drawer consumes back first. On home, the activity finishes without popping the
        // back stack that showHomeFragment added to. On the allowed-apps screen, unsaved adapter
        // changes become the askToDisconnect flag for home. Every other screen returns home
        // without asking.
        if (binding.drawer.isDrawerOpen(GravityCompat.START)) {
            binding.drawer.closeDrawer(GravityCompat.START)
            return
        }
        if (currentFragment is MainFragment) {
            finish()
            return
        } else if (currentFragment is AllowedAppsFragment){
            returnToHome(null, (currentFragment as AllowedAppsFragment).mAdapter.hasChanges)
        }
        else {
            returnToHome(null, false)
            return
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 63 matches the update flow started in onResume. Any result other than OK shows a
        // dialog that cannot be dismissed by tapping outside: OK re-runs the update check through
        // UpdateCheckListener, and cancel only closes it.
        when(requestCode) {
            // in-app update request
            63 -> {
                if (resultCode != Activity.RESULT_OK) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.update_required)
                        .setMessage(R.string.update_required_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            appUpdateManager.appUpdateInfo
                                .addOnSuccessListener(UpdateCheckListener(this))
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /* #endregion */

    /* #region ADS */

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // The ad is bound only if the home fragment is present under its fixed tag; otherwise
        // nothing is shown. The template view is revealed, given a default style, then filled with
        // the ad.
        AppLog.d(EncryptedStrings.decode(-2869970260029L))
        val mainFrag = supportFragmentManager.findFragmentByTag(EncryptedStrings.decode(-44350764404797L)) as MainFragment?
        if (mainFrag != null) {
            mainFrag.binding.nativeAdView?.visibility = View.VISIBLE
            val styles = NativeTemplateStyle.Builder().build()
            mainFrag.binding.nativeAdView?.setStyles(styles)
            mainFrag.binding.nativeAdView?.setNativeAd(nativeAd)
        }
    }

    override fun destroyNativeAds() {
        // The view is hidden first, so it disappears even if destroying the ad fails. Exceptions
        // from destroyNativeAd are swallowed so that teardown cannot crash the activity.
        AppLog.d(EncryptedStrings.decode(-2981639409725L))
        val mainFrag = supportFragmentManager.findFragmentByTag(EncryptedStrings.decode(-44350764404797L)) as MainFragment?
        if (mainFrag == null) return
        mainFrag.binding.nativeAdView?.hide()
        try {
            if (mainFrag.binding.nativeAdView == null) return
            mainFrag.binding.nativeAdView?.destroyNativeAd()
        } catch (ignored: Exception) { }
    }

    /* #endregion */

    /* #region BINDING */

    override fun inflateBinding(): ActivityMainBinding {
        // Required views are checked in order: app bar, fragment container, navigation view,
        // toolbar. missingId is advanced before each check, so it names the first one absent; for
        // example, a missing toolbar leaves it at R.id.toolbar for the exception message. The side
        // container and guideline are optional and may be null. The root is cast to DrawerLayout
        // and passed both as root and as drawer.
        val rootView = layoutInflater.inflate(R.layout.activity_main, null, false)
        // id of the first required view that is missing
        var missingId = R.id.app_bar_layout
        val appBar = ViewBindings.findChildViewById<AppBarLayout>(rootView, R.id.app_bar_layout)
        if (appBar != null) {
            val drawer = rootView as DrawerLayout
            missingId = R.id.fragment_container
            val fragmentContainer = ViewBindings.findChildViewById<FragmentContainerView>(rootView, R.id.fragment_container)
            if (fragmentContainer != null) {
                val fragmentSide = ViewBindings.findChildViewById<FragmentContainerView>(rootView, R.id.fragment_side)
                val guideline = ViewBindings.findChildViewById<Guideline>(rootView, R.id.guideline_middle)
                missingId = R.id.nav_view
                val navigation = ViewBindings.findChildViewById<NavigationView>(rootView, R.id.nav_view)
                if (navigation != null) {
                    missingId = R.id.toolbar
                    val toolbar = ViewBindings.findChildViewById<Toolbar>(rootView, R.id.toolbar)
                    if (toolbar != null) {
                        return ActivityMainBinding(
                            drawer,
                            appBar,
                            drawer,
                            fragmentContainer,
                            fragmentSide,
                            guideline,
                            navigation,
                            toolbar
                        )
                    }
                }
            }
        }
        val resourceName = rootView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /* #endregion */

    inner class NotificationsReceiver : BroadcastReceiver() {

        /**
         * Only the action registered in onResume is handled. The badge is recounted, and if the
         * notifications screen is showing, its list is reloaded too; being an inner class lets it
         * read currentFragment.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            AppLog.d(EncryptedStrings.decode(-237155307581L))
            if(intent?.action == EncryptedStrings.decode(-4356028944445L)) {
                updateNotificationsCount()
                (currentFragment as? NotificationsFragment)?.updateNotifications()
            }
        }
    }

    fun updateNotificationsCount() : Job {
        // The count query runs on IO and the result is handed to Main. setNotificationsCount
        // launches its own Main coroutine, so the returned Job completes before the badge text is
        // set.
        return lifecycleScope.launch(Dispatchers.IO) {
           val size = AppDB.getInstance(this@MainActivity)
                .notificationDao().count()

            withContext(Dispatchers.Main) {
                setNotificationsCount(size)
            }
        }
    }

}
