/*
 * Holds a feedback form's state as LiveData and turns it into a message body. The factory builds
 * the view model from an identity, a category and an optional facility. It sorts the category's
 * entries by order and, when a facility is known, looks up its building through the injected data
 * provider. Each UI event replaces the immutable ViewState with a copy, and ViewState.value()
 * assembles the text from the facility, building, chosen issues, message and optional metadata.
 */
package fi.weldevel.aaltospace.feedback

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FeedbackCategory
import fi.weldevel.aaltospace.models.FeedbackEntry
import fi.weldevel.aaltospace.models.Identity
import javax.inject.Inject
import rx.android.schedulers.AndroidSchedulers

class SendFeedbackViewModel(
        identity: Identity,
        category: FeedbackCategory,
        baseFacility: BaseFacility?) : ViewModel() {

    @Inject
    lateinit var dataProvider: DataProvider

    /**
     * The non-null assertion relies on _state starting with an initial value and every update
     * writing a copied state.
     */
    private val currentState: ViewState
        get() = _state.value!!

    init {
        // Injection must run before findBuildingFor, because reading the lateinit dataProvider
        // while unset throws.
        SpaceApplication.getAppComponent().inject(this)
        baseFacility?.let {
            findBuildingFor(it)
        }
    }

    private val _state: MutableLiveData<ViewState> =
            MutableLiveData(ViewState.initial(identity, baseFacility, category.copy(entries = category.entries.sortedBy { it.order })))
    val state: LiveData<ViewState> = _state

    fun onEntrySelected(entry: FeedbackEntry, selected: Boolean) {
        _state.value = currentState.withEntry(entry, selected)
    }

    /**
     * The result is delivered on the main thread, where setting a LiveData value is allowed. A
     * success replaces only the building and keeps the other fields as they are at that moment.
     */
    private fun findBuildingFor(baseFacility: BaseFacility) {
        dataProvider.getBuilding(baseFacility.buildingCode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                _state.value = currentState.copy(building = it)
            }, {
                // Building info is optional; without it the state keeps no building.
            })
    }

    fun onFacilitySearchResult(baseFacility: BaseFacility) {
        _state.value = currentState.copy(baseFacility = baseFacility)
        // The previous building stays in the state until the lookup for the new facility succeeds,
        // and it is never replaced if the lookup fails.
        findBuildingFor(baseFacility)
    }

    fun onEmailMaybeSent() {
        _state.value = currentState.copy(messageSent = true)
    }

    data class ViewState(
            val baseFacility: BaseFacility?,
            val building: Building? = null,
            val identity: Identity,
            val category: FeedbackCategory,
            val selectedEntries: List<FeedbackEntry> = listOf(),
            val message: String = "",
            val messageSent: Boolean = false
    ) {

        private fun optionalIdentityMetadata(): String {
            return if (category.needsIdentityMetadata) {
                "\nPhone number: ${identity.phoneNumber}\nIdentity: ${identity.group}"
            } else ""
        }

        private fun optionalDeviceMetadata(): String {
            return if (category.needsDeviceMetadata) {
                "\nAalto Space version: 2.2.3\nPhone model: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid version: ${Build.VERSION.RELEASE}"
            } else ""
        }

        private fun optionalFacilityInfo(): String {
            return baseFacility?.let { "\nFacility:\n${baseFacility.name} (${baseFacility.spaceId})\n" } ?: ""
        }

        private fun optionalBuildingInfo(): String {
            return building?.let { "${building.name}, ${building.address}" } ?: ""
        }

        fun withEntry(entry: FeedbackEntry, added: Boolean): ViewState {
            return if (added) {
                // Adding does not check for duplicates, so selecting an entry twice lists it
                // twice, and removal drops only the first equal element.
                copy(selectedEntries = selectedEntries + entry)
            } else {
                copy(selectedEntries = selectedEntries - entry)
            }
        }

        /**
         * A form is valid only with at least one chosen issue, plus a facility when the category
         * requires one.
         */
        fun isValid(): Boolean {
            if (category.needsFacilityId && baseFacility == null) return false
            return selectedEntries.isNotEmpty()
        }

        /**
         * trimIndent drops the template's blank first and last lines, but empty optional parts
         * still leave blank lines inside the text.
         */
        fun value(): String {
            return """
${optionalFacilityInfo()} ${optionalBuildingInfo()}

Issues:
${selectedEntries.joinToString(", ") { it.title }}

Feedback:
$message
${optionalIdentityMetadata()}
${optionalDeviceMetadata()}
""".trimIndent()
        }

        companion object {
            /**
             * The building, message and sent flag start at their defaults, and the building
             * arrives later from findBuildingFor.
             */
            fun initial(identity: Identity, baseFacility: BaseFacility?, category: FeedbackCategory): ViewState {
                return ViewState(baseFacility = baseFacility, identity = identity, category = category)
            }
        }
    }

    class SendFeedbackViewModelFactory(private val identity: Identity, private val category: FeedbackCategory, private val baseFacility: BaseFacility?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SendFeedbackViewModel(identity, category, baseFacility) as T

    }
}
