/*
 * Flattens FIX repeating groups into a message map, including groups nested inside rows of other
 * groups. Groups are registered by count tag with an optional parent group name, and
 * addRepetitionGroup links parents and children in either registration order, setting each child's
 * nesting level. parse walks the pairs group by group from the top. Each RepeatingGroup reads its
 * count, and its getEndOfRow stores every row pair under a path key such as 448_RG(453)[0],
 * descending into an embedded group's parse when a row holds that group's count tag. Top-level
 * groups also store bare and row-numbered keys, and with supportSuperTag set the result is wrapped
 * in CitiFixMessage2.
 */
package com.renvetro.ocean.fix.parser.rg.embedded;

import com.renvetro.ocean.fix.CitiFixMessage;
import com.renvetro.ocean.fix.CitiFixMessage2;
import com.renvetro.ocean.fix.MapLite;
import com.renvetro.ocean.fix.TagValue;
import com.renvetro.ocean.fix.parser.rg.IRepeatingGroupParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmbeddedRepetitionGroupParser implements IRepeatingGroupParser {
    // countTagName -> RepeatingGroup object;
    protected final Map<String, RepeatingGroup> repeatingGroups = new HashMap<String, RepeatingGroup>();

    private final boolean supportSuperTag;

    public EmbeddedRepetitionGroupParser(boolean supportSuperTag) {
	this.supportSuperTag = supportSuperTag;
    }

    @Override
    public MapLite<String, String> parse(MapLite<String, String> message,
	    TagValue<String, String>[] tagValues) {
	RepeatingGroup rg = null;
	int start = 0;
	while (start < tagValues.length) {
	    TagValue<String, String> nvp = tagValues[start];
	    String countTagName = nvp.tag();
	    rg = repeatingGroups.get(countTagName);
	    if (rg == null) {
		throw new IllegalArgumentException(
			"No repeating group defined for " + countTagName);
	    }
	    // Top-level groups get a null path prefix. The returned index is the last pair of the
	    // group's final row.
	    int end = rg.parse(tagValues, start, message, null);
	    start = end + 1;
	}
	if(supportSuperTag){
	    // The cast requires the map passed in to be a CitiFixMessage, otherwise it throws
	    // ClassCastException.
	    return new CitiFixMessage2((CitiFixMessage)message);
	}else{
	    return message;
	}
    }

    /*
     * Registers the group and links it to its parent group and to the already
     * registered child groups, if any.
     */
    @Override
    public void addRepetitionGroup(String repetitionGroupName,
	    String countTag, String rowStartTag, Set<String> memberTagNames,
	    String parent) {
	RepeatingGroup rg = new RepeatingGroup(repetitionGroupName, countTag,
		rowStartTag, memberTagNames, parent);
	repeatingGroups.put(countTag, rg);
	// Only the first registered group bearing the parent's name takes the child. If the parent is
	// not registered yet, the loop below links the child when the parent is added.
	if (rg.parent != null) {
	    for (RepeatingGroup prg : repeatingGroups.values()) {
		if (prg.repetitionGroupName.equals(rg.parent)) {
		    prg.addEmbeddedRepetitionGroup(rg);
		    break;
		}
	    }
	}
	// check for children
	for (RepeatingGroup crg : repeatingGroups.values()) {
	    if (crg.parent != null && crg.parent.equals(rg.repetitionGroupName)) {
		rg.addEmbeddedRepetitionGroup(crg);
	    }
	}
    }
    
    @Override
    public Set<String> getRepetitionGroupTags() {
	final Set<String> rgtags = new HashSet<String>();
	for (String rgname : repeatingGroups.keySet()) {
	    RepeatingGroup rg = repeatingGroups.get(rgname);
	    rgtags.add(rg.countTagName);
	    rgtags.addAll(rg.memberTagNames);
	}
	return rgtags;
    }

    static class RepeatingGroup {
	private static final Log logger = LogFactory
		.getLog(RepeatingGroup.class);

	// uniquely identifies the group
	String repetitionGroupName;
	// required to start RG.
	String countTagName;
	// see FIX Spec.
	String rowBeginningTagName;
	Set<String> memberTagNames;

	// all embedded RGs. key = countTagName
	Map<String, RepeatingGroup> embeddedRGs;
	// Level = 0, top level; and level = 1 ...
	int level;

	// parent RG Name
	String parent;

	public RepeatingGroup(String repetitionGroupName, String countTagName,
		String rowBeginningTag, Set<String> memberTagNames, String parent) {
	    super();
	    this.repetitionGroupName = repetitionGroupName;
	    this.countTagName = countTagName;
	    this.rowBeginningTagName = rowBeginningTag;
	    this.memberTagNames = new HashSet<String>(memberTagNames);

	    this.embeddedRGs = new HashMap<String, RepeatingGroup>();
	    // default level is 0 (root)
	    this.level = 0;

	    this.parent = parent;
	}

	/**
	 * Embedded groups are keyed by count tag so a row scan can look them up by the tag it meets.
	 * The child's level is set from this group's level at the moment of linking.
	 */
	public void addEmbeddedRepetitionGroup(RepeatingGroup rg) {
	    embeddedRGs.put(rg.countTagName, rg);
	    rg.level = level + 1;
	}

	public boolean isMember(String tag) {
	    return memberTagNames.contains(tag);
	}

	/**
	 * Returns true when the tag belongs to any directly embedded group; deeper levels are not
	 * searched.
	 */
	public boolean isLevel2Member(String tag) {
	    for (RepeatingGroup rg : embeddedRGs.values()) {
		if (rg.isMember(tag)) {
		    return true;
		}
	    }
	    return false;
	}

	// return the end of the row
	public int parse(TagValue<String, String>[] tagValues, int start,
		MapLite<String, String> message, String parent) {

	    // 1. count tag
	    TagValue<String, String> nvp = tagValues[start];
	    // The pair at start must be this group's own count tag.
	    if (!this.countTagName.equals(nvp.tag())) {
		throw new RuntimeException("....");
	    }
	    // Only top-level groups store the count under the bare tag and under RG(countTag). A
	    // nested group's count is stored by the enclosing row under its path key.
	    if (level == 0) {
		message.put(nvp.tag(), nvp.value());
		message.put("RG(" + countTagName + ")", nvp.value());
	    }

	    int cursor = start + 1;
	    // always point to the end of a row; a count of 0 ends the group at its count tag
	    int end = start;
	    int count = Integer.parseInt(nvp.value());
	    for (int i = 0; i < count; i++) {
		// Rows that would start past the end of the pairs are skipped without error, leaving end
		// at the last row parsed.
		if (cursor < tagValues.length) {
		    // At the top level the row path looks like RG(453)[1]. Nested under row RG(453)[0], it
		    // becomes RG(453)[0]_RG(802)[1].
		    end = getEndOfRow(tagValues, cursor, i, message, (parent == null ? "RG("
			    + countTagName + ")[" + i + "]"
			    : parent + "_" + "RG(" + countTagName + ")[" + i
				    + "]"));
		    if (end < 0) {
			logger.error("cursor=" + cursor);
			logger.error(message);
			String msg = "The repeating group " + countTagName
				+ " should have " + count + " rows but only " + i
				+ ". Check if the startTag is not in the right position "
				+ " [" + toString() + "]";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		    }
		    cursor = end + 1;
		}
	    }
	    return end;
	}

	// return end of the row
	private int getEndOfRow(TagValue<String, String>[] tagValues, int start,
		int currentRow, MapLite<String, String> message, String parent) {

	    // always put tag_path=value into map
	    message.put(tagValues[start].tag() + "_" + parent,
		    tagValues[start].value());
	    // Top-level rows also keep the bare tag for row 0 and tag_row for every row, for example
	    // 448=A and 448_0=A.
	    if (level == 0) {
		if (currentRow == 0) {
		    message.put(tagValues[start].tag(), tagValues[start].value());
		}
		message.put(tagValues[start].tag() + "_" + currentRow,
			tagValues[start].value());
	    }
	    int i = start + 1;
	    while (i < tagValues.length) {
		// The row ends before its next row-start tag or before a tag outside the member set, so a
		// nested count tag must be a member to reach the embedded branch.
		if (tagValues[i].tag().equals(rowBeginningTagName)
			|| (!memberTagNames.contains(tagValues[i].tag()))) {
		    return i - 1;
		}
		message.put(tagValues[i].tag() + "_" + parent,
			tagValues[i].value());
		if (level == 0) {
		    if (currentRow == 0) {
			message.put(tagValues[i].tag(), tagValues[i].value());
		    }
		    message.put(tagValues[i].tag() + "_" + currentRow,
			    tagValues[i].value());
		}

		// Take pairs 453=1, 448=A, 802=1, 523=X with 802 embedded under 453. At 802 the row stores
		// 802_RG(453)[0]=1, then group 802 parses from here and stores
		// 523_RG(453)[0]_RG(802)[0]=X. It returns index 3, so scanning resumes after the nested
		// group.
		if (embeddedRGs.get(tagValues[i].tag()) == null) {
		    i = i + 1;
		} else {
		    // i point to start of a level 2 RG
		    RepeatingGroup rg = embeddedRGs.get(tagValues[i].tag());
		    int end = rg.parse(tagValues, i, message, parent);
		    i = end + 1;
		}
	    }

	    // Running out of pairs ends the row at the last index.
	    return tagValues.length - 1;

	}

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("name:").append(this.repetitionGroupName)
		    .append(",countTagName:").append(this.countTagName)
		    .append(",rowBeginningTagName:")
		    .append(this.rowBeginningTagName).append(",parent:")
		    .append(this.parent).append(",level:").append(this.level)
		    .append(",memberTagNames:").append(this.memberTagNames);
	    return sb.toString();

	}
    }

}
