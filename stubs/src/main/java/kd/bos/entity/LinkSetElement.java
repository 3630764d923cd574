package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's link set of a target entity: its tracker table and its link-entry tables.
 */
public class LinkSetElement {

    private final String trackerTable;
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public LinkSetElement(String entityName, String trackerTable, String linkTable) {
        this.trackerTable = trackerTable;
        items.add(new LinkSetItemElement(entityName, linkTable));
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
