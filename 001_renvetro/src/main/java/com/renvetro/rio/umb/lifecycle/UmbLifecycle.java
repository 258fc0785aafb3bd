package com.renvetro.rio.umb.lifecycle;

/**
 * Something that is initialised once, runs, and is shut down.
 */
public interface UmbLifecycle {

    public enum State {
        UNINITIALISED, INITIALISED, STARTING, RUNNING, STOPPING, SHUTDOWN
    }

    public void initialise();

    public void shutdown();

    public State getState();
}
