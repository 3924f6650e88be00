/*
 * Runs the main VPN screen: it builds its view binding by hand, binds to VPNService between
 * onStart and onStop, and shows connection state, traffic totals and remaining time. Once bound,
 * the fragment becomes the service's callback target and a VpnStatus listener; onStop unbinds and
 * removes it again under the VpnStatus class lock. The connect button toggles: from a disconnected
 * or auth-failed state it checks the network, starts the pulse, gets VPN consent and starts the
 * service with selectedServer's id; otherwise it disconnects. selectedServer comes from saved
 * state or the stored id, and fragment arguments can override it.
 */
package app.allowedapps

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import base.BaseBindingFragment
import base.UiFlags
import callbacks.StateRunnable
import callbacks.StatusRunnable
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.brilelin.ovpn.data.models.Server
import com.brilelin.ovpn.helpers.AdsManager
import com.brilelin.ovpn.services.VPNService
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import common.TimeLeft
import core.ConnectionStatus
import core.VpnCallbacks
import core.VpnProfile
import core.VpnStatus
import databinding.FragmentMainBinding
import databinding.InfoLayoutBinding
import extensions.hide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.EncryptedStrings
import utils.AppLog
import utils.AppPrefs
import utils.ByteCountUtils
import utils.OpenSettingsListener
import utils.PremiumManager
import utils.ResumeTasks
import java.util.Locale
import kotlin.math.max

/**
 * Callbacks from VpnStatus and the service can arrive off the main thread, so most of them hand UI
 * work to the activity's runOnUiThread or to a Main-dispatcher coroutine; updateTimeLeft writes to
 * the views directly, guarded only by isAdded.
 */
