/*
 * Tests UmbConnectionFactory's two paths: building a connection factory from the class name in the
 * configuration, and looking one up by name in an ActiveMQ JNDI context. Both paths must apply the
 * entries under the rio.umb.bean.transport.jms.connection prefix as bean properties on the result.
 * The JNDI path must also refuse a null or unknown name with a ConfigurationException.
 */
package com.renvetro.rio.umb.client.internal.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvetro.rio.umb.exception.ConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class UmbConnectionFactoryTest {

    @Test
    void createsTheFactoryNativelyAndThroughJndiWithItsBeanProperties() throws Exception {
        final Map<String, String> config = new HashMap<>();
        config.put(UmbConnectionFactory.PROPERTY_FACTORY_NAME, ActiveMQConnectionFactory.class.getName());
        // With create=false the vm URL names an in-VM broker without starting one; only the stored
        // URL and timeout are checked, and no connection is made.
        config.put("rio.umb.bean.transport.jms.connection.brokerURL", "vm://native?create=false");
        config.put("rio.umb.bean.transport.jms.connection.sendTimeout", "1234");
        final ActiveMQConnectionFactory nativeFactory =
                (ActiveMQConnectionFactory) UmbConnectionFactory.createNativeConnectionFactory(config, "test");
        assertEquals("vm://native?create=false", nativeFactory.getBrokerURL());
        assertEquals(1234, nativeFactory.getSendTimeout());

        final Properties env = new Properties();
        env.put("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        // The JNDI context builds its own factory from this URL, but the sendTimeout of 1234 must
        // still come from config.
        env.put("java.naming.provider.url", "vm://jndi?create=false");
        final InitialContext context = new InitialContext(env);
        final ActiveMQConnectionFactory jndiFactory =
                (ActiveMQConnectionFactory) UmbConnectionFactory.createJNDIConnectionFactory(context, "ConnectionFactory", config, "test");
        assertEquals(1234, jndiFactory.getSendTimeout());

        // The context has no "NoSuchFactory" entry, so the second call fails on the lookup itself.
        assertThrows(ConfigurationException.class, () -> UmbConnectionFactory.createJNDIConnectionFactory(context, null, config, "test"));
        assertThrows(ConfigurationException.class, () -> UmbConnectionFactory.createJNDIConnectionFactory(context, "NoSuchFactory", config, "test"));
    }
}
