/*
 * Supplies the buildings view model built from two data providers and a session store; every
 * request returns a BuildingsViewModel through an unchecked cast to T, whatever class was asked
 * for.
 */
package fi.weldevel.aaltospace.buildings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.DataProviderKotlin
import fi.weldevel.aaltospace.utils.SessionStore

class BuildingsViewModelFactory(
        private val provider: DataProvider,
        private val providerKotlin: DataProviderKotlin,
        private val store: SessionStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BuildingsViewModel(provider, providerKotlin, store) as T
    }
}
