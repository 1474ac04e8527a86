// Stand-in for AndEngine's GenericPool: hands out the most recently recycled item (LIFO), or a
// newly allocated one when none is free. Recycling does not check for duplicates.
package org.andengine.util.adt.pool;

import java.util.ArrayList;

public abstract class GenericPool<T> {
    private final ArrayList<T> mAvailableItems = new ArrayList<T>();

    protected abstract T onAllocatePoolItem();

    /** Hook, called on each item as it is handed out. */
    protected void onHandleObtainItem(T pItem) {
    }

    /** Hook, called on each item as it comes back. */
    protected void onHandleRecycleItem(T pItem) {
    }

    public synchronized T obtainPoolItem() {
        T item = mAvailableItems.isEmpty() ? onAllocatePoolItem() : mAvailableItems.remove(mAvailableItems.size() - 1);
        onHandleObtainItem(item);
        return item;
    }

    public synchronized void recyclePoolItem(T pItem) {
        if (pItem == null) {
            throw new IllegalArgumentException("Cannot recycle null item!");
        }
        onHandleRecycleItem(pItem);
        mAvailableItems.add(pItem);
    }
}
