// Stand-in for the maker's page list view (com.appmysite.baselibrary): shows paged items, loading more as rows are shown.
package com.appmysite.baselibrary.custompage

import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.paging.compose.LazyPagingItems

class AMSPageListComposeView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    fun createPagePagingList(items: LazyPagingItems<*>) {
        val pageAdapter = object : BaseAdapter() {
            override fun getCount() = items.itemCount
            override fun getItem(position: Int) = items[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
                ((convertView ?: TextView(context).apply { textSize = 18f; setPadding(24, 24, 24, 24) }) as TextView)
                    .apply { text = getItem(position).toString() }
        }
        items.onPagesUpdated = { pageAdapter.notifyDataSetChanged() }
        adapter = pageAdapter
    }
}
