/*
 * Round-trips a publisher registration through JSONConverter. It checks that the entries of the
 * data source list, declared as DataSource, come back as the same subclasses with their maps
 * intact.
 */
package com.renvetro.ocean.cache.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvetro.rio.registry.RegistryTestData;
import com.renvetro.rio.registry.data.expansion.DataSource;
import com.renvetro.rio.registry.data.expansion.Environment;
import com.renvetro.rio.registry.data.expansion.FlowPublisherRegistration;
import com.renvetro.rio.registry.data.expansion.PublisherDataSource;
import com.renvetro.rio.registry.data.expansion.SubscriberDataSource;
import com.renvetro.rio.registry.infra.Region;

import java.util.List;

import org.junit.jupiter.api.Test;

class JSONConverterTest {

    @Test
    void dataSourcesKeepTheirSubclassesThroughJson() {
        // The shared fixture puts a PublisherDataSource and then a SubscriberDataSource in the
        // UMB_DEV list, so index 0 and index 1 are checked against those two subclasses.
        final FlowPublisherRegistration original = RegistryTestData.publisherRegistration();

        final String json = JSONConverter.convertFromObjecttoJson(original);
        final FlowPublisherRegistration back = JSONConverter.convertFromJsonToObject(json, FlowPublisherRegistration.class);

        final List<DataSource> sources = back.getDataSourcesFor(Environment.UMB_DEV);
        final PublisherDataSource publisher = assertInstanceOf(PublisherDataSource.class, sources.get(0));
        assertEquals("pub.key", publisher.getClientKey());
        // Routes are keyed by Region, so this check also shows that an enum map key survives the
        // round trip. The EMEA route r1 and the bridge b1 both come from the fixture.
        assertEquals("r1", publisher.getRouteConfig(Region.EMEA).get("route"));
        assertEquals("b1", publisher.getBridgeConfig().get("bridge"));
        final SubscriberDataSource subscriber = assertInstanceOf(SubscriberDataSource.class, sources.get(1));
        assertEquals(SubscriberDataSource.SubscriptionType.CLIENT_KEY, subscriber.getSubscriptionType());
        assertEquals("y", subscriber.getConfigurationMap().get("pub.key").get("x"));
        // Application info is compared through toMap rather than through object equality.
        assertEquals(original.getApplicationInfo().toMap(), back.getApplicationInfo().toMap());
        assertEquals("flow1", back.getFlow().getFlowName());
    }
}
