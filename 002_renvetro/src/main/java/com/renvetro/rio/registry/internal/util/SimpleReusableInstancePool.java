/*
 * Keeps instances for reuse: checkOut takes an idle one or calls create, tracking it as in use,
 * and checkIn returns it to the idle queue; all three public methods lock the pool.
 */
package com.renvetro.rio.registry.internal.util;

import java.util.LinkedList;
import java.util.Queue;

public abstract class SimpleReusableInstancePool<T> {
    private final Queue<T> unlocked = new LinkedList<T>();
    private final Queue<T> locked   = new LinkedList<T>();

    public final synchronized T checkOut() {
        T toCheckOut = unlocked.poll();
        if (toCheckOut == null) {
            toCheckOut = create();
        }
        locked.add(toCheckOut);
        return toCheckOut;
    }

    public final synchronized void checkIn(T checkedOut) {
        // Unknown or already returned objects are ignored, so nothing is queued idle twice.
        if (checkedOut != null && locked.contains(checkedOut)) {
            locked.remove(checkedOut);
            unlocked.add(checkedOut);
        }
    }

    public final synchronized void clear() {
        locked.clear();
        unlocked.clear();
    }

    protected abstract T create();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }
}
