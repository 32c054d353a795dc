/*
 * Shows one error row in the buildings list, with a title, an optional description, and a button
 * that triggers a caller-supplied action. The message comes from the Type passed in. A full bind
 * lays out the row from the Type. A bind with payloads that carry a Type only changes whether the
 * button is shown. Pressing the button hides it, shows the progress indicator and calls func. The
 * row stays in that state until it is bound again, so the caller decides when to rebind it.
 */
package fi.weldevel.aaltospace.buildings

import android.content.Context
import android.view.View
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import fi.weldevel.aaltospace.R
import kotlinx.android.synthetic.main.building_list_error_item_view.view.*

class ErrorItem(private val ctx: Context, val type: Type, private val func: () -> Unit) : Item() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the presence of a Type payload matters here. Its value is never read, and the row
        // keeps using the constructor's type.
        val type = payloads.filterIsInstance<Type>().firstOrNull()
        // With no Boolean payload, b is null, and the partial bind treats null as retryable.
        val b = payloads.filterIsInstance<Boolean>().firstOrNull()
        // Without a Type payload, the whole row is rebuilt. With one, only the button's visibility
        // is updated.
        if (type == null) bind(viewHolder, position) else bind(viewHolder, b)
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.containerView.buildings_error_title.text = ctx.getString(type.title)
        // Every branch starts with the description and progress indicator hidden. Only
        // UnauthorizedWithLogin shows the description again, and only a click shows the progress
        // indicator.
        viewHolder.containerView.buildings_error_description.visibility = View.GONE
        viewHolder.containerView.buildings_error_progress.visibility = View.GONE

        // The button label is set only when the type has an action. MissingDeviceLock has none,
        // and its branch hides the button.
        type.action?.let { viewHolder.containerView.buildings_error_button.text = ctx.getString(it) }

        when (type) {
            Type.AuthSessionExpired -> {
                viewHolder.containerView.buildings_error_button.visibility = View.VISIBLE
                viewHolder.containerView.buildings_error_button.setOnClickListener {
                    viewHolder.containerView.buildings_error_progress.visibility = View.VISIBLE
                    viewHolder.containerView.buildings_error_button.visibility = View.GONE
                    func()
                }
            }
            Type.Common -> {
                viewHolder.containerView.buildings_error_button.visibility = View.VISIBLE
                viewHolder.containerView.buildings_error_button.setOnClickListener {
                    viewHolder.containerView.buildings_error_button.visibility = View.GONE
                    viewHolder.containerView.buildings_error_progress.visibility = View.VISIBLE
                    func()
                }
            }
            // Here there is no button and no description, so the row shows only its title.
            Type.MissingDeviceLock -> {
                viewHolder.containerView.buildings_error_description.visibility = View.GONE
                viewHolder.containerView.buildings_error_button.visibility = View.GONE
            }
            Type.UnauthorizedWithLogin -> {
                viewHolder.containerView.buildings_error_description.visibility = View.VISIBLE
                // This type uses its action string twice: once as the description text and once as
                // the button label set above.
                type.action?.let {
                    viewHolder.containerView.buildings_error_description.text = ctx.getString(it)
                }

                viewHolder.containerView.buildings_error_button.visibility = View.VISIBLE

                viewHolder.containerView.buildings_error_button.setOnClickListener {
                    viewHolder.containerView.buildings_error_button.visibility = View.GONE
                    viewHolder.containerView.buildings_error_progress.visibility = View.VISIBLE
                    func()
                }
            }
            else -> {
                viewHolder.containerView.buildings_error_description.visibility = View.GONE
                viewHolder.containerView.buildings_error_button.visibility = View.VISIBLE

                viewHolder.containerView.buildings_error_button.setOnClickListener {
                    viewHolder.containerView.buildings_error_button.visibility = View.GONE
                    viewHolder.containerView.buildings_error_progress.visibility = View.VISIBLE
                    func()
                }
            }
        }
    }

    override fun getLayout(): Int = R.layout.building_list_error_item_view

    private fun bind(viewHolder: GroupieViewHolder, isRetryable: Boolean?) {
        // Null counts as retryable, so the button is hidden only when the payload is exactly
        // false.
        if (isRetryable != false)
            viewHolder.containerView.buildings_error_button.visibility = View.VISIBLE
        else
            viewHolder.containerView.buildings_error_button.visibility = View.GONE
    }

    // title and action are string resource ids. A null action means the type has no label for the
    // button.
    enum class Type(val title: Int, val action: Int?) {
        AuthSessionExpired(
            title = R.string.doors_error_session_expired,
            action = R.string.doors_error_session_expired_resolve
        ),
        Bluetooth(
            title = R.string.doors_error_bluetooth,
            action = R.string.doors_error_bluetooth_resolve
        ),
        Common(
            title = R.string.doors_error_common,
            action = R.string.doors_error_common_resolve
        ),
        MissingDeviceLock(
            title = R.string.doors_error_no_device_lock,
            action = null
        ),
        Location(
            title = R.string.doors_error_location_off,
            action = R.string.doors_error_location_off_resolve
        ),
        LocationPermission(
            title = R.string.doors_error_location_permission,
            action = R.string.doors_error_location_resolve
        ),
        UnauthorizedWithLogin(
            title = R.string.doors_error_unauthorized,
            action = R.string.doors_error_unauthorized_resolve
        )
    }
}
