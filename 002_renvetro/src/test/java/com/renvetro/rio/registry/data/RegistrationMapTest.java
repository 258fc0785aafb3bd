/*
 * Round-trip tests for the registry data classes: each builds an object, turns it into a map with
 * toMap, rebuilds it through the Builder that takes a map, and compares maps or single getters.
 * Most fixtures come from RegistryTestData, so expected values such as "c1", "r1" or
 * "bob@localhost" must match what that class builds. Further tests cover a JAXB marshaller pool,
 * the date text of a usage record and the messages builders throw when a required field is missing
 * or empty.
 */
package com.renvetro.rio.registry.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.RegistryTestData;
import com.renvetro.rio.registry.data.expansion.DataSource;
import com.renvetro.rio.registry.data.expansion.Environment;
import com.renvetro.rio.registry.data.expansion.FlowPublisherRegistration;
import com.renvetro.rio.registry.data.expansion.FlowSubscriberRegistration;
import com.renvetro.rio.registry.data.expansion.OdacDataSource;
import com.renvetro.rio.registry.data.expansion.PublisherDataSource;
import com.renvetro.rio.registry.data.expansion.SubscriberDataSource;
import com.renvetro.rio.registry.data.expansion.YumeDataSource;
import com.renvetro.rio.registry.infra.Region;
import com.renvetro.rio.registry.internal.util.jaxb.MarshallerPool;
import com.renvetro.rio.registry.ui.UmbStaticsUsage;

import java.io.StringReader;
import java.text.SimpleDateFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.jupiter.api.Test;

class RegistrationMapTest {

    @Test
    void applicationAndClientInfoGoToAMapAndBack() {
        final ApplicationInfo app = RegistryTestData.applicationInfo();
        // Comparing the two maps rather than the objects keeps the check independent of
        // ApplicationInfo.equals; any field that toMap leaves out, or that the map Builder
        // ignores, makes the maps differ.
        assertEquals(app.toMap(), new ApplicationInfo.Builder(app.toMap()).build().toMap());

        // The owner list and client configuration are set here so that nested objects, not only
        // flat fields, take part in the round trip.
        final ClientInfo client = RegistryTestData.clientInfoBuilder()
                .additionalOwnerList(new AdditonalOwnerList(Arrays.asList(new AdditionalOwner("s1", "Sue", "557", "sue@localhost"))))
                .clientConfiguration(new ClientConfiguration(null, "30", "60")).build();
        final ClientInfo back = new ClientInfo.Builder(client.toMap()).build();
        assertEquals(client.toMap(), back.toMap());
        // These getter checks go beyond the map comparison: they show the nested values come back
        // as typed objects, with the value passed second to ClientConfiguration returned as the
        // heartbeat interval.
        assertEquals("Sue", back.getAdditionalOwnerList().getAdditionalOwnerList().get(0).getAdditionalOwnerName());
        assertEquals("30", back.getClientConfiguration().getHeartbeatInterval());
    }

    @Test
    void flowRegistrationsGoToAMapAndBack() {
        final FlowPublisherRegistration publisher = RegistryTestData.publisherRegistration();
        final FlowPublisherRegistration publisherBack = new FlowPublisherRegistration.Builder(publisher.toMap()).build();
        assertEquals(publisher.getApplicationInfo().toMap(), publisherBack.getApplicationInfo().toMap());
        assertEquals(publisher.getFlow().toMap(), publisherBack.getFlow().toMap());
        assertEquals("c1", publisherBack.getClusterId());
        // The test publisher is expected to hold two UMB_DEV sources; the publisher source is
        // picked by type so the assertion does not depend on the list's order.
        final List<DataSource> sources = publisherBack.getDataSourcesFor(Environment.UMB_DEV);
        assertEquals(2, sources.size());
        final PublisherDataSource pds = (PublisherDataSource) sources.stream()
                .filter(s -> s instanceof PublisherDataSource).findFirst().get();
        // Route settings are looked up per region, here EMEA, and must survive the nested map.
        assertEquals("r1", pds.getRouteConfig(Region.EMEA).get("route"));

        // Built by hand with one dev subscriber data source, because a subscriber registration
        // without data sources is refused (see the last test); the group key is set here so it can
        // be checked after the trip.
        final FlowSubscriberRegistration subscriber = new FlowSubscriberRegistration.Builder("sub.group")
                .applicationInfo(RegistryTestData.applicationInfo()).clientInfo(RegistryTestData.clientInfoBuilder().build())
                .formatVersion(1).addDevSubscriberDataSourceList(Arrays.asList(RegistryTestData.subscriberDataSource())).build();
        final Map<String, Object> map = subscriber.toMap();
        final FlowSubscriberRegistration subscriberBack = new FlowSubscriberRegistration.Builder(map).build();
        assertEquals("sub.group", subscriberBack.getGroupKey());
        assertEquals("bob@localhost", subscriberBack.getClientInfo().getClientOwnerEmailAddress());
        // assertInstanceOf both checks and casts, so the first UMB_DEV source must come back as
        // the subscriber subtype.
        final SubscriberDataSource sds = assertInstanceOf(SubscriberDataSource.class,
                subscriberBack.getDataSourcesFor(Environment.UMB_DEV).get(0));
        // The configuration map is two levels deep, first "pub.key" and then "x", and the inner
        // value must survive both levels.
        assertEquals("y", sds.getConfigurationMap().get("pub.key").get("x"));
    }

