/*
 * Plain holder for one repeating group definition, filled by RepeatingGroupDefnLoader from one
 * '#'-separated row and keyed there by its repetition group.
 */
package com.renvetro.ocean.fix;

public class RepeatingGroupDef {

	/*
	 * repetition group name
	 */
	private String repetitionGroup;
	
	/*
	 * tag name
	 */
	private String name;
	
	private String countTag;
	
	/**
	 * The loader fills this by splitting the MEMBERTAG column on commas, e.g. "a,b" gives [a, b];
	 * the same array reference is stored and returned.
	 */
	private String[] memberTags;
	
	private String rowStartTag;
	
	/**
	 * Set by neither constructor, so it stays null until setFlow is called.
	 */
	private String flow;
	
	/**
	 * The loader stores null here when the PARENTGROUP column holds the text "null".
	 */
	private String parentGroup;
	
	public RepeatingGroupDef() {
		
	}
	

	public RepeatingGroupDef(String repetitionGroup, String name,
			String countTag, String[] memberTags,
			String rowStartTag,  String parentGroup) {
		super();
		this.repetitionGroup = repetitionGroup;
		this.name = name;
		this.countTag = countTag;
		this.memberTags = memberTags;
		this.rowStartTag = rowStartTag;
		this.parentGroup = parentGroup;
	}

	public String getRepetitionGroup() {
		return repetitionGroup;
	}

	public void setRepetitionGroup(String repetitionGroup) {
		this.repetitionGroup = repetitionGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountTag() {
		return countTag;
	}

	public void setCountTag(String countTag) {
		this.countTag = countTag;
	}

	public String[] getMemberTags() {
		return memberTags;
	}

	public void setMemberTags(String[] memberTags) {
		this.memberTags = memberTags;
	}


	public String getRowStartTag() {
		return rowStartTag;
	}


	public void setRowStartTag(String rowStartTag) {
		this.rowStartTag = rowStartTag;
	}


	public String getFlow() {
		return flow;
	}


	public void setFlow(String flow) {
		this.flow = flow;
	}


	public String getParentGroup() {
		return parentGroup;
	}


	public void setParentGroup(String parentGroup) {
		this.parentGroup = parentGroup;
	}
	
}
