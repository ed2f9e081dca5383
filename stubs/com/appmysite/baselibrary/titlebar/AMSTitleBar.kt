// Stand-in for the maker's title bar view (com.appmysite.baselibrary): a title and a back button.
package com.appmysite.baselibrary.titlebar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AMSTitleBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    enum class LeftButtonType { BACK, NONE }

    val backButton = Button(context).apply { text = "Back"; visibility = View.GONE }
    private val title = TextView(context).apply { textSize = 20f; setTextColor(Color.WHITE); setPadding(24, 24, 24, 24) }

    init {
        addView(backButton)
        addView(title)
    }

    fun setTitle(text: CharSequence) {
        title.text = text
    }

    fun setLeftButton(type: LeftButtonType) {
        backButton.visibility = if (type == LeftButtonType.BACK) View.VISIBLE else View.GONE
    }
}
