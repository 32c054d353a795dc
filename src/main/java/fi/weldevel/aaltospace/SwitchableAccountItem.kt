/*
 * A Groupie row for the other-account layout whose bind writes fixed literal text into the title
 * and group views, so every row looks the same whatever its position.
 */
package fi.weldevel.aaltospace

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class SwitchableAccountItem : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_other_account_title).text = "name here"
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_other_account_group).text = "group here"
    }

    override fun getLayout(): Int = R.layout.nav_item_other_account
}
