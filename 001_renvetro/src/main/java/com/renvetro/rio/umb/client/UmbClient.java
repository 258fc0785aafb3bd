package com.renvetro.rio.umb.client;

import com.renvetro.rio.umb.lifecycle.UmbLifecycle;

/**
 * A lifecycle-managed UMB client that carries a human-readable name.
 */
public interface UmbClient extends UmbLifecycle {

    /**
     * The (human-readable) name of the UMB Client instance.
     * <p>For example: <i>3rd-party-feed-01</i></p>
     *
     * @return The name of the UMB Client.
     */
    public String getName();

    /**
     * Sets the (human-readable) name of the UMB Client instance.
     * <p>A <code>null</code> or blank Client Name will not be accepted.</p>
     *
     * @param name The human-readable Client Name.
     */
    public void setName(String name);
}
