/*
 * Supplies ViewModelProvider with IdentityViewModel instances built from the shared API service
 * and session store; create casts the new model to the requested type T.
 */
package fi.weldevel.aaltospace.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.utils.SessionStore

class IdentityViewModelFactory(
    private val apiService: IRealService,
    private val store: SessionStore
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return IdentityViewModel(apiService, store) as T
    }
}
