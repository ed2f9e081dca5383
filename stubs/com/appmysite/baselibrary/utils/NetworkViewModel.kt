// Stand-in for the maker's shared connection view model (com.appmysite.baselibrary).
package com.appmysite.baselibrary.utils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NetworkViewModel : ViewModel() {
    val networkConnection = MutableLiveData<Boolean>()
}
