package com.renvetro.ocean.fix.parser.rg;

import com.renvetro.ocean.fix.MapLite;
import com.renvetro.ocean.fix.TagValue;

import java.util.Set;

public interface IRepeatingGroupParser {

	/**
	 * Parse the tagValues (including repeating groups) and put the fixTags into
	 * MapLite.
	 */
	MapLite<String, String> parse(MapLite<String, String> message,
			TagValue<String, String>[] tagValues);

	void addRepetitionGroup(String repetitionGroupName, String countTagName,
			String rowBeginningTag, Set<String> memberTagNames, String parent);

	/**
	 * Return a set of tags including countTag and member tags
	 */
	Set<String> getRepetitionGroupTags();
}
