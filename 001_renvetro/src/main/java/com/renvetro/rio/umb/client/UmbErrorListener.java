/*
 * Callback that receives the exception raised by a connection error.
 */
package com.renvetro.rio.umb.client;

public interface UmbErrorListener {

    public void onConnectionError(Exception e);
}
