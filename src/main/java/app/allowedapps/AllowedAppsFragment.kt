/*
 * Shows the installed apps that request the INTERNET permission and lets the user switch each one
 * on or off. The fragment inflates its layout into a binding. When the view is created, a
 * background coroutine gathers and sorts the apps, marks those in the disabled-package setting as
 * inactive, and hands the list to the adapter on the main thread. The adapter reports active-count
 * changes back through the listener callback, and typed search text goes to the adapter's filter.
 */
package app.allowedapps

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.models.Application
import com.mancj.materialsearchbar.MaterialSearchBar
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapters.AllowedAppsAdapter
import base.BaseBindingFragment
import databinding.AllowedAppsBinding
import extensions.hide
import extensions.show
import java.util.ArrayList
import java.util.Collections
import utils.AppSettings

class AllowedAppsFragment :
    BaseBindingFragment<AllowedAppsBinding>(),
    AllowedAppsAdapter.ActiveCountListener,
    TextWatcher {

  /**
   * The adapter is created with the fragment rather than with its view, and it receives the
   * fragment as its active-count listener.
   */
  val mAdapter = AllowedAppsAdapter(this)

  override fun getTitleRes(): Int = R.string.allowed_apps

  override val logTag: String = "AllowedAppsFragment"

  override fun inflateBinding(): AllowedAppsBinding {
    // The layout is inflated without a parent, and its root must be a LinearLayout or this cast
    // throws ClassCastException.
    val view = requireActivity().layoutInflater.inflate(R.layout.fragment_allowed_apps, null, false) as LinearLayout
    val container: ConstraintLayout? = view.findViewById(R.id.container)
    val disableAll: AppCompatButton? = view.findViewById(R.id.disableAll)
    val enableAll: AppCompatButton? = view.findViewById(R.id.enableAll)
    val pbLoading: ProgressBar? = view.findViewById(R.id.pbLoading)
    val rvAppsList: RecyclerView? = view.findViewById(R.id.rvAppsList)
    val sActiveApps: TextView? = view.findViewById(R.id.sActiveApps)
    val searchBar: MaterialSearchBar? = view.findViewById(R.id.searchBar)
    val separator: View? = view.findViewById(R.id.separator)
    val tvLoading: TextView? = view.findViewById(R.id.tvLoading)
    // The first required view missing from the layout is reported
    val missingId = when {
      container == null -> R.id.container
      disableAll == null -> R.id.disableAll
      enableAll == null -> R.id.enableAll
      pbLoading == null -> R.id.pbLoading
      rvAppsList == null -> R.id.rvAppsList
      sActiveApps == null -> R.id.sActiveApps
      searchBar == null -> R.id.searchBar
      separator == null -> R.id.separator
      tvLoading == null -> R.id.tvLoading
      else -> return AllowedAppsBinding(
          view,
          container,
          disableAll,
          enableAll,
          pbLoading,
          rvAppsList,
          sActiveApps,
          searchBar,
          separator,
          tvLoading
      )
    }
    // This line is reached only when a branch above picked an ID, and the resource name makes the
    // message identify which view is missing.
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    binding.rvAppsList.setHasFixedSize(true)
    binding.rvAppsList.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    binding.disableAll.setOnClickListener {
      mAdapter.toggleAll(false)
    }
    binding.enableAll.setOnClickListener {
      mAdapter.toggleAll(true)
    }
    // The fragment is its own text watcher, and of its three callbacks only onTextChanged does any
    // work.
    binding.searchBar.searchEditText.addTextChangedListener(this@AllowedAppsFragment)

    // Installed apps are collected off the main thread, then shown on it
    CoroutineScope(Dispatchers.Default).launch {
      // A null activity gives a null manager, and then the list stays empty but is still shown.
      val pm = (activity as MainActivity?)?.packageManager
      val apps = ArrayList<Application>()
      if (pm != null) {
        for (packageInfo in pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
          // The app's own package is skipped so it never appears in its own list.
          if (packageInfo.packageName == "com.spartan.com.telo.vpn.online.proxy.master.proxy.master") {
            continue
          }
          // Packages that request no permissions at all cannot request INTERNET, so they are
          // skipped early.
          if (packageInfo.requestedPermissions == null) {
            continue
          }
          for (permission in packageInfo.requestedPermissions.orEmpty()) {
            if (TextUtils.equals(permission, Manifest.permission.INTERNET)) {
              apps.add(Application(
                  pm.getApplicationLabel(packageInfo.applicationInfo).toString(),
                  packageInfo.packageName,
                  pm.getApplicationIcon(packageInfo.applicationInfo)
              ))
              // Stopping at the first INTERNET match adds each package at most once.
              break
            }
          }
        }
        // Sorting is skipped when the list has zero or one app, since order cannot change.
        if (apps.size > 1) {
          Collections.sort(apps, AppNameComparator)
        }
        // Only packages found in the disabled set are changed, and every other app keeps the
        // isActive value it was built with.
        val set = AppSettings.disabledPackages()
        if (set.isNotEmpty()) {
          for (app in apps) {
            if (set.contains(app.packageName)) {
              app.isActive = false
            }
          }
        }
      }
      // Both checks happen before the switch to the main thread, so the binding is not touched for
      // a fragment that has already been detached.
      if (activity != null && isAdded) {
        withContext(Dispatchers.Main) {
          mAdapter.apps = apps
          // The filtered list is a separate copy, so searching narrows it without changing the
          // full list.
          mAdapter.filteredApps = ArrayList(apps)
          // The adapter outlives the view, so its count starts again from zero for the new list.
          mAdapter.activeCount = 0
          for (app in apps) {
            if (app.isActive) {
              mAdapter.activeCount++
            }
          }
          binding.rvAppsList.adapter = mAdapter
          binding.pbLoading.hide()
          binding.tvLoading.hide()
          binding.container.show()
          // For example, 10 apps with 3 of them disabled show 7 active out of 10.
          binding.sActiveApps.text = getString(R.string.active_apps_count, mAdapter.activeCount, apps.size)
        }
      }
    }

  }

  override fun onActiveCountChanged(activeCount: Int) {
    // The total here is the filtered list's size, so after a search narrows the list to 4 apps,
    // the text reads the count out of 4.
    binding.sActiveApps.text = getString(R.string.active_apps_count, activeCount, mAdapter.filteredApps.size)
  }

  override fun afterTextChanged(s: Editable?) {

  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // Each change runs the adapter's filter with the whole current search text.
    mAdapter.filter.filter(s)
  }

  companion object {

    const val ZERO = 0
  }
}
