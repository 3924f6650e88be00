package com.mancj.materialsearchbar

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

/** Stand-in for the search bar library (not served): a frame with the text field the app listens to. */
class MaterialSearchBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val searchEditText = EditText(context).also { addView(it) }
}
