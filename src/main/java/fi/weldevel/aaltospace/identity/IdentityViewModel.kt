/*
 * Loads the user's identities once, when the view model is created, and publishes each stage as an
 * immutable ViewState through LiveData. It first posts a loading state, then either the list
 * sorted for display or the caught exception. Every posted state also carries whether the session
 * store already holds a selected identity. Choosing an identity writes its id back to that same
 * store.
 */
package fi.weldevel.aaltospace.identity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.SessionStore

import kotlinx.coroutines.launch

import timber.log.Timber

class IdentityViewModel(
    private val apiService: IRealService,
    private val store: SessionStore
) : ViewModel() {

    private val _viewState = MutableLiveData<ViewState>()
    val viewState: LiveData<ViewState>
        get() = _viewState

    init {
        fetchIdentities()
    }

    private fun fetchIdentities() {
        viewModelScope.launch {
            try {
                // Posted before the request so observers can show loading; if the request throws,
                // the catch block posts the error state in its place.
                _viewState.postValue(ViewState(isLoading = true, hasIdentitySelected = store.hasSelectedIdentity()))
                val identities = apiService.identities()
                // Orders by serviceLevel, and identities with equal levels by organizationName.
                val sortedIdentities = identities.identities.sortedWith(compareBy({ it.serviceLevel }, { it.organizationName }))
                _viewState.postValue(ViewState(isLoading = false, hasIdentitySelected = store.hasSelectedIdentity(), identities = sortedIdentities))
            } catch (ex: Exception) {
                Timber.w(ex, "Something went wrong with fetchIdentities")
                _viewState.postValue(ViewState(isLoading = false, exception = ex, hasIdentitySelected = store.hasSelectedIdentity()))
            }
        }
    }

    fun onIdentitySelected(identity: Identity) {
        store.setIdentityId(identity.id)
    }

    data class ViewState(
        val identities: List<Identity> = emptyList(),
        val isLoading: Boolean,
        val exception: Exception? = null,
        val hasIdentitySelected: Boolean = false
    ) {
        val hasError
            get() = exception != null
        /**
         * An error state counts as loaded regardless of isLoading.
         */
        val hasLoaded
            get() = hasError || !isLoading
    }
}
