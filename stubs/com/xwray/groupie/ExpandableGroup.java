// Stand-in for the Groupie library (com.xwray:groupie): a header row whose children show only while expanded.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpandableGroup extends NestedGroup {
    private final Group parentGroup;
    private final List<Group> children = new ArrayList<>();
    private boolean expanded;

    public ExpandableGroup(Group expandableItem) {
        this(expandableItem, false);
    }

    public ExpandableGroup(Group expandableItem, boolean isExpanded) {
        this.parentGroup = expandableItem;
        this.expanded = isExpanded;
        adopt(expandableItem);
        ((ExpandableItem) expandableItem).setExpandableGroup(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean isExpanded) {
        if (expanded != isExpanded) {
            expanded = isExpanded;
            notifyChanged();
        }
    }

    public void onToggleExpanded() {
        setExpanded(!expanded);
    }

    public void add(Group group) {
        adopt(group);
        children.add(group);
        if (expanded) notifyChanged();
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group g : groups) adopt(g);
        children.addAll(groups);
        if (expanded) notifyChanged();
    }

    public void update(Collection<? extends Group> groups) {
        children.clear();
        for (Group g : groups) adopt(g);
        children.addAll(groups);
        notifyChanged();
    }

    @Override
    protected List<Group> visibleGroups() {
        List<Group> all = new ArrayList<>();
        all.add(parentGroup);
        if (expanded) all.addAll(children);
        return all;
    }
}
