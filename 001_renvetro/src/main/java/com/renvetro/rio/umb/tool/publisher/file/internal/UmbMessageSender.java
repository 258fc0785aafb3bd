/*
 * Wraps a string message publisher that is set up from a client key, an environment name and a
 * region name, each upper-cased and trimmed when stored. init must run before publish: it turns
 * the two names into Environment and Region values, sends java.util.logging output through SLF4J,
 * and builds the publisher from a UmbClientFactory. publish does nothing while the publisher or
 * the message is null. A failed send triggers repeated rebuild-and-resend attempts, and
 * UmbFilePublishException is thrown if none of them succeeds. The properties are only stored and
 * returned here.
 */
package com.renvetro.rio.umb.tool.publisher.file.internal;

import com.renvetro.rio.registry.infra.Environment;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.umb.UmbClientFactory;
import com.renvetro.rio.umb.publish.UmbPublisher;
import com.renvetro.rio.umb.tool.publisher.file.MessageSender;
import com.renvetro.rio.umb.tool.publisher.file.exception.UmbFilePublishException;

import java.util.Properties;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class UmbMessageSender implements MessageSender
{
    private final Logger logger = LoggerFactory.getLogger( getClass( ));

    private String clientKey = null;
    private String environment = null;
    private String region = null;
    private UmbPublisher<String> publisher = null;
    private Properties properties;

    public UmbMessageSender( )
    {

    }

    /**
     * Each argument is upper-cased before trimming, so " dev " is stored as "DEV"; a null argument
     * throws NullPointerException.
     */
    public UmbMessageSender( String clientKey, String environment, String region )
    {
        this.clientKey = clientKey.toUpperCase( ).trim( );
        this.environment = environment.toUpperCase( ).trim( );
        this.region = region.toUpperCase( ).trim( );
    }

    @Override
    public void init()
    {
        // The stored upper-cased names must match names that Environment and Region accept.
        Environment env = Environment.valueOf( environment );
        Region reg = Region.valueOf( region );

        // Clearing the existing handlers before installing the bridge keeps records from also
        // going to the default console handler. publish calls init again on each retry, so this
        // reset and install run every time.
        LogManager.getLogManager().reset( );
        // Add this line to route the jul logs to SLF4J
        SLF4JBridgeHandler.install( );
        
        UmbClientFactory factory = new UmbClientFactory( env, reg, null );
        // This overwrites the field without shutting down the previous publisher, so the retry
        // loop in publish shuts the old one down first.
        publisher = factory.createPublisher( clientKey );
    }
    
    @Override
    public String getClientKey( )
    {
        return clientKey;
    }

    @Override
    public void setClientKey( String clientKey )
    {
        this.clientKey = clientKey.toUpperCase( ).trim( );
    }

    @Override
    public String getEnvironment( )
    {
        return environment;
    }

    @Override
    public void setEnvironment( String environment )
    {
        this.environment = environment.toUpperCase( ).trim( );
    }

    @Override
    public String getRegion( )
    {
        return region;
    }

    @Override
    public void setRegion( String region )
    {
        this.region = region.toUpperCase( ).trim( );
    }

    @Override
    public Properties getProperties( )
    {
        return properties;
    }

    @Override
    public void setProperties( Properties properties )
    {
        this.properties = properties;
    }

    @Override
    public void publish( String message )
    {
        // Before init has run, or for a null message, the call returns without sending or
        // reporting anything.
        if( publisher != null && message != null )
        {
            try
            {
                publisher.publish( message );
            }
            catch( Exception e )
            {
                logger.error( "Publishing error", e );
                logger.info( "Restarting publisher." );
                // Up to 10 attempts, each shutting down the current publisher, rebuilding it
                // through init and sending the message again; if none succeeds, the run stops.
                int retry = 0;
                boolean success = false;
                while(!success && retry < 10) {
                    try {
                        // shut down the old publisher and create a new one
                        retry++;
                        // If shutdown throws, init and the resend are skipped for this attempt,
                        // but the counter has already advanced.
                        publisher.shutdown();
                        init( );
                        publisher.publish( message );
                        success = true;
                    } catch (Exception ex) {
                        logger.info( "Restarting publisher, unable to shutdown old publisher with retry count: " + retry, ex );
                    }
                }
                if( !success )
                {
                    // The exception wraps the first send failure, not the failures from the
                    // retries.
                    throw new UmbFilePublishException( "Unable to publish the message after restarting the publisher", e );
                }
            }

        }
    }

    @Override
    public void shutdown( )
    {
        // Safe to call before init; nothing happens in that case.
        if( publisher != null )
        {
            publisher.shutdown( );
        }

    }


}
