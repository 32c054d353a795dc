// Stand-in for the Groupie library (com.xwray:groupie): told when a group's rows change.
package com.xwray.groupie;

public interface GroupDataObserver {
    void onChanged(Group group);
}
