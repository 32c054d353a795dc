/*
 * Gson target for a JSON object holding the feedback_categories array.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class FeedbackCategoriesResponse(
        @SerializedName("feedback_categories") val feedbackCategories: List<FeedbackCategory>
)
