/*
 * Stand-in for WaveSwipeRefreshLayout (not served by the registry): androidx SwipeRefreshLayout
 * does the pull-to-refresh; the wave colour becomes the spinner's background.
 */
package jp.co.recruit_lifestyle.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class WaveSwipeRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener

    fun setWaveColor(color: Int) {
        setProgressBackgroundColorSchemeColor(color)
    }
}
