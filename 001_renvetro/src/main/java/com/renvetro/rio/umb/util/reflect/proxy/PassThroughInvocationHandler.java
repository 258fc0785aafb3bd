package com.renvetro.rio.umb.util.reflect.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a simple class that represents an {@link InvocationHandler} that simply passes through invoked
 * methods from the {@code Proxy} to the proxied object. This class will pass all method invocations, and it is up to
 * the Caller to restrict specific method invocations.
 * <p>
 * The class will allow constructing an instance of an {@link InvocationHandler}.
 */
public class PassThroughInvocationHandler
        implements InvocationHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(PassThroughInvocationHandler.class);

    /**
     * Receives every call made on the proxy, including equals, hashCode and toString.
     */
    private final Object proxied;

    /**
     * @param toProxy
     * The Object to proxy. This may not be {@code null}.
     *
     * @throws IllegalArgumentException
     * If the specified {@code toProxy} object is {@code null}.
     */
    public PassThroughInvocationHandler(Object toProxy) {
        if (toProxy == null) {
            throw new IllegalArgumentException("The Object to proxy is null.");
        }

        this.proxied = toProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        if (logger.isDebugEnabled()) {
            logger.debug("invoke(): Passing Through invocation: ");
            logger.debug("invoke(): Object   = {}", proxy);
            logger.debug("invoke(): Method   = {}", method.getName());
            logger.debug("invoke(): Arguments= {}", args != null ? Arrays.asList(args) : null);
        }

        // An exception thrown by the target leaves this handler wrapped in
        // InvocationTargetException, not as the target threw it. A null args array marks a
        // no-argument method.
        return method.invoke(this.proxied, args);
    }
}
