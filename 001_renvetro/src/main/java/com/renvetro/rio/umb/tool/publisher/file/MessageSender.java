package com.renvetro.rio.umb.tool.publisher.file;

import com.renvetro.rio.umb.publish.UmbPublishException;

import java.util.Properties;

/**
 * This interface is to accomplish the sending of the message to the publication endpoint.
 */
public interface MessageSender {

    /**
     * Initializes the internal states that needs time/resource consuming operation.
     * @throws UmbPublishException error in initializing
     */
    void init() throws UmbPublishException;

    /**
     * Sends the message to the publication endpoint.
     * @param message the message to be sent
     * @throws UmbPublishException error in publish
     */
    void publish(String message) throws UmbPublishException;

    /** 
     * Shuts down the message sender.
     */
    void shutdown();

    /**
     * Getter for client key.
     * @return clientKey
     */
    String getClientKey();

    /**
     * Setter for client key.
     * @param clientKey the key to set
     */
    void setClientKey(String clientKey);
    
    /**
     * Getter for environment.
     * @return environment
     */
    String getEnvironment();
    
    /**
     * Setter for environment.
     * @param environment the environment to set
     */
    void setEnvironment(String environment);
    
    /**
     * Getter for region.
     * @return region
     */
    String getRegion();
    
    /**
     * Setter for region.
     * @param region the region to set
     */
    void setRegion(String region);
    
    Properties getProperties() ;
    /**
     * The file publisher passes the complete beans config here, after bean properties are set and
     * before init. Publishing happens only after init, and shutdown runs in a finally block even
     * when publishing fails.
     */
    void setProperties(Properties props) ;

}
