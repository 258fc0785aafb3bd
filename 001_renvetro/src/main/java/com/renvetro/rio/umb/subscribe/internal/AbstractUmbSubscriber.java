package com.renvetro.rio.umb.subscribe.internal;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.subscribe.UmbMessageHandlerFactory;
import com.renvetro.rio.umb.subscribe.UmbSubscriber;
import com.renvetro.rio.umb.subscribe.exception.UmbSubscriptionException;

/**
 * Adds the start step to UmbSubscriber. The factory rules of UmbSubscriber still apply.
 */
public abstract class AbstractUmbSubscriber< T > extends UmbSubscriber< T >
{
    /**
     * @param registryService
     * @param environment
     * @param configuration
     * @param factory
     */
    protected AbstractUmbSubscriber( RegistryService registryService,
            Environment environment, Configuration configuration,
            UmbMessageHandlerFactory< T > factory )
    {
        // Forwards unchanged, so a null factory fails in UmbSubscriber with
        // IllegalArgumentException.
        super( registryService, environment, configuration, factory );
    }

    /**
     * Starts the Subscriber.
     * 
     * @throws UmbSubscriptionException if the Client could not be started.
     * 
     * @see com.renvetro.rio.umb.lifecycle.UmbLifecycle#start()
     */
    public abstract void start() throws UmbSubscriptionException;
}
