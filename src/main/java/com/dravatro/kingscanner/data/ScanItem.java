/*
 * Holds one folder, document or page row; its type (0, 1 or 2) is fixed at construction. Equality
 * uses id and type only, so a folder and a page with the same id are different items.
 */
package com.dravatro.kingscanner.data;

import java.io.Serializable;

public class ScanItem implements Serializable {
    private int type;

    public long id;
    public long parentId = 0;
    /**
     * -1 marks an unset date; ItemStore.insert copies dateCreated into dateModified when
     * dateModified is still -1.
     */
    public long dateCreated = -1;
    public long dateModified = -1;
    public String name;
    public int childCount;

    public String imageUri;

    public int itemPosition;

    public ScanItem(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScanItem
                && id == ((ScanItem) obj).id
                && getType() == ((ScanItem) obj).getType();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return 31 * Long.hashCode(id) + getType();
    }

    @Override
    public String toString() {
        return "id = " + id
                + " parentId = " + parentId
                + " childCount = " + childCount
                + " type = " + type;
    }
}
