/*
 * Renders a building's name as a section header in a Groupie list; both the stable id and the
 * sameness check come from the building code, so diffing treats headers with equal codes as one
 * row.
 */
package fi.weldevel.aaltospace.buildings

import android.widget.TextView
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Building

class BuildingHeader(private val building: Building) : Item() {
    /**
     * The id is the code string's hash widened to Long, so it never leaves Int range.
     */
    override fun getId(): Long {
        return building.code.hashCode().toLong()
    }

    override fun isSameAs(other: com.xwray.groupie.Item<*>): Boolean {
        return if (other is BuildingHeader) {
            building.code == other.building.code
        } else super.isSameAs(other)
    }

    override fun getLayout(): Int {
        return R.layout.building_list_building_header
    }

    override fun bind(holder: GroupieViewHolder, position: Int) {
        val buildingHeaderTextView =
            holder.containerView!!.findViewById<TextView>(R.id.building_header_address)
        buildingHeaderTextView.text = building.name;
    }
}
