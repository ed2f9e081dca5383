// Stand-in for the maker's view helpers (com.appmysite.baselibrary).
package com.appmysite.baselibrary.utils

import android.text.Html

object AMSViewUtils {
    // HTML entities such as "&euro;" become plain text
    fun asHtmlString2(text: String): String = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
}
