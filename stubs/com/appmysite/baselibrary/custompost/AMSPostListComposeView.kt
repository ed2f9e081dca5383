// Stand-in for the maker's post list view (com.appmysite.baselibrary): one row per post, its title and a bookmark mark.
package com.appmysite.baselibrary.custompost

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AMSPostListComposeView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    class Item(val id: Long, val title: String)

    private var items = emptyList<Item>()
    private var bookmarks = emptyList<Long>()
    private var onItemClick: (Any?, Any?) -> Unit = { _, _ -> }
    private var onBookmarkClick: (Any?, Any?) -> Unit = { _, _ -> }

    init {
        orientation = VERTICAL
    }

    // Item clicks pass (id, position), bookmark clicks pass (id, whether to add it)
    fun setPostList(items: List<Item>, bookmarks: List<Long>, onItemClick: (Any?, Any?) -> Unit, onBookmarkClick: (Any?, Any?) -> Unit) {
        this.items = items
        this.onItemClick = onItemClick
        this.onBookmarkClick = onBookmarkClick
        refreshAdapterData(bookmarks)
    }

    fun refreshAdapterData(bookmarks: List<Long>) {
        this.bookmarks = bookmarks
        removeAllViews()
        items.forEachIndexed { position, item ->
            val saved = item.id in bookmarks
            addView(LinearLayout(context).apply {
                addView(TextView(context).apply {
                    text = item.title
                    textSize = 18f
                    setPadding(24, 24, 24, 24)
                    layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    setOnClickListener { onItemClick(item.id.toString(), position) }
                })
                addView(Button(context).apply {
                    text = if (saved) "Saved" else "Save"
                    setOnClickListener { onBookmarkClick(item.id.toString(), !saved) }
                })
            })
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        live.add(this)
    }

    override fun onDetachedFromWindow() {
        live.remove(this)
        super.onDetachedFromWindow()
    }

    companion object {
        private val live = LinkedHashSet<AMSPostListComposeView>()

        // Every list on screen shows the new bookmarks
        fun triggerBookmarkUpdate(bookmarks: List<Long>) = live.forEach { it.refreshAdapterData(bookmarks) }
    }
}
