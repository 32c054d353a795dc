// Stand-in for FragNav (com.ncapdevi:frag-nav): switches the tab when the tab history goes back.
package com.ncapdevi.fragnav;

public interface FragNavSwitchController {
    void switchTab(int index, FragNavTransactionOptions transactionOptions);
}
