// Stand-in for the Groupie library (com.xwray:groupie): a group made of child groups, rows in order.
package com.xwray.groupie;

import java.util.List;

public abstract class NestedGroup implements Group, GroupDataObserver {
    private GroupDataObserver parent;

    protected abstract List<Group> visibleGroups();

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group g : visibleGroups()) count += g.getItemCount();
        return count;
    }

    @Override
    public Item getItem(int position) {
        for (Group g : visibleGroups()) {
            if (position < g.getItemCount()) return g.getItem(position);
            position -= g.getItemCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        parent = observer;
    }

    protected void adopt(Group group) {
        group.registerGroupDataObserver(this);
    }

    @Override
    public void onChanged(Group group) {
        notifyChanged();
    }

    protected void notifyChanged() {
        if (parent != null) parent.onChanged(this);
    }
}
