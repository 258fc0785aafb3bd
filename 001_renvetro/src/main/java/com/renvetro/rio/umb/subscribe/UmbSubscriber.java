/*
 * Base for subscribers that keeps the factory used to build message handlers for received payloads
 * and passes the registry service, environment and configuration on to the client base class. The
 * factory must be given at construction and cannot be replaced afterwards.
 */
package com.renvetro.rio.umb.subscribe;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.umb.client.AbstractUmbClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all the Subscribers.
 * 
 * 
 */
public abstract class UmbSubscriber< T > extends AbstractUmbClient
{
    private final Logger logger = LoggerFactory.getLogger( this.getClass() );
    private final UmbMessageHandlerFactory< T > msgHandlerFactory;

    /**
     * @param registryService
     * @param environment
     * @param configuration
     * @param factory
     */
    protected UmbSubscriber( RegistryService registryService,
            Environment environment, Configuration configuration,
            UmbMessageHandlerFactory< T > factory )
    {
        super( registryService, environment, configuration );

        // The base-class constructor has already run by this point, so a null factory fails after
        // the client part is set up but before the subscriber can be used.
        if ( factory == null )
        {
            throw new IllegalArgumentException(
                    "The specified UMB Message Handler Factory is null." );
        }
        this.msgHandlerFactory = factory;
        logger.debug( "<init>(): Factory= {}", factory );
    }

    /**
     * Final so that subclasses always return the factory checked in the constructor, never null.
     */
    public final UmbMessageHandlerFactory< T > getMessageHandlerFactory()
    {
        return msgHandlerFactory;
    }
}
