// Stand-in for the aakira ExpandableLayout library's listener (com.github.aakira.expandablelayout; not served here): only the callbacks this app implements.
package com.github.aakira.expandablelayout

interface ExpandableLayoutListener {
    fun onAnimationStart()
    fun onAnimationEnd()
    fun onPreOpen()
    fun onPreClose()
    fun onOpened()
    fun onClosed()
}