class MainFragment : BaseBindingFragment<FragmentMainBinding>(),
    VpnStatus.StateListener,
    VpnStatus.ByteCountListener,
    VPNService.TimerListener,
    VpnCallbacks.PasswordPrompt,
    VpnCallbacks.NotificationInfo {

    /**
     * Also returned as logTag; its text is produced at runtime by EncryptedStrings.decode.
     */
    @JvmField
    val tag = EncryptedStrings.decode(-44350764404797L)

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so code outside the
     * connection callbacks reads it with safe calls.
     */
    var vpnService: VPNService? = null
    /**
     * True from the bindService call in onStart until onStop unbinds, which keeps onStop from
     * unbinding a connection twice.
     */
    var serviceBound = false
    /**
     * Starts as Server.auto(), is replaced by the coroutine in onViewCreated and by
     * restoreSelectedServer, is written to the saved state, and its id is what startVpn sends to
     * the service.
     */
    var selectedServer: Server = Server.auto()

    /**
     * Lazy because requireContext() only works once the fragment is attached; the application
     * context is preferred, and the fragment's context is used if it is null.
     */
    val reviewManager: ReviewManager by lazy {
        val context = requireContext()
        val applicationContext = context.applicationContext
        ReviewManagerFactory.create(applicationContext ?: context)
    }

    /**
     * One animator is shared: showConnecting configures and starts it, and showDisconnected ends
     * it.
     */
    val pulseAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Lazy so the database is opened on first use, which happens on the IO dispatcher in
     * onViewCreated.
     */
    val serverDao by lazy {
        AppDB.getInstance(requireContext()).serverDao()
    }

    /**
     * Makes the fragment the service's callback target once the binding is ready, and removes it
     * again on disconnect.
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, iBinder: IBinder) {
            // The cast only works for an in-process binding whose binder is
            // VPNService.LocalBinder.
            val binder = iBinder as VPNService.LocalBinder
            vpnService = binder.service

            // Only non-premium users get timer callbacks, so the countdown views are driven only
            // for them.
            if (!PremiumManager.getInstance().isPremium) {
                vpnService!!.timerListener = this@MainFragment
            }
            vpnService!!.passwordPrompt = this@MainFragment
            vpnService!!.notificationInfo = this@MainFragment
            VpnStatus.register(this@MainFragment)

            // Uses the same lock as onStop() when it removes listeners, so reading the snapshot and
            // registering cannot interleave with removal.
            synchronized(VpnStatus::class.java) {
                // Seeds the counters right away instead of waiting for the next traffic event.
                // Diffs are clamped at zero, so if previous inBytes is 7000 and current is 5000,
                // downDiff is 0 rather than -2000.
                val snapshot = VpnStatus.trafficHistory.getLastDiff(null)
                updateByteCount(
                    snapshot.current.inBytes,
                    snapshot.current.outBytes,
                    max(0L, snapshot.current.inBytes - snapshot.previous.inBytes),
                    max(0L, snapshot.current.outBytes - snapshot.previous.outBytes)
                )
                // The check prevents a second registration when the service reconnects, which
                // would deliver each traffic update twice.
                if (!VpnStatus.byteCountListeners.contains(this@MainFragment)) {
                    VpnStatus.byteCountListeners.add(this@MainFragment)
                }
            }
        }

        // Clears the references the service holds to this fragment; onStop also calls this
        // directly after unbinding.
        override fun onServiceDisconnected(className: ComponentName?) {
            vpnService!!.timerListener = null
            vpnService!!.passwordPrompt = null
            vpnService!!.notificationInfo = null
            vpnService = null
        }
    }

    /**
     * Registered as a field initializer because a launcher must be registered before the fragment
     * is started; the result code alone goes to handleVpnPermissionResult.
     */
    val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        handleVpnPermissionResult(result.resultCode)
    }

    override fun getTitleRes(): Int = R.string.app_name

    /**
     * Builds the binding by hand. missingId is set to each required view's id just before that
     * view is looked up, so the thrown exception names the first one that was not found. The views
     * connect, currentLocationLayout, info, layer, the location views and nativeAdView are
     * optional and may be null, which is why later code reaches them with safe calls.
     */
    override fun inflateBinding(): FragmentMainBinding {
        val rootView = requireActivity().layoutInflater.inflate(R.layout.fragment_main, null, false)

        val connect = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.connect)
        var missingId = R.id.connectLayout
        val connectLayout = ViewBindings.findChildViewById<RelativeLayout>(rootView, R.id.connectLayout)
        if (connectLayout != null) {
            val currentLocationLayout = ViewBindings.findChildViewById<CardView>(rootView, R.id.currentLocationLayout)
            val info = ViewBindings.findChildViewById<AppCompatImageButton>(rootView, R.id.info)
            missingId = R.id.info_layout
            val infoView = ViewBindings.findChildViewById<View>(rootView, R.id.info_layout)
            if (infoView != null) {
                // The info_layout view must be a CardView; any other type makes this cast throw
                // ClassCastException.
                val infoCard = infoView as CardView
                var missingInfoId = R.id.data_down
                val dataDown = ViewBindings.findChildViewById<TextView>(infoView, R.id.data_down)
                if (dataDown != null) {
                    missingInfoId = R.id.data_up
                    val dataUp = ViewBindings.findChildViewById<TextView>(infoView, R.id.data_up)
                    if (dataUp != null) {
                        // The card is passed twice: once as the nested binding's root and once as
                        // its infoCard field.
                        val infoLayout = InfoLayoutBinding(infoCard, infoCard, dataDown, dataUp)
                        missingId = R.id.ivStatusBackground
                        val ivStatusBackground = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.ivStatusBackground)
                        if (ivStatusBackground != null) {
                            missingId = R.id.ivStatusForeground
                            val ivStatusForeground = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.ivStatusForeground)
                            if (ivStatusForeground != null) {
                                val layer = ViewBindings.findChildViewById<Layer>(rootView, R.id.layer)
                                val locationArrow = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.locationArrow)
                                val locationFlag = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.locationFlag)
                                val locationSubtitle = ViewBindings.findChildViewById<TextView>(rootView, R.id.locationSubtitle)
                                val locationTitle = ViewBindings.findChildViewById<TextView>(rootView, R.id.locationTitle)
                                // The root must be a ConstraintLayout; it fills both the root slot
                                // and the named layout field of FragmentMainBinding.
                                val mainLayout = rootView as ConstraintLayout
                                missingId = R.id.moreTime
                                val moreTime = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.moreTime)
                                if (moreTime != null) {
                                    val nativeAdView = ViewBindings.findChildViewById<TemplateView>(rootView, R.id.nativeAdView)
                                    missingId = R.id.timeLeft
                                    val timeLeft = ViewBindings.findChildViewById<TextView>(rootView, R.id.timeLeft)
                                    if (timeLeft != null) {
                                        missingId = R.id.timeLeftProgress
                                        val timeLeftProgress = ViewBindings.findChildViewById<ProgressBar>(rootView, R.id.timeLeftProgress)
                                        if (timeLeftProgress != null) {
                                            missingId = R.id.tvLog
                                            val tvLog = ViewBindings.findChildViewById<TextView>(rootView, R.id.tvLog)
                                            if (tvLog != null) {
                                                return FragmentMainBinding(
                                                    mainLayout,
                                                    connect,
                                                    connectLayout,
                                                    currentLocationLayout,
                                                    info,
                                                    infoLayout,
                                                    ivStatusBackground,
                                                    ivStatusForeground,
                                                    layer,
                                                    locationArrow,
                                                    locationFlag,
                                                    locationSubtitle,
                                                    locationTitle,
                                                    mainLayout,
                                                    moreTime,
                                                    nativeAdView,
                                                    timeLeft,
                                                    timeLeftProgress,
                                                    tvLog
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when ivStatusBackground, ivStatusForeground, moreTime, timeLeft,
                        // timeLeftProgress or tvLog is missing; missingId holds whichever was
                        // looked up last.
                        throw NullPointerException(
                            "Missing required view with ID: " + rootView.resources.getResourceName(missingId)
                        )
                    }
                }
                // Reached when data_down or data_up is missing inside info_layout; the name is
                // resolved from that view's resources.
                throw NullPointerException(
                    "Missing required view with ID: " + infoView.resources.getResourceName(missingInfoId)
                )
            }
        }
        // Reached when connectLayout or info_layout itself is missing.
        throw NullPointerException(
            "Missing required view with ID: " + rootView.resources.getResourceName(missingId)
        )
    }

    override val logTag: String
        get() = tag

    /**
     * Wires the click handlers, then loads the server off the main thread. Saved state wins;
     * otherwise the id stored in prefs is looked up. Only after that does restoreSelectedServer
     * run on Main. The coroutine belongs to the view lifecycle, so it is cancelled if the view is
     * destroyed first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.connectLayout.setOnClickListener(ConnectLayoutClickListener(this))
        binding.connect?.setOnClickListener(ConnectButtonClickListener(this))
        binding.currentLocationLayout?.setOnClickListener(LocationClickListener(this))
        binding.info?.setOnClickListener(InfoClickListener(this))
        binding.moreTime.setOnClickListener(MoreTimeClickListener(this))

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            selectedServer = if (savedInstanceState != null) {
                savedInstanceState.getSerializable(EncryptedStrings.decode(-46047276486717L)) as Server
            } else {
                // -1 is passed when no id is stored, and a null lookup result falls back to
                // Server.auto().
                serverDao.getById(AppPrefs.getPrefs().getInt(AppPrefs.KEY_SERVER_ID, -1)) ?: Server.auto()
            }
            withContext(Dispatchers.Main) {
                restoreSelectedServer()
            }
        }
    }

    /**
     * Retry updates are dropped when the fragment has no MainActivity.
     */
    override fun onRetry(retryCount: Int) {
        val activity = activity as MainActivity?
        activity?.runOnUiThread(RetryRunnable(this, retryCount))
    }

    /**
     * Example: remaining 5,400,000 ms of a 7,200,000 ms total gives progress 75. 5400 s formats as
     * 01:30:00, and 3725 s as 01:02:05. Hours are not wrapped, so 100 hours or more prints three
     * digits. With a zero total the float division gives Infinity or NaN, which toInt turns into
     * Int.MAX_VALUE or 0.
     */
    override fun updateTimeLeft(stats: TimeLeft) {
        if (isAdded) {
            val progress = (stats.remaining.toFloat() / stats.total * 100).toInt()
            binding.timeLeftProgress.progress = progress

            val secondsRemaining = stats.remaining / 1000L
            val formattedTime = String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                secondsRemaining / 3600L,
                (secondsRemaining / 60L) % 60L,
                secondsRemaining % 60L
            )
            binding.timeLeft.text = getString(R.string.time_left, formattedTime)
        }
    }

    /**
     * Does nothing when the fragment has no MainActivity; otherwise StatusRunnable runs on the UI
     * thread.
     */
    override fun onStatusUpdate() {
        val activity = activity as MainActivity? ?: return
        activity.runOnUiThread(StatusRunnable(this))
    }

    /**
     * Only the running totals are shown; downDiff and upDiff are accepted but not used.
     * viewLifecycleOwner is only available while the fragment has a view.
     */
    override fun updateByteCount(down: Long, up: Long, downDiff: Long, upDiff: Long) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding.infoLayout.dataDown.text = getString(R.string.data_down, ByteCountUtils.humanReadableByteCount(down, false, resources))
            binding.infoLayout.dataUp.text = getString(R.string.data_up, ByteCountUtils.humanReadableByteCount(up, false, resources))
        }
    }

    /**
     * The dialog is built on the calling thread but shown on the UI thread through
     * ShowDialogRunnable; nothing is shown once the fragment is detached.
     */
    override fun promptCredentials(server: VpnProfile, listener: VpnCallbacks.CredentialsCallback) {
        if (!isAdded) return

        val builder = AlertDialog.Builder(requireContext()).apply {
            setTitle(getString(R.string.pw_request_dialog_title, getString(R.string.password)))
            setMessage(getString(R.string.pw_request_dialog_prompt, server.name))

            val view = layoutInflater.inflate(R.layout.userpass_layout, null as ViewGroup?)

            val usernameInput = view.findViewById<EditText>(R.id.username)
            val passwordInput = view.findViewById<EditText>(R.id.password)
            val saveCredentialsCheckbox = view.findViewById<CheckBox>(R.id.save_credentials)
            val showPasswordCheckbox = view.findViewById<CheckBox>(R.id.show_password)

            // Each field falls back twice: to the getString default, and then through the elvis if
            // prefs still return null. The stored values are copied onto the profile before the
            // dialog appears.
            server.username = AppPrefs.getPrefs().getString(AppPrefs.KEY_USERNAME, EncryptedStrings.decode(-56106089893949L))
                ?: EncryptedStrings.decode(-56110384861245L)
            server.password = AppPrefs.getPrefs().getString(AppPrefs.KEY_PASSWORD, EncryptedStrings.decode(-56114679828541L))
                ?: EncryptedStrings.decode(-56118974795837L)

            usernameInput.setText(server.username)
            passwordInput.setText(server.password)
            // Save-credentials starts checked unless the stored username equals a fixed decoded
            // value.
            saveCredentialsCheckbox.isChecked = server.username != EncryptedStrings.decode(-49109588168765L)
            showPasswordCheckbox.setOnCheckedChangeListener(ShowPasswordListener(passwordInput))

            setView(view)
            // The OK listener receives both inputs, the checkbox and the caller's callback; cancel
            // uses a shared singleton listener.
            setPositiveButton(android.R.string.ok, CredentialsOkListener(usernameInput, passwordInput, saveCredentialsCheckbox, listener))
            setNegativeButton(android.R.string.cancel, CancelClickListener.INSTANCE)
        }

        val activity = activity as MainActivity?
        activity?.runOnUiThread(ShowDialogRunnable(builder))
    }

    /**
     * Only state is passed on; the other arguments are ignored, and nothing happens when the
     * fragment is detached or has no MainActivity.
     */
    override fun onStateChanged(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus, activityIntent: Intent?) {
        if (isAdded) {
            val activity = activity as MainActivity? ?: return
            activity.runOnUiThread(StateRunnable(state, this))
        }
    }

    override fun onStart() {
        super.onStart()
        // Binding starts the service if needed. serviceBound lets onStop() unbind only what was
        // actually bound.
        val intent = Intent(requireContext(), VPNService::class.java)
        requireContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        serviceBound = true

        // Pending tasks run on the IO dispatcher only while the last level is auth-failed or
        // disconnected.
        if (VpnStatus.lastLevel == ConnectionStatus.LEVEL_AUTH_FAILED || VpnStatus.lastLevel == ConnectionStatus.LEVEL_DISCONNECTED) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                ResumeTasks.run(requireContext())
            }
        }
    }

    /**
     * Unbinds first, then drops this fragment from both VpnStatus listener lists, each under the
     * same class lock that onServiceConnected uses.
     */
    override fun onStop() {
        super.onStop()
        if (serviceBound) {
            requireContext().unbindService(serviceConnection)
            serviceBound = false
            // Unbinding reports no disconnect, so the service's callbacks are cleared here.
            if (vpnService != null) serviceConnection.onServiceDisconnected(null)
        }
        synchronized(VpnStatus::class.java) {
            VpnStatus.stateListeners.remove(this)
        }
        synchronized(VpnStatus::class.java) {
            VpnStatus.byteCountListeners.remove(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Restored in onViewCreated ahead of the stored server id.
        outState.putSerializable(EncryptedStrings.decode(-46047276486717L), selectedServer)
    }

    /**
     * Toggles the connection. A null service counts as not connecting, because null != true. Any
     * level other than auth-failed or disconnected, or a service that is mid-connect, takes the
     * disconnect path at the end.
     */
    fun connect() {
        AppLog.d(EncryptedStrings.decode(-45274182373437L) + VpnStatus.lastLevel + " " + vpnService?.isConnecting)

        if ((VpnStatus.lastLevel == ConnectionStatus.LEVEL_AUTH_FAILED || VpnStatus.lastLevel == ConnectionStatus.LEVEL_DISCONNECTED)
            && vpnService?.isConnecting != true
        ) {
            if (!PremiumManager.getInstance().isPremium) {
                if (!AppPrefs.getPrefs().getBoolean(AppPrefs.KEY_ENABLED, false)) {
                    throw RuntimeException()
                }
            }

            // Any exception while querying connectivity counts as having no network.
            val hasNetwork = try {
                val manager = ContextCompat.getSystemService(requireContext(), ConnectivityManager::class.java)
                val info = manager?.activeNetworkInfo
                info != null && info.isAvailable && info.isConnected
            } catch (e: Exception) {
                false
            }
            if (!hasNetwork) {
                AppLog.d(EncryptedStrings.decode(-45622074724413L))
                Toast.makeText(requireContext(), R.string.log_no_internet, Toast.LENGTH_SHORT).show()
                return
            }

            // The first connect ever only clears the flag; every later connect shows an ad when a
            // MainActivity is present.
            if (AppPrefs.getPrefs().getBoolean(AppPrefs.KEY_FIRST_CONNECT, true)) {
                AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_FIRST_CONNECT, false).apply()
            } else {
                val activity = activity as MainActivity?
                if (activity != null) {
                    AdsManager.showAd(activity)
                }
            }

            // The pulse starts before consent is asked, so the screen shows progress while the
            // system dialog is up; a cancel resets the state through handleVpnPermissionResult.
            showConnecting(0)

            // prepare returns null once consent was already given, and the flow then continues as
            // if the user had approved; otherwise the system consent screen is launched and the
            // state becomes waiting for user input.
            val intent = VpnService.prepare(requireContext())
            if (intent != null) {
                vpnPermissionLauncher.launch(intent, null)
                VpnStatus.updateStateString(
                    EncryptedStrings.decode(-45733743874109L),
                    EncryptedStrings.decode(-45819643220029L),
                    R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
                )
            } else {
                handleVpnPermissionResult(Activity.RESULT_OK)
            }
            return
        }

        // The disconnect path: stops the VPN, then asks the in-app review API for a review flow
        // and passes the task to ReviewFlowListener.
        AppLog.d(EncryptedStrings.decode(-45355786752061L))
        disconnect()
        val request = reviewManager.requestReviewFlow()
        val listener = ReviewFlowListener(this)
        request.addOnCompleteListener(listener)
    }

    /**
     * RESULT_OK starts the VPN. RESULT_CANCELED reports a disconnected state and, on Android N and
     * later, shows a non-cancelable dialog with a button to open settings. Any other code is
     * ignored.
     */
    fun handleVpnPermissionResult(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                requireContext().startVpn(selectedServer)
            }
            Activity.RESULT_CANCELED -> {
                VpnStatus.updateStateString(
                    EncryptedStrings.decode(-45068023943229L),
                    EncryptedStrings.decode(-45196872962109L),
                    R.string.state_user_vpn_permission_cancelled,
                    ConnectionStatus.LEVEL_DISCONNECTED
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val context = requireContext()
                    AlertDialog.Builder(context)
                        .setMessage(R.string.nought_alwayson_warning)
                        .setPositiveButton(R.string.open_settings, OpenSettingsListener(context))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }

    /**
     * Does nothing while a VPN is active. From Android O on, the service must be started as a
     * foreground service; any start failure is printed and swallowed.
     */
    private fun Context.startVpn(server: Server) {
        if (VpnStatus.isVpnActive()) return

        AppLog.d(EncryptedStrings.decode(-44879045382205L))
        val intent = Intent(this, VPNService::class.java).apply {
            action = EncryptedStrings.decode(-44943469891645L)
            putExtra(EncryptedStrings.decode(-44986419564605L), server.id)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isConnecting is cleared before showDisconnected, because showDisconnected returns early
     * while it is true and the UI would otherwise stay in the connecting state.
     */
    fun disconnect() {
        if (vpnService != null) {
            vpnService?.isConnecting = false
        }
        showDisconnected()

        try {
            vpnService?.stopVpn()
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    /**
     * Returns without changes while the service is still connecting, so a transient disconnected
     * state during setup does not reset the screen.
     */
    fun showDisconnected() {
        if (vpnService?.isConnecting == true) {
            return
        }
        pulseAnimator.end()

        binding.tvLog.setTextColor(color(android.R.color.tab_indicator_text))
        binding.tvLog.setText(R.string.not_connected)
        binding.tvLog.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        binding.info?.hide()

        // When the card is not collapsed, hideInfoCard also swaps the info button's icon and
        // description.
        if (UiFlags.infoCollapsed) {
            binding.infoLayout.infoCard.hide()
        } else {
            hideInfoCard()
        }

        binding.timeLeftProgress.hide()
        binding.moreTime.hide()
        binding.timeLeft.hide()
        binding.connect?.setText(R.string.connect)
        binding.ivStatusBackground.setBackground(drawable(R.drawable.ic_shield_off))

        val cd = getString(R.string.not_connected)
        binding.ivStatusBackground.contentDescription = cd
        binding.ivStatusForeground.contentDescription = cd

        // The tint is applied to the wrapped background drawable of the foreground status view.
        DrawableCompat.wrap(binding.ivStatusForeground.background)
            .setTint(color(R.color.circle_color))
    }

    /**
     * Duration, repeat mode and repeat count are set on every call, because ResetAnimatorListener
     * leaves the animator with zero duration when it ends.
     */
    fun showConnecting(retryCount: Int) {
        pulseAnimator.duration = 1000L
        pulseAnimator.repeatMode = ValueAnimator.REVERSE
        pulseAnimator.repeatCount = ValueAnimator.INFINITE

        // startColor stays at HSV zero; only middleColor and endColor are filled from resources
        // below.
        val startColor = floatArrayOf(0f, 0f, 0f)
        val middleColor = floatArrayOf(0f, 0f, 0f)
        val endColor = floatArrayOf(0f, 0f, 0f)

        Color.colorToHSV(
            color(R.color.circle_color),
            middleColor
        )
        Color.colorToHSV(
            color(R.color.primary),
            endColor
        )

        // retryCount 0 shows the plain connecting text; retryCount 2 with a maximum of 5 fills
        // retrying_count with 2 and 5.
        val statusText = if (retryCount == 0) {
            getString(R.string.connecting)
        } else {
            getString(R.string.retrying_count, retryCount, AppPrefs.getMaxRetries())
        }

        binding.tvLog.text = statusText

        binding.ivStatusForeground.contentDescription = statusText
        binding.connect?.setText(R.string.connecting)

        val shapeDrawable = DrawableCompat.wrap(binding.ivStatusForeground.background)

        pulseAnimator.addUpdateListener(PulseUpdateListener(startColor, middleColor, endColor, shapeDrawable))
        pulseAnimator.addListener(ResetAnimatorListener())
        pulseAnimator.start()
    }

    /**
     * Hides the card and switches the info button to the error icon, with its matching content
     * description.
     */
    fun hideInfoCard() {
        binding.infoLayout.infoCard.hide()
        binding.info?.setImageResource(R.drawable.ic_baseline_error_24)
        binding.info?.contentDescription = getString(R.string.close_info_description)
    }

    /**
     * A server passed in the fragment arguments overrides the one restored in onViewCreated and shows an ad.
     */
    fun restoreSelectedServer() {
        // A missing argument, or missing arguments, leaves the server chosen in onViewCreated
        // unchanged.
        val serverArg = arguments?.get(
            EncryptedStrings.decode(-46223370145853L)
        ) as Server?

        if (serverArg != null) {
            (activity as MainActivity?)?.let { activity ->
                AdsManager.showAd(activity)
            }

            this.selectedServer = serverArg
        }

        // If drawable returns null, the flag image is cleared, because the let block is skipped.
        binding.locationFlag?.setImageDrawable(
            drawable(R.drawable.ic_auto)?.let { drawable ->
                selectedServer.getFlagDrawable(
                    requireContext(),
                    drawable
                )
            }
        )

        binding.locationTitle?.text = selectedServer.getLocationName(
            requireContext()
        )

        val city = selectedServer.city
        // A blank city hides the subtitle. Otherwise it is shown.
        if (city.isBlank()) {
            binding.locationSubtitle?.visibility = View.GONE
        } else {
            binding.locationSubtitle?.visibility = View.VISIBLE
            binding.locationSubtitle?.text = city
        }

        // The argument flag is removed before the dialog is shown, so a later call, such as after
        // recreation with the same arguments, does not ask again. Confirming disconnects.
        if (VpnStatus.isVpnActive() &&
            (arguments?.getBoolean(
                EncryptedStrings.decode(-3402546204733L),
                false
            ) == true)) {

            arguments?.remove(EncryptedStrings.decode(-3402546204733L))

            AlertDialog.Builder(requireContext())
                .setTitle(R.string.disconnect_alert_title)
                .setMessage(R.string.apps_using_change_disconnect_alert_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    disconnect()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }
}
