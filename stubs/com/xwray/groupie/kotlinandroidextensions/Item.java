// Stand-in for Groupie's Kotlin Android extensions module (com.xwray:groupie-kotlin-android-extensions,
// not served): an Item whose view holder is a LayoutContainer.
package com.xwray.groupie.kotlinandroidextensions;

import android.view.View;

public abstract class Item extends com.xwray.groupie.Item<GroupieViewHolder> {
    public Item() {
        super();
    }

    protected Item(long id) {
        super(id);
    }

    @Override
    public GroupieViewHolder createViewHolder(View itemView) {
        return new GroupieViewHolder(itemView);
    }
}
