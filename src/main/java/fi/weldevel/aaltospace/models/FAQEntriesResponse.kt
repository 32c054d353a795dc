/*
 * Gson wrapper mapping the JSON "faq_entries" array to FAQEntry objects.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class FAQEntriesResponse(
    @SerializedName("faq_entries")
    val faqEntries: List<FAQEntry>
)
