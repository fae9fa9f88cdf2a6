package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A BlockingQueue where priority items are placed at the front of the queue.
 * <p>
 * This implementation does not prevent starvation. In a worst case, items enqueue'd as priority items, will always remain at the
 * front and non-priority items may never be dequeue'd.
 */
public class BlockingPriorityQueue extends BlockingQueue {

    protected final static Logger log = LoggerFactory.getLogger(BlockingPriorityQueue.class.getName());

    public BlockingPriorityQueue() {
        super();
    }

    public BlockingPriorityQueue(int maxSize) {
        super(maxSize);
    }

    // A index to the location in the list that we will insert into
    private int lastPriorityIndex = 0;

    public void enqueuePriority(Object newItem) throws ClosedException {
        enqueuePriority(newItem, 0);
    }

    public void enqueuePriority(Object newItem, long waitTime) throws BlockingQueue.ClosedException {
        // Holding monitor keeps the wrapping and the priority-index update in addToList under one
        // lock.
        synchronized (monitor) {
            enqueue(new PriorityItem(newItem), waitTime);
        }
    }

    protected final boolean addToList(Object newItem) {
        boolean added = false;
        int index = -1;
        // An empty list holds no priority items, whatever a full dequeue left in the index.
        if (items.isEmpty()) {
            lastPriorityIndex = 0;
        }

        // Priority items go in at lastPriorityIndex, so they stay first-in-first-out among
        // themselves, ahead of normal items. Enqueuing P1 then P2 gives [P1, P2, normal...].
        if (newItem instanceof PriorityItem) {
         // we are going to "prioritize" these object.
            index = lastPriorityIndex;
            // The queue stores the bare item, not the wrapper.
            newItem = ((PriorityItem)newItem).item;
        }
        if (hasRoom(newItem)) {
            incrementQueueSize(newItem);
            if (index > -1) {
                items.add(index, newItem);
                lastPriorityIndex++;
            } else {
                items.add(newItem);
            }
            added = true;
        }
        return added;
    }

    /**
     * Marks an item for front-of-queue insertion in addToList.
     */
    public static class PriorityItem {
        public Object item;
        public PriorityItem(Object item) {
            this.item = item;
        }
    }

    /**
     * A single dequeue takes one item from the front, shifting the insert point down by one. This
     * runs as the item is taken, before a parked item moves in.
     */
    protected void decrementQueueSize(Object queued) {
        super.decrementQueueSize(queued);
        if (lastPriorityIndex > 0) {
            lastPriorityIndex--;
        }
    }
}
