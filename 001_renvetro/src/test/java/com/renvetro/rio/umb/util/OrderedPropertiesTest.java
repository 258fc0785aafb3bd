package com.renvetro.rio.umb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OrderedPropertiesTest {

    @Test
    void keysFollowTheFileOrder() throws Exception {
        final Properties props = new OrderedProperties();
        props.load(new StringReader("mapping.z.Zed=int\nmapping.a.Alpha=string\nmapping.m.Mid=date\n"));

        assertEquals(Arrays.asList("mapping.z.Zed", "mapping.a.Alpha", "mapping.m.Mid"), new ArrayList<>(props.keySet()));
        assertEquals(Arrays.asList("mapping.z.Zed", "mapping.a.Alpha", "mapping.m.Mid"), Collections.list(props.keys()));
        assertEquals(Arrays.asList("mapping.z.Zed", "mapping.a.Alpha", "mapping.m.Mid"), new ArrayList<>(props.stringPropertyNames()));
    }
}
