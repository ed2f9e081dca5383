// Stand-in for the maker's listener (com.appmysite.baselibrary): a screen shown again after the one above it closed.
package com.appmysite.baselibrary.viewFragment

interface OnSubFragmentVisibleListener {
    fun onVisibleAgain()
}
