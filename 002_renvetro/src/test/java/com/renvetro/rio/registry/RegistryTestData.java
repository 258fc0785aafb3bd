/*
 * Builds the fixture objects for the registry tests: application info and client info through
 * their builders, one publisher and one subscriber data source for UMB_DEV, and a registration
 * that ties them to a flow. Each call creates new objects. clientInfoBuilder returns the builder
 * before build, so a test can change fields first.
 */
package com.renvetro.rio.registry;

import com.renvetro.rio.registry.data.ApplicationInfo;
import com.renvetro.rio.registry.data.ClientInfo;
import com.renvetro.rio.registry.data.expansion.DataSource;
import com.renvetro.rio.registry.data.expansion.Environment;
import com.renvetro.rio.registry.data.expansion.Flow;
import com.renvetro.rio.registry.data.expansion.FlowPublisherRegistration;
import com.renvetro.rio.registry.data.expansion.PublisherDataSource;
import com.renvetro.rio.registry.data.expansion.SubscriberDataSource;
import com.renvetro.rio.registry.infra.Region;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Registration objects shared by the registry tests. */
public final class RegistryTestData {

    /**
     * The private constructor keeps the class from being instantiated; callers use only the static
     * methods.
     */
    private RegistryTestData() {
    }

    public static ApplicationInfo applicationInfo() {
        return new ApplicationInfo.Builder("Trades", "CSI-1").applicationOwnerName("Ann").applicationOwnerSOEId("an1")
                .applicationOwnerTelephoneNumber("555").applicationOwnerEmailAddress("ann@localhost")
                .applicationLocation("London").applicationDevelopmentDL("dev@localhost")
                .applicationSupportDL("support@localhost").build();
    }

    public static ClientInfo.Builder clientInfoBuilder() {
        return new ClientInfo.Builder().clientType("PUBLISHER").primaryRegion("NAM").assetClass("FX").flowType("TRADE")
                .clientOwnerName("Bob").clientOwnerSOEId("bo1").clientOwnerTelephoneNumber("556")
                .clientOwnerEmailAddress("bob@localhost").clientTransportType("JMS").clientPayload("XML")
                .clientPayloadType("TEXT").clientClassName("StringJmsUmbPublisher");
    }

    public static PublisherDataSource publisherDataSource() {
        // Routes are keyed by Region and hold a single EMEA entry. The two maps passed just before
        // them are a general map and the bridge map, and the JSON test reads bridge b1 back from
        // the second.
        final Map<Region, Map<String, String>> routes = new HashMap<>();
        routes.put(Region.EMEA, Collections.singletonMap("route", "r1"));
        return new PublisherDataSource("pub.key", DataSource.DataSourceType.PUBLISHER, DataSource.DataSourceWorkFlow.ENABLED,
                Environment.UMB_DEV, "host1", "user1", "2026-01-01", "100", Collections.singletonMap("a", "1"),
                Collections.singletonMap("bridge", "b1"), routes, null);
    }

    public static SubscriberDataSource subscriberDataSource() {
        // Its configuration map is keyed by pub.key, the publisher data source's client key, and
        // the JSON test reads x mapped to y back from it.
        return new SubscriberDataSource("sub.key", DataSource.DataSourceType.SUBSCRIBER, DataSource.DataSourceWorkFlow.DISABLED,
                Environment.UMB_DEV, "host2", "user2", "2026-02-01", "10",
                Collections.singletonMap("pub.key", Collections.singletonMap("x", "y")),
                SubscriberDataSource.SubscriptionType.CLIENT_KEY, null, true);
    }

    public static FlowPublisherRegistration publisherRegistration() {
        // Both data sources go into the dev list in this order. The JSON test relies on that order
        // when it takes index 0 as the publisher and index 1 as the subscriber.
        return new FlowPublisherRegistration.Builder("group.key").formatVersion(2).clusterId("c1")
                .applicationInfo(applicationInfo()).clientInfo(clientInfoBuilder().build())
                .flow(new Flow("flow1", Arrays.asList("rules1"), Collections.singletonMap("f", "v")))
                .addDevPublisherDataSourceList(Arrays.asList(publisherDataSource(), subscriberDataSource()))
                .lastUser("bob").build();
    }
}
