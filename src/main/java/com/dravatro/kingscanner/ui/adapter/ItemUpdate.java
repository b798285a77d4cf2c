/*
 * A single shared marker payload that tells the adapters to do only their light refresh.
 */
package com.dravatro.kingscanner.ui.adapter;

class ItemUpdate {
    private static ItemUpdate itemUpdate;

    private ItemUpdate() {
    }

    static ItemUpdate getInstance() {
        if (itemUpdate == null) {
            itemUpdate = new ItemUpdate();
        }
        return itemUpdate;
    }
}
