/*
 * Binds one FeatureResult into a recycled feature card by showing the feature title and its
 * formatted floor name, and makes the map button hand the bound result to the second callback of
 * the GeneralAdapter Binder contract.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.FeatureResult
import fi.weldevel.aaltospace.utils.GeneralAdapter

class FeatureCardViewHolder(
    val context: Context, itemView: View, disableButtons: Boolean
) : RecyclerView.ViewHolder(itemView), GeneralAdapter.Binder<FeatureResult> {

    /**
     * The body runs inside itemView.run, so each findViewById looks up a child of this card.
     */
    override fun bind(
        data: FeatureResult,
        callback: (FeatureResult) -> Unit,
        secondaryCallback: (FeatureResult) -> Unit,
        tertiaryCallback: (FeatureResult) -> Unit
    ) = itemView.run {
        val feature = data.feature
        findViewById<TextView>(R.id.feature_name).text = feature.title
        // The floor_name string resource is a format string that takes data.floorName as its
        // argument.
        findViewById<TextView>(R.id.floor_name).text = context.getString(R.string.floor_name, data.floorName)

        // The listener captures this call's data, so rebinding a recycled card replaces it and a
        // tap reports the newly bound result.
        findViewById<AppCompatButton>(R.id.mapButtonForFeature).setOnClickListener {
            secondaryCallback(data)
        }
    }
}
