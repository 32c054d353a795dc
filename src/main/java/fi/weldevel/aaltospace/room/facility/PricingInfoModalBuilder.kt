package fi.weldevel.aaltospace.room.facility

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.weldevel.aaltospace.BuildConfig
import fi.weldevel.aaltospace.R

/**
 * Fills the pricing info dialog: how chargeable spaces are priced and refunded, with a button to
 * the payment info page.
 */
object PricingInfoModalBuilder {
    fun build(activity: Activity, builder: AlertDialog.Builder): AlertDialog.Builder =
        builder.setTitle(R.string.pricing_info_title)
            .setMessage(activity.getString(R.string.pricing_info_message, BuildConfig.REFUND_WINDOW_HOURS))
            .setNeutralButton(R.string.pricing_info_more) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PAYMENT_INFO_PAGE)))
            }
}
