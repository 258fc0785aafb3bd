/*
 * Acts as the handler for a RegistryService proxy that builds the real web service port only on
 * the first call, from the URL and service name given at construction, and then forwards every
 * call to that port. The port is created once and kept for later calls.
 */
package com.renvetro.rio.registry.internal.ws;

import com.renvetro.rio.registry.RegistryService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LazyInitRegistryServiceInvocationHandler implements InvocationHandler {
    private static final Logger logger = LoggerFactory.getLogger(LazyInitRegistryServiceInvocationHandler.class);

    private final URL     serviceUrl;
    private final QName   serviceQName;
    private RegistryService service;

    LazyInitRegistryServiceInvocationHandler(final URL url, final QName qname) {
        this.serviceUrl   = url;
        this.serviceQName = qname;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // Every call goes to the real port; an exception it throws is rethrown as it was thrown.
        try {
            // A failure inside getService itself is not an InvocationTargetException, so it
            // propagates directly without unwrapping.
            return method.invoke(getService(), args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Synchronized so concurrent first calls create a single port; if creation throws, service
     * stays null and the next call tries again.
     */
    private synchronized RegistryService getService() {
        if (service == null) {
            final Service webservice = Service.create(this.serviceUrl, this.serviceQName);
            logger.debug("getService(): Web Service= {}", webservice);

            this.service = webservice.getPort(RegistryService.class);
            logger.debug("getService(): Registry Service= {}", service);
        }

        return service;
    }
}
