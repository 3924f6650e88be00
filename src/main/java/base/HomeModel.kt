package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import utils.AppPrefs

/** Whether this is the first run, kept across starts: the intro shows until it is passed. */
class HomeModel : ViewModel() {
    val first = MutableLiveData(AppPrefs.getPrefs().getBoolean(AppPrefs.KEY_FIRST_RUN, true))

    fun setFirst(first: Boolean) {
        AppPrefs.getPrefs().edit().putBoolean(AppPrefs.KEY_FIRST_RUN, first).apply()
        this.first.value = first
    }
}
