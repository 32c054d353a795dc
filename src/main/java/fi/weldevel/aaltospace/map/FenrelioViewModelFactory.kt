package fi.weldevel.aaltospace.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import fi.weldevel.aaltospace.DataProviderKotlin

/**
 * Always builds FenrelioViewModel; modelClass is not checked.
 */
class FenrelioViewModelFactory(
    private val providerKotlin: DataProviderKotlin
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FenrelioViewModel(providerKotlin) as T
    }
}
