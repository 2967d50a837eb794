// Stand-in for the aakira ExpandableLayout library's ExpandableRelativeLayout (com.github.aakira.expandablelayout; not served here): a RelativeLayout that shows or hides its content at once, without animation; only the members this app calls.
package com.github.aakira.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class ExpandableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var expanded = true
    private var listener: ExpandableLayoutListener? = null

    val isExpanded: Boolean get() = expanded

    fun setListener(listener: ExpandableLayoutListener?) {
        this.listener = listener
    }

    /** Sets the state directly, without calling the listener. */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        visibility = if (expanded) View.VISIBLE else View.GONE
    }

    fun toggle() {
        if (expanded) collapse() else expand()
    }

    fun expand() {
        listener?.onPreOpen()
        listener?.onAnimationStart()
        setExpanded(true)
        listener?.onAnimationEnd()
        listener?.onOpened()
    }

    fun collapse() {
        listener?.onPreClose()
        listener?.onAnimationStart()
        setExpanded(false)
        listener?.onAnimationEnd()
        listener?.onClosed()
    }
}
