/*
 * Holds the state of a screen listing FAQ entries and feedback categories for an identity and
 * optional facility. Both lists stay null and loading stays true until replaced by copies, since
 * initial() sets only the identity and facility.
 */
package fi.weldevel.aaltospace.feedback

import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.FAQEntry
import fi.weldevel.aaltospace.models.FeedbackCategory
import fi.weldevel.aaltospace.models.Identity

data class ViewState(
        val identity: Identity,
        val baseFacility: BaseFacility?,
        val faqEntries: List<FAQEntry>? = null,
        val feedbackCategories: List<FeedbackCategory>? = null,
        val loading: Boolean = true
) {
    companion object {
        fun initial(identity: Identity, baseFacility: BaseFacility?): ViewState {
            return ViewState(identity, baseFacility)
        }
    }
}
