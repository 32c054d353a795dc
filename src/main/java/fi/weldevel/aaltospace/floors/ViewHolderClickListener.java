/*
 * Callback from a list row to its adapter, giving the adapter position and whether the map button,
 * rather than the card, was clicked.
 */
package fi.weldevel.aaltospace.floors;

public interface ViewHolderClickListener {
    void onPositionClicked(final int position, boolean mapButtonClicked);
}
