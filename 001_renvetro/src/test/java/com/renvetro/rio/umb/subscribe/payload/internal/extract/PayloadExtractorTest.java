package com.renvetro.rio.umb.subscribe.payload.internal.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvetro.rio.registry.data.expansion.XPathConfiguration;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

class PayloadExtractorTest {

    static final String XML_CONFIG = "<configuration type='XML'>"
            + "<entity name='trade' default='true' path='/trade'>"
            + "<sourceField name='id'><expressions><value>/trade/id</value></expressions></sourceField></entity>"
            + "<entity name='book' path='/trade/book'>"
            + "<sourceField name='name'><expressions><value>/trade/book/name</value></expressions></sourceField></entity>"
            + "<entity name='party' cardinal='2' path='/trade/party'>"
            + "<sourceField name='name'><expressions><value>/trade/party[%d]/name</value></expressions></sourceField></entity>"
            + "<entity name='leg' cardinal='*' path='/trade/leg'>"
            + "<sourceField name='expression'><expressions><value>/trade/leg[@type='%s']/amount</value></expressions></sourceField></entity>"
            + "</configuration>";

    static final String XML = "<trade><id>T1</id><book><name>B1</name></book>"
            + "<party role='buyer'><name>Ann</name></party><party role='seller'><name>Bob</name></party>"
            + "<leg type='NEAR'><amount>100</amount></leg><leg type='FAR'><amount>250</amount></leg></trade>";

    /** Parties (453) with a nested sub-group (802), as fix.repeating.groups defines them. */
    static final String FIX = String.join("\u0001", "35=D", "55=IBM", "453=2",
            "448=P1", "447=D", "452=1", "802=1", "523=S1", "803=4",
            "448=P2", "447=D", "452=3", "802=2", "523=S2", "803=4", "523=S3", "803=5", "38=100") + "\u0001";

    @Test
    void xmlExtractorReadsStaticAndDynamicKeys() {
        final XMLPayloadExtractor extractor = new XMLPayloadExtractor(
                JAXB.unmarshal(new StringReader(XML_CONFIG), XPathConfiguration.class));
        final RIOMessage msg = extractor.createRIOMessage(XML);

        assertEquals("T1", extractor.getField(msg, "id"));
        assertEquals("B1", extractor.getField(msg, "book.name"));
        assertEquals("Bob", extractor.getField(msg, "party.2.name"));
        assertEquals("250", extractor.getField(msg, "leg.expression", "FAR"));
        assertEquals("seller", extractor.getField(msg, "party.2.@role"));

        final Map<String, Object> all = extractor.allFields(msg);
        assertEquals("Ann", all.get("party.1.name"));
        assertEquals("T1", all.get("id"));
    }

    @Test
    void fixExtractorReadsPlainAndSuperTags() {
        final XPathConfiguration config = JAXB.unmarshal(new StringReader("<configuration type='FIX' spec='fix.repeating.groups'>"
                + "<entity name='order' default='true'>"
                + "<sourceField name='symbol'><expressions><value>55</value></expressions></sourceField>"
                + "<sourceField name='executingFirm'><expressions><value>/453[452='3']/448</value></expressions></sourceField>"
                + "</entity></configuration>"), XPathConfiguration.class);
        final FIXPayloadExtractor extractor = new FIXPayloadExtractor(config, config.getSpec());
        final RIOMessage msg = extractor.createRIOMessage(FIX);

        assertEquals("IBM", extractor.getField(msg, "symbol"));
        assertEquals("P2", extractor.getField(msg, "executingFirm"));
        assertEquals("100", extractor.getField(msg, "38"));
        assertEquals("S3", extractor.getField(msg, "/453[452='3']/802[last()]/523"));
        assertEquals("P2", extractor.allFields(msg).get("executingFirm"));
    }
}