    @Test
    void sourcesOwnerListsAndSubscriptionsKeepWhatTheyHeld() {
        // One extended field is given to both sources to show that key-value pairs outside the
        // named fields are carried through the map.
        final Map<String, String> extended = Collections.singletonMap("team", "t1");
        final OdacDataSource odac = new OdacDataSource("odac.key", DataSource.DataSourceType.SUBSCRIBER,
                DataSource.DataSourceWorkFlow.ENABLED, Environment.UMB_DEV, "host3", "user3", "2026-03-01", "5",
                Collections.singletonMap("pub.key", Collections.singletonMap("x", "y")),
                SubscriberDataSource.SubscriptionType.CLIENT_KEY, null, "*.csv", extended);
        assertEquals(extended, new OdacDataSource.Builder(odac.toMap()).build().getExtendedFields());
        final YumeDataSource yume = new YumeDataSource("yume.key", DataSource.DataSourceType.SUBSCRIBER,
                DataSource.DataSourceWorkFlow.ENABLED, Environment.UMB_DEV, "host4", "user4", "2026-04-01", "6",
                Collections.singletonMap("a", "1"), SubscriberDataSource.SubscriptionType.FLOW, "/in",
                new HashSet<>(Arrays.asList("*.xml")), extended);
        // The cast throws ClassCastException if the map builder rebuilds a different DataSource
        // subtype.
        final YumeDataSource yumeBack = (YumeDataSource) new YumeDataSource.Builder(yume.toMap()).build();
        // FLOW here against CLIENT_KEY in the Odac source, so the two sources exercise different
        // subscription types.
        assertEquals(SubscriberDataSource.SubscriptionType.FLOW, yumeBack.getSubscriptionType());
        assertEquals(extended, yumeBack.getExtendedFields());

        // An owner list with no owners must come back as an empty list, not null.
        assertEquals(Collections.emptyList(),
                new AdditonalOwnerList.Builder(new AdditonalOwnerList().toMap()).build().getAdditionalOwnerList());
        // JAXB reads a subscription element that holds only a publisher; the absent configuration
        // must read as an empty map, not null.
        assertEquals(Collections.emptyMap(), JAXB.unmarshal(new StringReader(
                "<subscription><publisher>p</publisher></subscription>"), SubscriptionConfiguration.class).getConfiguration());
    }

    @Test
    void poolsReuseAReturnedMarshallerAndUsageShowsTheFullTime() throws Exception {
        final MarshallerPool pool = new MarshallerPool(JAXBContext.newInstance(Configuration.class));
        final Marshaller first = pool.checkOut();
        pool.checkIn(first);
        // After checkIn(first) the pool holds first; this checkOut takes it and checkIn puts it
        // back, so the checkOut below must still return the very same instance.
        pool.checkIn(pool.checkOut());
        assertSame(first, pool.checkOut());

        // Parsed in the JVM default time zone with the pattern the usage record is expected to
        // print, so the seconds and the space between date and time must come back unchanged.
        final long time = new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse("20261217 15:42:07").getTime();
        assertEquals("20261217 15:42:07", new UmbStaticsUsage("k", "1", time, "DEV").getLastConnectedDate());
    }

    @Test
    void buildersRefuseAMissingRequiredField() {
        // An empty email counts as missing: the message still says null.
        assertEquals("clientOwnerEmailAddress is null", assertThrows(RegistryServiceException.class,
                () -> RegistryTestData.clientInfoBuilder().clientOwnerEmailAddress("").build()).getMessage());
        final Map<String, Object> appMap = RegistryTestData.applicationInfo().toMap();
        // Removing a key requires toMap to return a map that can be changed; otherwise remove
        // throws before the builder runs.
        appMap.remove(ApplicationInfo.KEY_APPLICATION_LOCATION);
        assertEquals("applicationLocation is null",
                assertThrows(RegistryServiceException.class, () -> new ApplicationInfo.Builder(appMap).build()).getMessage());
        // Everything but the flow is set, including a dev publisher data source, so only the
        // missing flow can cause the refusal.
        assertEquals("Flow is null", assertThrows(RegistryServiceException.class,
                () -> new FlowPublisherRegistration.Builder("g").applicationInfo(RegistryTestData.applicationInfo())
                        .clientInfo(RegistryTestData.clientInfoBuilder().build())
                        .addDevPublisherDataSourceList(Collections.singletonList(RegistryTestData.publisherDataSource()))
                        .build()).getMessage());
        // No data source list is added at all; the expected message names both cases, null or
        // empty.
        assertEquals("DataSources is null or empty", assertThrows(RegistryServiceException.class,
                () -> new FlowSubscriberRegistration.Builder("g").applicationInfo(RegistryTestData.applicationInfo())
                        .clientInfo(RegistryTestData.clientInfoBuilder().build()).build()).getMessage());
    }
}
