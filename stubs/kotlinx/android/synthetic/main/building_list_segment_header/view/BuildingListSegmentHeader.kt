// Stand-in for the Kotlin Android Extensions plugin's synthetic views of building_list_segment_header
// (the plugin no longer exists): plain lookups by id on the row view.
package kotlinx.android.synthetic.main.building_list_segment_header.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.weldevel.aaltospace.R

val View.building_row_header_container: View get() = findViewById<View>(R.id.building_row_header_container)
val View.building_row_header_title: TextView get() = findViewById<TextView>(R.id.building_row_header_title)
val View.building_row_header_image: ImageView get() = findViewById<ImageView>(R.id.building_row_header_image)
val View.building_row_progress: ProgressBar get() = findViewById<ProgressBar>(R.id.building_row_progress)
