// Stand-in for the Groupie library (com.xwray:groupie): an optional header followed by child groups.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Section extends NestedGroup {
    private Group header;
    private final List<Group> children = new ArrayList<>();

    public Section() {
    }

    public Section(Collection<? extends Group> groups) {
        addAll(groups);
    }

    public void setHeader(Group header) {
        this.header = header;
        adopt(header);
        notifyChanged();
    }

    public void add(Group group) {
        adopt(group);
        children.add(group);
        notifyChanged();
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group g : groups) adopt(g);
        children.addAll(groups);
        notifyChanged();
    }

    public void update(Collection<? extends Group> groups) {
        children.clear();
        addAll(groups);
    }

    public void clear() {
        children.clear();
        notifyChanged();
    }

    @Override
    protected List<Group> visibleGroups() {
        List<Group> all = new ArrayList<>();
        if (header != null) all.add(header);
        all.addAll(children);
        return all;
    }
}
