// Stand-in for the Kotlin Android Extensions plugin's synthetic views of activity_global_search (the
// plugin no longer exists): plain lookups by id in the activity.
package kotlinx.android.synthetic.main.activity_global_search

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.views.ResultListContainer

val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)
val Activity.search: SearchView get() = findViewById<SearchView>(R.id.search)
val Activity.loadingView: View get() = findViewById<View>(R.id.loadingView)
val Activity.resultContainer: ResultListContainer get() = findViewById<ResultListContainer>(R.id.resultContainer)
val Activity.no_search_results: View get() = findViewById<View>(R.id.no_search_results)
