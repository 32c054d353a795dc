/*
 * A Groupie list row that shows a header with an icon and a title, both given as resource ids, and
 * runs onItemClick when tapped. The click action can be swapped at any time, and rows that are
 * already bound use the new action.
 */
package fi.weldevel.aaltospace

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class NavItem(
    private val title: Int,
    private val icon: Int,
    var onItemClick: () -> Unit
) : Item<GroupieViewHolder>(), ExpandableItem {
    private var onToggleListener: ExpandableGroup? = null

    fun addOnItemClickListener(listener: () -> Unit) {
        onItemClick = listener
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // The lambda reads onItemClick on each tap instead of capturing it at bind time.
        viewHolder.itemView.setOnClickListener {
            onItemClick()
        }
        viewHolder.itemView.findViewById<ImageView>(R.id.nav_item_header_image)
            .setImageDrawable(
                ContextCompat.getDrawable(viewHolder.itemView.context, icon)
            )
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_header_title).text =
            viewHolder.itemView.context.getString(title)
    }

    override fun getLayout(): Int = R.layout.nav_item_header

    /**
     * An ExpandableGroup calls this when this item is its header.
     */
    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.onToggleListener = onToggleListener
    }
}
