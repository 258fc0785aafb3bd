package com.renvetro.rio.umb.lifecycle.internal;

import com.renvetro.rio.umb.lifecycle.UmbLifecycle;

/**
 * Keeps the lifecycle state: initialise() runs doInitialise() once, from UNINITIALISED, and takes
 * the state it returns (a later call does nothing); shutdown() goes STOPPING, doShutdown(), SHUTDOWN, and does nothing when
 * already shut down. Subclasses mark starting() and running() in between.
 */
public abstract class AbstractUmbLifecycle implements UmbLifecycle {

    private volatile State state = State.UNINITIALISED;

    @Override
    public final synchronized void initialise() {
        if (state == State.UNINITIALISED) {
            state = doInitialise();
        }
    }

    @Override
    public final synchronized void shutdown() {
        if (state == State.SHUTDOWN || state == State.STOPPING) {
            return;
        }
        state = State.STOPPING;
        try {
            doShutdown();
        } finally {
            state = State.SHUTDOWN;
        }
    }

    @Override
    public final State getState() {
        return state;
    }

    protected final void starting() {
        state = State.STARTING;
    }

    protected final void running() {
        state = State.RUNNING;
    }

    protected abstract State doInitialise();

    protected abstract void doShutdown();
}
