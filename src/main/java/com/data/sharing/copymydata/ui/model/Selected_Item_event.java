/*
 * Carries a selection's item count and byte size; only the count has a getter.
 */
package com.data.sharing.copymydata.ui.model;

public class Selected_Item_event {
    private final int count;
    private final long size;

    public Selected_Item_event(int count, long size) {
        this.count = count;
        this.size = size;
    }

    public int getCount() {
        return count;
    }
}
