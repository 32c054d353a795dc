/*
 * Bundles a search query with loading, error, throwable and scroll-reset state, all defaulting
 * empty.
 */
package fi.weldevel.aaltospace.find_space

data class ViewState(
    val query: SearchQuery? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
    val ex: Throwable? = null,
    val resetScroll: Boolean = false
)
