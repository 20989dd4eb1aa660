/*
 * Turns flat lists of fields, choices and groups linked by parent group ids into one tree and
 * returns its root. The steps run in a fixed order. Groups are indexed and hidden, every element
 * is attached to its parent group, and children are sorted by ordinal. Every group above a field
 * or choice is then made visible, and hidden groups are pruned from the children lists. Elements
 * are changed in place through their children lists, parent links and visible flags, so the same
 * element objects should not be passed to a second build.
 */
package com.torlatro.commons.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkbookUtils {

    public static <T extends IWorkbookElement<T>> T buildWorkbook(List<T> fields, List<T> choices, List<T> groups) {
        // Maps each group id to its group; parents are looked up here, and a child is pruned only
        // if its id is a key here.
        Map<Object, T> idToRelevantGroups = new HashMap<Object, T>();

        if (groups == null) {
            throw new IllegalArgumentException("List of groups cannot be null.");
        }

        // If more than one group has no parent id, the last one in the list becomes the root.
        T rootGroup = null;
        for (T group : groups) {
            idToRelevantGroups.put(group.getId(), group);
            // By default, all groups are not displayed. A group can be displayed if
            // it is a parent of a field or choice, as checked below.
            group.setVisible(false);
            if (group.getParentGroupId() == null) {
                rootGroup = group;
            }
        }

        if (rootGroup == null) {
            throw new IllegalStateException("Couldn't find ROOT group.");
        }

        if (fields != null) {
            mapElements(fields, idToRelevantGroups);
        }
        if (choices != null) {
            mapElements(choices, idToRelevantGroups);
        }
        // Mapping the groups themselves nests subgroups under their parents; the root has no
        // parent id and stays unattached.
        mapElements(groups, idToRelevantGroups);

        for (T group : groups) {
            // Sorting runs before pruning and is stable, so elements with equal ordinals keep
            // insertion order: fields, then choices, then subgroups.
            sortElements(group.getChildren());
        }

        if (fields != null) {
            for (T field : fields) {
                // Starts at the parent, so only groups are flagged; a field whose parent id
                // matched no group has a null parent, and nothing is marked.
                markVisibleGroups(field.getParentElement());
            }
        }
        if (choices != null) {
            for (T choice : choices) {
                markVisibleGroups(choice.getParentElement());
            }
        }

        for (T group : groups) {
            // Pruning works only on children lists; a hidden group that holds further hidden
            // groups is removed from its parent's list along with them.
            removeEmptyGroups(group.getChildren(), idToRelevantGroups);
        }

        // A root holding a single group is replaced by that group.
        if (rootGroup.getChildren().size() == 1 && idToRelevantGroups.containsKey(rootGroup.getChildren().get(0).getId())) {
            // Only one level is collapsed, and a lone child that is a field or choice keeps the
            // original root.
            rootGroup = rootGroup.getChildren().get(0);
            rootGroup.setParentElement(null);
        }

        // The root is returned even when no field or choice made it visible.
        return rootGroup;
    }

    private static <T extends IWorkbookElement<T>> void markVisibleGroups(T group) {
        // Walks up to the top of the tree, so every ancestor of the starting group becomes
        // visible.
        while (group != null) {
            group.setVisible(true);
            group = group.getParentElement();
        }
    }

    private static <T extends IWorkbookElement<T>> void removeEmptyGroups(List<T> children, Map<Object, T> idToRelevantGroups) {
        Iterator<T> iter = children.iterator();
        while (iter.hasNext()) {
            T child = iter.next();
            // Fields and choices are kept whatever their flag, because only ids present in the
            // group map are removed.
            if (!child.isVisible() && idToRelevantGroups.containsKey(child.getId())) {
                iter.remove();
            }
        }
    }

    /**
     * Elements with no parent id, or with a parent id that matches no group, are silently left
     * unattached.
     */
    private static <T extends IWorkbookElement<T>> void mapElements(List<T> elements, Map<Object, T> idToRelevantGroups) {
        for (T element : elements) {
            if (element.getParentGroupId() != null) {
                T group = idToRelevantGroups.get(element.getParentGroupId());
                if (group != null) {
                    group.getChildren().add(element);
                    element.setParentElement(group);
                }
            }
        }
    }

    /**
     * Orders siblings by ascending ordinal using Float.compare, which gives NaN a fixed place
     * rather than breaking the comparison.
     */
    private static <T extends IWorkbookElement<T>> void sortElements(List<T> elements) {
        Collections.sort(elements, new Comparator<T>() {

            @Override
            public int compare(T element1, T element2) {
                return Float.compare(element1.getOrdinal(), element2.getOrdinal());
            }
        });
    }
}
