package com.renvetro.rio.umb.util.reflect.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class will either allow or restrict specified method names for the proxied class. The
 * instance model defines 2 types of Method Restrictions: 1) Allow the invocation of only specified
 * methods, which will restrict all other methods; and 2) Disallowed methods cannot be invoked.
 * <p>
 * The class will allow constructing an instance of an {@link InvocationHandler} to allow or disallow the
 * invocation of specific method names.
 */
public final class MethodRestrictingInvocationHandler
        implements InvocationHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(MethodRestrictingInvocationHandler.class);

    private final Object proxied;
    /**
     * True means only the listed names may run; false means the listed names are blocked and every
     * other method runs.
     */
    private final boolean isAllowing;
    private final Set<String> methods;

    /**
     * Creates an {@link InvocationHandler} which will restrict the invocation of all methods <u>EXCEPT</u>
     * for the specified set of method names.
     *
     * @param allowedMethodNames
     * The names of the methods that may be invoked. This may not be {@code null} or empty.
     */
    public MethodRestrictingInvocationHandler(Object proxied, String... allowedMethodNames) {
        this(proxied, true, allowedMethodNames);
    }

    /**
     * @param methodNames
     * The set of Method Names to either allow or restrict, controlled by the specified {@code isAllowing} flag.
     * @param isAllowing
     * A flag indicating whether to allow or disallow the specified method names.
     *
     * @throws IllegalArgumentException
     * If the specified {@code proxied} object is {@code null} or the specified Methods array is
     * {@code null} or empty.
     */
    public MethodRestrictingInvocationHandler(Object proxied, boolean isAllowing, String... methodNames) {
        if (proxied == null) {
            throw new IllegalArgumentException("The Proxied Object is null.");
        }

        if (methodNames == null || methodNames.length <= 0) {
            throw new IllegalArgumentException("The set of Method Names is null or empty.");
        }

        this.proxied = proxied;
        this.isAllowing = isAllowing;
        // Copying into a set collapses duplicate names and keeps later changes to the caller's
        // array from affecting the rules.
        this.methods = new HashSet<String>(Arrays.asList(methodNames));
    }

    public void addMethod(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The specified Method Name is invalid= " + name);
        }
        // Names added after the proxy is in use apply from the next invocation on.
        this.methods.add(name);
    }

    public void addMethods(String... names) {
        if (names == null || names.length <= 0) {
            throw new IllegalArgumentException("The specified Method Names array is invalid= "
                                            + (names == null ? null : Arrays.asList(names)));
        }

        this.methods.addAll(Arrays.asList(names));
    }

    public boolean isAllowing() {
        return this.isAllowing;
    }

    public Set<String> getMethods() {
        // Read-only view: callers cannot change the rules through it, but later adds still show
        // through.
        return Collections.unmodifiableSet(this.methods);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        if (logger.isTraceEnabled()) {
            logger.trace("invoke(): Proxied  = {}", this.proxied);
            logger.trace("invoke(): Method   = {}", method);
            logger.trace("invoke(): Arguments= {}", args != null ? Arrays.asList(args) : "none");
        }

        // A call passes when set membership matches the mode. Matching is by name only, so all
        // overloads of a name share one rule. When allowing {"get"}, get runs and put throws; when
        // disallowing {"get"}, the reverse.
        if ((this.isAllowing && this.methods.contains(method.getName()))
                || (!isAllowing && !this.methods.contains(method.getName()))) {
            // args is null for no-argument methods, which Method.invoke accepts. An exception the
            // method throws is rethrown as it was thrown.
            try {
                return method.invoke(this.proxied, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new UnsupportedOperationException("The method '" + method.getName() + "' is restricted.");
    }
}
