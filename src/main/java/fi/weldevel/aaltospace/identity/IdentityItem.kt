/*
 * Renders one identity as a row for a Groupie adapter, with a localized label for its type and a
 * group name that is shown only for company, coworking and other identities. Tapping the row
 * passes the identity to the supplied callback.
 */
package fi.weldevel.aaltospace.identity

import android.content.Context
import android.view.View
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.models.IdentityType

internal class IdentityItem(private val context: Context, private val identity: Identity, private val onIdentitySelected: (Identity) -> Unit) : Item<GroupieViewHolder>() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.setOnClickListener {
            onIdentitySelected(identity)
        }

        val type = viewHolder.itemView.findViewById<TextView>(R.id.item_identity_type)
        val groupName = viewHolder.itemView.findViewById<TextView>(R.id.item_identity_group_name)

        // This when has no else branch, so it compiles only while it covers every IdentityType
        // case; adding a type means adding a label here.
        val typeName = when (identity.type) {
            is IdentityType.Visitor -> context.getString(R.string.visitor)
            is IdentityType.Student -> context.getString(R.string.student)
            is IdentityType.Company -> context.getString(R.string.company)
            is IdentityType.Coworking -> context.getString(R.string.coworking)
            is IdentityType.Staff -> context.getString(R.string.staff)
            is IdentityType.Other -> context.getString(R.string.other)
            is IdentityType.Unknown -> context.getString(R.string.unknown)
        }

        // Only these three types supply a name; every other type gives an empty string, and the
        // view is then hidden below.
        val groupNameText = when (val type = identity.type) {
            is IdentityType.Company -> type.name
            is IdentityType.Coworking -> type.name
            is IdentityType.Other -> type.name
            else -> ""
        }

        groupName.visibility = if (groupNameText.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        type.text = typeName
        groupName.text = groupNameText
    }

    /**
     * Rows match on identity id, so update() treats an identity whose other fields changed as the
     * same row; other item types fall back to Groupie's default check.
     */
    override fun isSameAs(other: com.xwray.groupie.Item<*>): Boolean {
        return if (other is IdentityItem) {
            this.identity.id == other.identity.id
        } else {
            super.isSameAs(other)
        }
    }

    override fun getLayout(): Int {
        return R.layout.item_identity
    }
}
