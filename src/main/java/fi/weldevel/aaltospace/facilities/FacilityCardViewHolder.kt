/*
 * Generic facility card binder used through GeneralAdapter. It fills the name, code, image, rating
 * and description, then routes card taps, map taps and reserve taps to the first, second and third
 * callbacks. The current identity from SpaceApplication decides whether the chargeable icon and
 * the reserve button are shown, and the map button's width follows from that. A disableButtons
 * flag set at construction disables both buttons for every binding.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.GeneralAdapter

open class FacilityCardViewHolder(val context: Context, itemView: View, private val disableButtons: Boolean) : RecyclerView.ViewHolder(itemView), GeneralAdapter.Binder<Facility> {

    /**
     * Picasso.get() returns the library's shared global instance.
     */
    val picasso = Picasso.get()

    override fun bind(data: Facility, callback: (Facility) -> Unit, secondaryCallback: (Facility) -> Unit, tertiaryCallback: (Facility) -> Unit) = with(itemView) {

        findViewById<TextView>(R.id.facility_name).text = data.name
        findViewById<TextView>(R.id.facility_code).text = data.spaceId
        // An empty URL falls back to the placeholder drawable. fit plus centerCrop scales the
        // image to the view's measured size and crops the overflow.
        val imageLoader = if (data.pictureUrl.isNotEmpty()) picasso.load(data.pictureUrl) else picasso.load(R.drawable.room_image_placeholder)
        imageLoader.fit().centerCrop().into(findViewById<ImageView>(R.id.facility_image))
        // The rating is formatted with toString, so a rating such as 4.0 appears with its decimal.
        findViewById<AppCompatTextView>(R.id.facility_rating_count).text = context.getString(R.string.rating_text, data.rating.toString(), data.ratingCount)
        findViewById<TextView>(R.id.facility_description).text = context.getString(R.string.facility_short_description,
                data.capacity, context.getString(data.usageType.toResId()))

        // Disabling the buttons blocks their taps, but the listeners below are still attached.
        findViewById<AppCompatButton>(R.id.makeReservationButton).isEnabled=!disableButtons
        findViewById<AppCompatButton>(R.id.mapButton).isEnabled=!disableButtons

        findViewById<AppCompatButton>(R.id.makeReservationButton).setOnClickListener {
            tertiaryCallback.invoke(data)
        }
        findViewById<AppCompatButton>(R.id.mapButton).setOnClickListener {
            secondaryCallback.invoke(data)
        }

        // Inside with(itemView) this call sets the listener on the whole card.
        setOnClickListener {
            callback.invoke(data)
        }


        val identity = SpaceApplication.getIdentity(context)

        // The chargeable icon is hidden whenever no identity is available.
        if (identity != null && data.chargeable(identity.identity)) {
            findViewById<AppCompatTextView>(R.id.chargeable_icon).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(R.id.chargeable_icon).visibility = View.GONE
        }

        // Here this is itemView, because the call sits inside the with block.
        handleButtonVisibility(data, this, identity?.identity)

    }


    /**
     * Only canReserve is checked here, not whether the identity has reservations left. With a null
     * profile nothing changes, so a recycled view keeps its previous visibility and weights.
     * Weight 1 shares the row with the reserve button, and weight 2 lets the map button fill it
     * alone.
     */
    private fun handleButtonVisibility(item: Facility, v: View, profile: Identity?) = with(v) {
        if(profile != null){
            if (item.canReserve(profile)) {
                findViewById<AppCompatButton>(R.id.makeReservationButton)?.visibility = View.VISIBLE
                val buttonWeights = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                findViewById<AppCompatButton>(R.id.mapButton)?.layoutParams = buttonWeights
            } else {
                findViewById<AppCompatButton>(R.id.makeReservationButton)?.visibility = View.GONE
                val buttonWeights = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                findViewById<AppCompatButton>(R.id.mapButton)?.layoutParams = buttonWeights
            }
        }



    }
}
