/*
 * Builds a FindSpaceViewModel from the given provider and session store whatever class is
 * requested, so the unchecked cast holds only for that class.
 */
package fi.weldevel.aaltospace.find_space

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.utils.SessionStore

class FindSpaceViewModelFactory(
    private val provider: DataProvider,
    private val sessionStore: SessionStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = FindSpaceViewModel(provider, sessionStore) as T
}
