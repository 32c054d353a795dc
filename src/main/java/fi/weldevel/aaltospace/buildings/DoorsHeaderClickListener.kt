package fi.weldevel.aaltospace.buildings

/**
 * Notified when a doors header is expanded or hidden.
 */
interface DoorsHeaderClickListener {
    fun onExpanded()
    fun onHidden()
}
