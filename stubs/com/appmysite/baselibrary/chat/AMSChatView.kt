// Stand-in for the maker's chat view (com.appmysite.baselibrary); the chat service can't be had here.
package com.appmysite.baselibrary.chat

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class AMSChatView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        text = "Chat is not available here"
        setPadding(32, 32, 32, 32)
    }

    // Leaves the conversation: the chat gives up focus
    fun onBackPressed() {
        clearFocus()
    }
}
