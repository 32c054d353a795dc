// Stand-in for FragNav (com.ncapdevi:frag-nav): popping a tab's root goes back through every tab
// visited before, through the given switch controller.
package com.ncapdevi.fragnav.tabhistory;

import com.ncapdevi.fragnav.FragNavSwitchController;

public class UnlimitedTabHistoryStrategy implements NavigationStrategy {
    public final FragNavSwitchController fragNavSwitchController;

    public UnlimitedTabHistoryStrategy(FragNavSwitchController fragNavSwitchController) {
        this.fragNavSwitchController = fragNavSwitchController;
    }
}
