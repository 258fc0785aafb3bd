/*
 * Builds a JMS ConnectionFactory from a transport configuration map in one of two ways: a JNDI
 * lookup, or reflective instantiation of a class named in the map. It then pushes each prefixed
 * map entry onto the factory as a JavaBean property. Both public creators validate their input and
 * check that the result implements ConnectionFactory. They then hand it to applyBeanProperties,
 * which uses convert to turn each string value into the setter's parameter type. Every failure
 * surfaces as an unchecked ConfigurationException whose message includes the caller's label: a
 * missing name, a lookup or instantiation error, a wrong type or a failing setter.
 */
package com.renvetro.rio.umb.client.internal.jms;

import com.renvetro.rio.umb.exception.ConfigurationException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the JMS Connection Factory of a transport configuration: looked up through JNDI, or
 * instantiated natively from the provider's class named under {@value #PROPERTY_FACTORY_NAME}.
 * Either way, each {@value #BEAN_PROPERTY_PREFIX}&lt;property&gt; entry is then set as a JavaBean
 * property of the factory, where the factory has one.
 */
public final class UmbConnectionFactory {

    private static final Logger logger = LoggerFactory.getLogger(UmbConnectionFactory.class);

    /**
     * Key whose value is the fully qualified class name that createNativeConnectionFactory
     * instantiates through its no-argument constructor.
     */
    public static final String PROPERTY_FACTORY_NAME = "rio.umb.transport.jms.connection.factory.name";
    /**
     * An entry starting with this prefix targets the property named by the rest of its key; a key
     * ending in connection.timeout, for example, targets a property named timeout.
     */
    public static final String BEAN_PROPERTY_PREFIX = "rio.umb.bean.transport.jms.connection.";

    private UmbConnectionFactory() {
    }

    public static ConnectionFactory createJNDIConnectionFactory(final Context namingContext, final String jndiName,
                                                                final Map<String, String> config, final String label) {
        // A null or empty name fails before any naming call is made.
        if (jndiName == null || jndiName.isEmpty()) {
            throw new ConfigurationException("The " + label + " JNDI Name is not configured.");
        }
        final Object found;
        try {
            found = namingContext.lookup(jndiName);
        } catch (NamingException e) {
            throw new ConfigurationException("Failed looking up the " + label + "= " + jndiName, e);
        }
        // The instanceof check also rejects a null lookup result, since null is an instance of no
        // type.
        if (!(found instanceof ConnectionFactory)) {
            throw new ConfigurationException("The " + label + ", '" + jndiName + "', is not a JMS Connection Factory= " + found);
        }
        return applyBeanProperties((ConnectionFactory) found, config, label);
    }

    public static ConnectionFactory createNativeConnectionFactory(final Map<String, String> config, final String label) {
        final String className = config.get(PROPERTY_FACTORY_NAME);
        if (className == null || className.isEmpty()) {
            throw new ConfigurationException("The " + label + " class name is not configured under " + PROPERTY_FACTORY_NAME);
        }
        final Object factory;
        try {
            // Needs an accessible no-argument constructor; any reflective failure, including an
            // unknown class, is wrapped with the class name.
            factory = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ConfigurationException("Failed creating the " + label + "= " + className, e);
        }
        if (!(factory instanceof ConnectionFactory)) {
            throw new ConfigurationException("The " + label + " class is not a JMS Connection Factory= " + className);
        }
        return applyBeanProperties((ConnectionFactory) factory, config, label);
    }

    private static ConnectionFactory applyBeanProperties(final ConnectionFactory factory, final Map<String, String> config,
                                                         final String label) {
        final BeanInfo beanInfo;
        try {
            // Introspects the concrete class, so setters declared by the provider's implementation
            // are found, not only those of the ConnectionFactory interface.
            beanInfo = Introspector.getBeanInfo(factory.getClass());
        } catch (Exception e) {
            throw new ConfigurationException("Failed inspecting the " + label + "= " + factory.getClass(), e);
        }
        for (Map.Entry<String, String> entry : config.entrySet()) {
            // Entries without the prefix, PROPERTY_FACTORY_NAME among them, are ignored here.
            if (!entry.getKey().startsWith(BEAN_PROPERTY_PREFIX)) {
                continue;
            }
            final String name = entry.getKey().substring(BEAN_PROPERTY_PREFIX.length());
            // The name match is case-sensitive, and a name matching no writable property is
            // skipped without error.
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                final Method setter = descriptor.getWriteMethod();
                if (setter != null && descriptor.getName().equals(name)) {
                    try {
                        // Conversion runs inside the try, so a value like "abc" for an int
                        // property throws NumberFormatException. That becomes a
                        // ConfigurationException and leaves the remaining entries unapplied.
                        setter.invoke(factory, convert(entry.getValue(), descriptor.getPropertyType()));
                        logger.debug("Set the {} property '{}'", label, name);
                    } catch (Exception e) {
                        throw new ConfigurationException("Failed setting the " + label + " property= " + name, e);
                    }
                }
            }
        }
        return factory;
    }

    /**
     * Only int, long and boolean and their wrappers are converted, after trimming; any other type
     * gets the raw string. Boolean.valueOf yields true only for "true" in any case, so "yes"
     * becomes false.
     */
    private static Object convert(final String value, final Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }
}
