// Stand-in for androidx.paging:paging-compose, whose served build can only be called from Compose-compiled code:
// collects the paging flow with paging-common's PagingDataPresenter.
package androidx.paging.compose

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class LazyPagingItems<T : Any>(flow: Flow<PagingData<T>>) {
    var onPagesUpdated: () -> Unit = {}

    private val presenter = object : PagingDataPresenter<T>() {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = onPagesUpdated()
    }

    init {
        MainScope().launch { flow.collectLatest(presenter::collectFrom) }
    }

    val itemCount get() = presenter.size

    // Reading an item near the end asks for the next page
    operator fun get(index: Int): T? = presenter[index]
}

fun <T : Any> Flow<PagingData<T>>.collectAsLazyPagingItems() = LazyPagingItems(this)
