/*
 * Holds one case row: id, label, form IDs, user, role and enumerator lists, a sort key and extra
 * column values, all final. The only mutable part is a selected flag. The given lists and map are
 * stored as passed. shouldBeFilteredOut runs a case-insensitive substring search over the fields
 * to decide whether the case stays visible for a search term.
 */
package com.torlatro.collect.common.cases;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Case {
    public static final String CASE_ID_EXTRA = "caseid";
    private final String id;
    private final String label;
    private final List<String> formIDs;
    private final List<String> userList;
    private final List<String> rolesList;
    private final List<String> enumerators;
    private final String sortBy;
    private final Map<String, String> otherData;
    /**
     * Not set by the constructor; it starts false and changes only through setSelected.
     */
    private boolean selected = false;

    public Case(String id, String label, List<String> formIDs, List<String> userList, List<String> rolesList, List<String> enumerators, String sortBy, Map<String, String> otherData) {
        this.id = id;
        this.label = label;
        this.formIDs = formIDs;
        this.userList = userList;
        this.rolesList = rolesList;
        this.enumerators = enumerators;
        this.sortBy = sortBy;
        this.otherData = otherData;
    }

    /**
     * Returns false (keep) when the search is blank or any field contains it ignoring case, and
     * true only when nothing matches. For example, "NOR" keeps a case labelled "North village".
     * Null lists or a null map are skipped, and a null otherData value never matches. sortBy and
     * selected are not searched. The checks run in order: id, label, form IDs, users, roles,
     * enumerators, then otherData values, and the first match returns.
     */
    public boolean shouldBeFilteredOut(String searchValue) {
        if (StringUtils.isBlank(searchValue)) {
            return false;
        } else if (StringUtils.containsIgnoreCase(this.id, searchValue)) {
            return false;
        } else if (StringUtils.containsIgnoreCase(this.label, searchValue)) {
            return false;
        } else {
            Iterator<String> iterator;
            String value;
            if (this.formIDs != null) {
                iterator = this.formIDs.iterator();

                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (StringUtils.containsIgnoreCase(value, searchValue)) {
                        return false;
                    }
                }
            }

            if (this.userList != null) {
                iterator = this.userList.iterator();

                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (StringUtils.containsIgnoreCase(value, searchValue)) {
                        return false;
                    }
                }
            }

            if (this.rolesList != null) {
                iterator = this.rolesList.iterator();

                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (StringUtils.containsIgnoreCase(value, searchValue)) {
                        return false;
                    }
                }
            }

            if (this.enumerators != null) {
                iterator = this.enumerators.iterator();

                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (StringUtils.containsIgnoreCase(value, searchValue)) {
                        return false;
                    }
                }
            }

            if (this.otherData != null) {
                iterator = this.otherData.values().iterator();

                while (iterator.hasNext()) {
                    value = iterator.next();
                    if (StringUtils.containsIgnoreCase(value, searchValue)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public List<String> getEnumerators() {
        return this.enumerators;
    }

    public List<String> getFormIDs() {
        return this.formIDs;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public Map<String, String> getOtherData() {
        return this.otherData;
    }

    public List<String> getRolesList() {
        return this.rolesList;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public String getSortBy() {
        return this.sortBy;
    }

    public List<String> getUserList() {
        return this.userList;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
