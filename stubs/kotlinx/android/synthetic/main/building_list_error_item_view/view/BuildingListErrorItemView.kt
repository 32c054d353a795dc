// Stand-in for the Kotlin Android Extensions plugin's synthetic views of building_list_error_item_view
// (the plugin no longer exists): plain lookups by id on the row view.
package kotlinx.android.synthetic.main.building_list_error_item_view.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import fi.weldevel.aaltospace.R

val View.buildings_error_title: TextView get() = findViewById<TextView>(R.id.buildings_error_title)
val View.buildings_error_description: TextView get() = findViewById<TextView>(R.id.buildings_error_description)
val View.buildings_error_button: Button get() = findViewById<Button>(R.id.buildings_error_button)
val View.buildings_error_progress: ProgressBar get() = findViewById<ProgressBar>(R.id.buildings_error_progress)
