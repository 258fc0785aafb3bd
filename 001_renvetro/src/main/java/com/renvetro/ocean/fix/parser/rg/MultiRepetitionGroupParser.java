/*
 * Flattens one or more FIX repeating groups, given as a flat run of tag/value pairs, into a
 * message map, with each group registered by its count tag. parse requires every group to begin
 * with a registered count tag. It reads the count, then for each row getEndOfRow finds where the
 * row stops and createRow copies that row's pairs under both plain and row-suffixed keys. Groups
 * must be registered before parse runs, and nesting is not handled, since the parent argument is
 * never used.
 */
package com.renvetro.ocean.fix.parser.rg;

import com.renvetro.ocean.fix.MapLite;
import com.renvetro.ocean.fix.TagValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiRepetitionGroupParser implements IRepeatingGroupParser {
	private static final Log logger = LogFactory.getLog(MultiRepetitionGroupParser.class);

	private final Map<String, RepetitionGroup> repetitionGroups = new HashMap<String, RepetitionGroup>();

	@Override
	public void addRepetitionGroup(String repetitionGroupName,
			String countTagName, String rowBeginningTagName,
			Set<String> memberTagNames, String parent) {
		RepetitionGroup rg = new RepetitionGroup(repetitionGroupName,
				countTagName, rowBeginningTagName, memberTagNames);
		// Groups are keyed by count tag, so registering a second group with the same count tag
		// replaces the first.
		repetitionGroups.put(countTagName, rg);
	}

	@Override
	public MapLite<String, String> parse(MapLite<String, String> message,
			TagValue<String, String>[] tagValues) {
		int start = 0;
		// Every pass must begin on a registered count tag, so a pair that ends a row by not being
		// a member, and is not itself a count tag, makes the next lookup throw.
		while (start < tagValues.length) {
			TagValue<String, String> nvp = tagValues[start];

			String countTagName = nvp.tag();
			RepetitionGroup rg = repetitionGroups.get(countTagName);
			if (rg == null) {
				throw new RuntimeException("No countTag " + countTagName);
			}
			int end = parseRepetitionGroup(message, tagValues, start, rg);
			start = end + 1;
		}

		return message;
	}

	private int parseRepetitionGroup(MapLite<String, String> message,
			TagValue<String, String>[] tagValues, int start, RepetitionGroup rg) {
		// 1. count tag
		TagValue<String, String> nvp = tagValues[start];
		message.put(nvp.tag(), nvp.value());
		// A non-numeric count value throws NumberFormatException.
		int count = Integer.parseInt(nvp.value());
		int cursor = start + 1;
		// parse row; a count of 0 ends the group at its count tag
		int end = start;
		for (int i = 0; i < count; i++) {
			// If the count is larger than the rows present, the cursor moves past the array,
			// getEndOfRow returns the last index, and createRow copies nothing.
			end = getEndOfRow(cursor, tagValues, rg);
			if (end < 0) {
				logger.error("Should not get here.");
				throw new RuntimeException("for now.");
			}
			createRow(tagValues, cursor, end, i, message, rg);
			cursor = end + 1;
		}
		return end;
	}

	private int getEndOfRow(int start, TagValue<String, String>[] tagValues,
			RepetitionGroup rg) {
		// The pair at start always opens the row, even when it is not a member. The row then ends
		// before the next row-start tag or the first non-member. For example, with members
		// {448,447}, start tag 448 and pairs 448,447,448,447 from index 1, the first row ends at
		// index 2.
		for (int i = start + 1; i < tagValues.length; i++) {
			if (tagValues[i].tag().equals(rg.rowBeginningTagName)
					|| (!rg.memberTagNames.contains(tagValues[i].tag()))) {
				return i - 1;
			}
		}
		return tagValues.length - 1;
	}

	/**
	 * Create a row.
	 * 
	 * Create 2 copies of RG in top level message: 1. fix tag = value (first
	 * row only); 2. fix tag_row# = value;
	 */
	private void createRow(TagValue<String, String>[] nvpairs, int start,
			int end, int currentRow, MapLite<String, String> message,
			RepetitionGroup rg) {
		for (int i = start; i <= end; i++) {
			TagValue<String, String> nvp = nvpairs[i];
			
			// current round information
			if (currentRow == 0) {
				// Only row 0 is also stored under the bare tag, so 448=A in row 0 gives both 448=A
				// and 448_0=A, while row 1 gives only 448_1.
				message.put(nvp.tag(), nvp.value());
			}
			message.put(nvp.tag() + "_" + currentRow, nvp.value());
		}
	}

	@Override
	public Set<String> getRepetitionGroupTags() {
		final Set<String> rgtags = new HashSet<String>();
		for (String rgname : repetitionGroups.keySet()) {
			RepetitionGroup rg = repetitionGroups.get(rgname);
			// The row-start tag is included only if it is also in the member set.
			rgtags.add(rg.countTagName);
			rgtags.addAll(rg.memberTagNames);
		}
		return rgtags;
	}

	private static class RepetitionGroup {

		private final String repetitionGroupName;

		private final String countTagName;

		private final String rowBeginningTagName;

		private final Set<String> memberTagNames;

		RepetitionGroup(String repetitionGroupName, String countTagName,
				String rowBeginningTag, Set<String> memberTagNames) {
			super();
			this.repetitionGroupName = repetitionGroupName;
			this.countTagName = countTagName;
			this.rowBeginningTagName = rowBeginningTag;
			this.memberTagNames = new HashSet<String>(memberTagNames);
		}
	}
}
