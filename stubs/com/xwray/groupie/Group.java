// Stand-in for the Groupie library (com.xwray:groupie, not served by any registry): a group of adapter rows.
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);
}
