/*
 * Tests the FIX repeating group parsers and the super tag lookups on the messages they produce.
 * tagValues turns "tag=value" strings into TagValue pairs. parseNested loads group definitions
 * from the fix.repeating.groups classpath resource and parses GROUPS alongside plain tag 55. The
 * assertions pin how rows are keyed: later rows get an index suffix and nested rows a path of
 * count tags and row indices. Super tags like /453[452='3']/448 select rows by index, last() or a
 * member's value.
 */
package com.renvetro.ocean.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvetro.ocean.fix.parser.rg.MultiRepetitionGroupParser;
import com.renvetro.ocean.fix.parser.rg.embedded.EmbeddedRepetitionGroupParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FixParserTest {

    /** Parties (453): the first row has one sub-ID (802), the second two. */
    private static final String[] GROUPS = {"453=2",
            "448=P1", "447=D", "452=1", "802=1", "523=S1", "803=4",
            "448=P2", "447=D", "452=3", "802=2", "523=S2", "803=4", "523=S3", "803=5"};

    @SuppressWarnings("unchecked")
    private static TagValue<String, String>[] tagValues(final String... pairs) {
        final TagValue<String, String>[] values = new TagValue[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            // Splits on every '=', and the anonymous TagValue keeps the resulting array, reading
            // its first two parts.
            final String[] tv = pairs[i].split("=");
            values[i] = new TagValue<String, String>() {
                public String tag() {
                    return tv[0];
                }

                public String value() {
                    return tv[1];
                }
            };
        }
        return values;
    }

    private static CitiFixMessage2 parseNested() {
        final EmbeddedRepetitionGroupParser parser = new EmbeddedRepetitionGroupParser(true);
        final Map<String, RepeatingGroupDef> defs = new RepeatingGroupDefnLoader()
                .loadRepeatingGroupDef(FixParserTest.class.getResourceAsStream("/fix.repeating.groups"));
        for (RepeatingGroupDef def : defs.values()) {
            parser.addRepetitionGroup(def.getRepetitionGroup(), def.getCountTag(), def.getRowStartTag(),
                    new HashSet<>(Arrays.asList(def.getMemberTags())), def.getParentGroup());
        }
        final CitiFixMessage msg = new CitiFixMessage();
        msg.put("55", "IBM");
        return (CitiFixMessage2) parser.parse(msg, tagValues(GROUPS));
    }

    @Test
    void multiParserKeepsFirstRowAndNumbersEachRow() {
        final MultiRepetitionGroupParser parser = new MultiRepetitionGroupParser();
        parser.addRepetitionGroup("Parties", "453", "448", new HashSet<>(Arrays.asList("448", "447", "452")), null);
        final MapLite<String, String> msg = parser.parse(new CitiFixMessage(),
                tagValues("453=2", "448=P1", "452=1", "448=P2", "452=3"));
        // The first row keeps plain tag keys and the second row gets suffix _1, so 448 is P1 and
        // 448_1 is P2.
        assertEquals("2", msg.get("453"));
        assertEquals("P1", msg.get("448"));
        assertEquals("P2", msg.get("448_1"));
        assertEquals("3", msg.get("452_1"));

        // An empty group ends at its count tag, so the next group's count tag starts that group.
        parser.addRepetitionGroup("Allocs", "78", "79", new HashSet<>(Arrays.asList("79", "80")), null);
        // 453=0 gives Parties no rows, so 79 here belongs to Allocs and keeps its plain key.
        assertEquals("A1", parser.parse(new CitiFixMessage(), tagValues("453=0", "78=1", "79=A1", "80=5")).get("79"));
    }

    @Test
    void embeddedParserKeysNestedRowsByTheirPath() {
        final CitiFixMessage2 msg = parseNested();
        assertEquals("IBM", msg.get("55"));
        assertEquals("P1", msg.get("448"));
        assertEquals("P2", msg.get("448_1"));
        // The second party has two sub-IDs, S2 then S3. S3 is row 1 of 802 under row 1 of 453,
        // hence its key.
        assertEquals("S3", msg.get("523_RG(453)[1]_RG(802)[1]"));
        assertEquals("2", msg.get("802_RG(453)[1]"));
    }

    @Test
    void embeddedParserKeepsEmptyGroupsAndEveryChildOfALaterParent() {
        final EmbeddedRepetitionGroupParser parser = new EmbeddedRepetitionGroupParser(true);
        parser.addRepetitionGroup("PtysSubGrp", "802", "523", new HashSet<>(Arrays.asList("523", "803")), "Parties");
        parser.addRepetitionGroup("PtysAltGrp", "1516", "1517", new HashSet<>(Arrays.asList("1517")), "Parties");
        parser.addRepetitionGroup("Parties", "453", "448", new HashSet<>(Arrays.asList("448", "452", "802", "1516")), null);
        final CitiFixMessage2 msg = (CitiFixMessage2) parser.parse(new CitiFixMessage(),
                tagValues("453=2", "448=P1", "802=0", "452=7", "448=P2", "802=1", "523=S1", "1516=1", "1517=A1"));
        assertEquals("7", msg.get("452"));
        // P1 declares 802=0, so the 523 after P2's 802=1 becomes row 0 of 802 under row 1 of 453.
        assertEquals("S1", msg.get("523_RG(453)[1]_RG(802)[0]"));
        assertEquals("A1", msg.get("1517_RG(453)[1]_RG(1516)[0]"));
    }

    @Test
    void superTagsSelectRowsByIndexLastAndValue() {
        final CitiFixMessage2 msg = parseNested();
        // Super tag row indexes start at 0, and last() picks the final row, here P2.
        assertEquals("P1", msg.get("/453[0]/448"));
        assertEquals("P2", msg.get("/453[last()]/448"));
        assertEquals("P2", msg.get("/453[452='3']/448"));
        // A predicate first selects the parent row by a member value, here role 1 picks P1, then
        // descends to P1's only sub-ID.
        assertEquals("S1", msg.get("/453[452='1']/802[0]/523"));
        assertEquals("S3", msg.get("/453[452='3']/802[1]/523"));
    }

    @Test
    void aPredicateMatchingOnlyAnEarlierRowDoesNotSelectLaterRows() {
        final CitiFixMessage2 msg = parseNested();
        // The party with role 1 has a single sub-ID, so there is no second one to find.
        assertNull(msg.get("/453[452='1']/802[1]/523"));
        assertNull(com.renvetro.ocean.fix.parser.rg.embedded.HierarchicalMatchingEngine
                .evaluate(msg, new SuperTag("/453[452='1']/802[1]/523")));
        // HierarchicalMatchingEngine.evaluate returns the internal key of the match, not its
        // value, and null when no row matches.
        assertEquals("523_RG(453)[1]_RG(802)[1]", com.renvetro.ocean.fix.parser.rg.embedded.HierarchicalMatchingEngine
                .evaluate(msg, new SuperTag("/453[452='3']/802[1]/523")));
    }

    @Test
    void buildIndicesListsEveryNestedRow() {
        // Three entries, one per nested row in GROUPS, listed from the last parent and child rows
        // back to the first.
        assertEquals(Arrays.asList("RG(453)[1]_RG(802)[1]", "RG(453)[1]_RG(802)[0]", "RG(453)[0]_RG(802)[0]"),
                new HierarchicalMatchingEngine("453:802").buildIndices(parseNested()));
    }
}
