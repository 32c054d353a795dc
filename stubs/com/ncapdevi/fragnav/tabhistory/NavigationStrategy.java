// Stand-in for FragNav (com.ncapdevi:frag-nav): how popping a tab's root fragment goes on.
package com.ncapdevi.fragnav.tabhistory;

public interface NavigationStrategy {
}
