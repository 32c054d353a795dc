package fi.weldevel.aaltospace

import fi.weldevel.aaltospace.di.components.MainComponent

/**
 * Members a screen obtains from its host: shared dependencies, Oblenex state and navigation or
 * logout actions.
 */
interface MainListener {
    val component: MainComponent
    val dataProvider: DataProviderKotlin
    val isOblenexAccessible: Boolean

    fun showSpacesTab()
    fun oblenexLogout()
}
