/*
 * Declares a SOAP web service contract in RPC style, where each operation names its parameters
 * through @WebParam and keys the call by an Environment plus a client key string. Every operation
 * declares RegistryServiceException, which is mapped to a SOAP fault.
 */
package com.renvetro.rio.registry;

import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.infra.Environment;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Web service through which a client, identified by its client key within an
 * Environment, starts, fetches its Configuration, heartbeats, reports
 * statistics, stops, and obtains its subscriber map XPath Configuration.
 */
@WebService(name = "RegistryService", targetNamespace = "http://registry.rio.renvetro.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface RegistryService {

    /**
     * Only start takes clientDetails, a free-form string sent alongside the key, and it returns
     * the same Configuration type as getConfiguration.
     */
    Configuration start(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey,
            @WebParam(name = "clientDetails") final String clientDetails
    ) throws RegistryServiceException;

    Configuration getConfiguration(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey
    ) throws RegistryServiceException;

    /**
     * Returns nothing, so a failed heartbeat is signalled to the client by throwing
     * RegistryServiceException.
     */
    void heartbeat(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey
    ) throws RegistryServiceException;

    /**
     * Statistics travel as one string, and nothing in this contract fixes their format.
     */
    void report(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey,
            @WebParam(name = "statistics") final String statistics
    ) throws RegistryServiceException;

    void stop(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey
    ) throws RegistryServiceException;
    
    
    /**
     * Unlike getConfiguration, this returns an XPathConfiguration rather than a Configuration.
     */
    XPathConfiguration getSubscriberMapExtracter(
            @WebParam(name = "environment") final Environment environment,
            @WebParam(name = "clientKey") final String clientKey
    ) throws RegistryServiceException;

    
    
}
