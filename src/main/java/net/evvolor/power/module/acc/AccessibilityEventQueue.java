/*
 * Buffers copies of accessibility events in arrival order and keeps at most two queued hover-enter
 * events per type. enqueue copies, counts and trims the queue. poll returns the oldest event and
 * lowers the same count, so eventTypeCounts matches the queued hover-enter events.
 */
package net.evvolor.power.module.acc;

import android.os.Parcel;
import android.util.SparseIntArray;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Iterator;

class AccessibilityEventQueue {

    private final ArrayList<AccessibilityEvent> events = new ArrayList<AccessibilityEvent>();
    /**
     * Queued event count per event type; enqueue and poll count only events matching
     * TYPE_VIEW_HOVER_ENTER.
     */
    private final SparseIntArray eventTypeCounts = new SparseIntArray();

    /**
     * Removes the oldest events of each type counted above two until that type is back at two.
     * Example: a third hover-enter arrives and its count is 3, so the scan drops the oldest
     * hover-enter, the count becomes 2 and the type leaves the mask.
     */
    private void clearMatchedEvents() {
        int mask = 0;
        for (int i = 0; i < eventTypeCounts.size(); i++) {
            int type = eventTypeCounts.keyAt(i);
            int count = eventTypeCounts.valueAt(i);
            if (count > 2) {
                mask |= type;
            }
        }
        Iterator<AccessibilityEvent> itor = events.iterator();
        // The scan stops early once every over-limit type has been trimmed.
        while (itor.hasNext() && (mask != 0)) {
            AccessibilityEvent event = itor.next();
            if (matchesMask(event, mask)) {
                int type = event.getEventType();
                int count = eventTypeCounts.get(type, 0) - 1;
                eventTypeCounts.put(type, count);
                itor.remove();
                if (count <= 2) {
                    mask &= ~type;
                }
            }
        }
    }

    private static boolean matchesMask(AccessibilityEvent e, int mask) {
        return (e != null) && ((e.getEventType() & mask) != 0);
    }

    /**
     * Round-trips the event through a Parcel so the queue holds its own instance; the data
     * position is reset to 0 so createFromParcel reads what writeToParcel just wrote.
     */
    private static AccessibilityEvent copyEvent(AccessibilityEvent event) {
        Parcel src = Parcel.obtain();
        event.writeToParcel(src, 0);
        src.setDataPosition(0);
        AccessibilityEvent copy = AccessibilityEvent.CREATOR.createFromParcel(src);
        src.recycle();
        return copy;
    }

    public AccessibilityEvent poll() {
        if (events.isEmpty()) {
            return null;
        }
        AccessibilityEvent event = events.remove(0);
        if (matchesMask(event, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)) {
            int type = event.getEventType();
            int count = eventTypeCounts.get(type, 0);
            eventTypeCounts.put(type, count - 1);
        }
        return event;
    }

    public void enqueue(AccessibilityEvent event) {
        AccessibilityEvent cp = copyEvent(event);
        int type = cp.getEventType();
        if (matchesMask(cp, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)) {
            int count = eventTypeCounts.get(type, 0);
            eventTypeCounts.put(type, count + 1);
        }
        events.add(cp);
        clearMatchedEvents();
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

}
