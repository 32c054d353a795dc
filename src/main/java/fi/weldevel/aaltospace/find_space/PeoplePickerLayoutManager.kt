/*
 * Adds select, which jumps to a position without firing the scroll-stop listener. It detaches the
 * listener, scrolls, nudges by one pixel and reattaches it after 300 ms.
 */
package fi.weldevel.aaltospace.find_space

import android.content.Context
import android.os.Handler

import androidx.recyclerview.widget.RecyclerView

import travel.ithaka.android.horizontalpickerlib.PickerLayoutManager

class PeoplePickerLayoutManager(val context: Context?, mgrOrientation: Int,
                                rev: Boolean, val rv: RecyclerView) :
PickerLayoutManager(context, mgrOrientation, rev) {

    fun select(position: Int, listener: onScrollStopListener?) {

        setOnScrollStopListener(null)
        this.scrollToPosition(position)
        rv.smoothScrollBy(1,0)
        // Handler() binds to the calling thread's Looper, so select must run on a looper thread
        // such as the main thread.
        Handler().postDelayed({
            setOnScrollStopListener(listener)
        },300)

    }
}
