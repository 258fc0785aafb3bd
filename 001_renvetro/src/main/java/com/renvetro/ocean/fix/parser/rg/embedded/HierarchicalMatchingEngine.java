/*
 * Enumerates and selects rows in the path-keyed map that EmbeddedRepetitionGroupParser builds.
 * buildIndicies and evaluate both grow a tree of TagNode objects depth-first from a synthetic
 * root. Each level's count is read under the bare count tag at the top and under countTag_path
 * below, and TagNode.getPath builds the RG(tag)[i]_RG(tag)[j] keys. buildIndicies lists every
 * full-depth path for a colon-separated chain of count tags. evaluate follows a SuperTag's
 * relative paths, keeps only rows whose predicate holds, and returns the leaf tag's key.
 */
package com.renvetro.ocean.fix.parser.rg.embedded;

import com.renvetro.ocean.fix.CitiFixMessage;
import com.renvetro.ocean.fix.SuperTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class HierarchicalMatchingEngine {

    private final String[] countTags;

    public HierarchicalMatchingEngine(String countTagString) {
	// For example, "453:802" gives a two-level chain with the outer group first.
	this.countTags = countTagString.split(":");
    }

    // each entry -> RG(tag)[index]_RG...
    public List<String> buildIndices(CitiFixMessage msg) {
	return buildIndicies(msg, countTags);
    }

    public List<String> buildIndicies(CitiFixMessage msg, String countTagString) {
	String[] ctags = countTagString.split(":");
	return buildIndicies(msg, ctags);
    }

    protected List<String> buildIndicies(CitiFixMessage msg, String[] ctags) {

	List<String> indicies = new ArrayList<String>();

	String countTag = "root";
	Stack<TagNode> treeNodes = new Stack<HierarchicalMatchingEngine.TagNode>();
	TagNode root = new TagNode(countTag, 0, null);
	treeNodes.push(root);

	while (treeNodes.size() > 0) {
	    TagNode node = treeNodes.pop();
	    // A node is complete when its depth equals the number of count tags.
	    if (node.level == ctags.length) { // a leaf
		indicies.add(node.getPath());
	    } else if (node.level < ctags.length) {
		String cntTag = (node.tag.equals("root") ? ctags[node.level]
			: ctags[node.level] + "_" + node.getPath());
		// A missing or empty count drops that branch without error.
		String countStr = msg.get(cntTag);
		if (countStr != null && countStr.length() > 0) {
		    int count = Integer.parseInt(countStr);
		    for (int i = 0; i < count; i++) {
			TagNode tn = new TagNode(ctags[node.level], i, node);
			node.addChild(tn);
			// The stack pops the last instance first. So for 453=2, 802_RG(453)[0]=1 and
			// 802_RG(453)[1]=2, the list is RG(453)[1]_RG(802)[1], RG(453)[1]_RG(802)[0],
			// RG(453)[0]_RG(802)[0].
			treeNodes.push(tn);
		    }
		}
	    }
	}

	return indicies;
    }

    public static String evaluate(CitiFixMessage msg, SuperTag stag) {

	// here return one field.
	String rtag = null;
	Stack<TagNode> treeNodes = new Stack<HierarchicalMatchingEngine.TagNode>();
	TagNode root = new TagNode("root", 0, null);
	treeNodes.push(root);

	topFor: while (treeNodes.size() > 0) {
	    TagNode node = treeNodes.pop();
	    // Only the first getLength()-1 relative paths are walked as groups; a node at that depth
	    // yields the result.
	    if (node.level < (stag.getLength() - 1)) {
		String cntTag = (node.tag.equals("root") ? stag
			.getRelativePath(node.level).path
			: stag.getRelativePath(node.level).path
				+ "_"
				+ node.getPath());
		String cntString = msg.get(cntTag);
		if (cntString != null && cntString.length() > 0) {
		    int count = Integer.parseInt(cntString);
		    for (int i = 0; i < count; i++) {
			boolean cond = false;
			String predicate = stag.getRelativePath(node.level).predicate;
			if (predicate == null || predicate.trim().length() == 0) {
			    cond = true;
			} else if (predicate.indexOf("=") != -1) { // predicate
								  // is
								  // 'lvalue
								  // = rvalue'
							      // like 452='7'
			    int idx = predicate.indexOf("=");
			    // Surrounding single quotes are removed from the right side, and the comparison is
			    // exact string equality.
			    String right = predicate.substring(idx + 1).trim();
			    if (right.charAt(0) == '\''
				    && right.charAt(right.length() - 1) == '\'') {
				right = right.substring(1, right.length() - 1);
			    }
			    String rgtag = (node.tag.equals("root") ? "RG("
				    + stag.getRelativePath(node.level).path
				    + ")[" + i + "]" : node.getPath() + "_"
				    + "RG("
				    + stag.getRelativePath(node.level).path
				    + ")[" + i + "]");

			    String left = predicate.substring(0, idx).trim();
			    // For example, predicate 452='7' on path 453 at the root reads 452_RG(453)[i] and
			    // keeps instance i only when that value is 7.
			    final String leftValue = msg.get(left + "_"
				    + rgtag);
			    if (leftValue != null && leftValue.equals(right)) {
				// tag.448_RG(453)[0] = value
				cond = true;
			    }
			} else if ("last()".equals(predicate)) {
			    if (i == (count - 1)) {
				cond = true;
			    }
			} else { // must be number
			    try {
				// A numeric predicate is a zero-based instance index; any other text throws.
				if (i == Integer.parseInt(predicate)) {
				    cond = true;
				}
			    } catch (NumberFormatException ex) {
				throw new RuntimeException(ex);
			    }
			}

			if (cond) {
			    TagNode tn = new TagNode(stag.getRelativePath(
				    node.level).path, i, node);
			    node.addChild(tn);
			    treeNodes.push(tn);
			}
		    }
		} else {
		    continue topFor;
		}
	    } else {
		// Each node that reaches the leaf depth overwrites rtag. Lower instances are pushed first
		// and popped last, so the lowest-index matching path wins, and null is returned when
		// nothing matches.
		rtag = stag.getLeaf() + "_" + node.getPath();
	    }
	}

	return rtag;
    }

    // debug
    public void printTree(TagNode node) {
	if (node != null) {
	    System.out.println(node.toString());
	    for (int i = 0; i < node.children.size(); i++) {
		TagNode child = node.children.get(i);
		printTree(child);
	    }
	}
    }

    // debug
    private void printLeafNodes(TagNode node) {
	if (node != null) {
	    System.out.println(node.getPath());
	    if (node.children == null || node.children.size() == 0) {
		System.out.println(node.toString());
	    }
	    for (int i = 0; i < node.children.size(); i++) {
		TagNode child = node.children.get(i);
		printLeafNodes(child);
	    }
	}
    }

    public static class TagNode {
	// countTag -> instance number
	// path: RG(tag0)[instanceNumber0]_RG(tag1)[instanceNumber1]...
	String tag;
	int instanceNumber;

	List<TagNode> children;
	TagNode parent;
	int level;

	TagNode(String tag, int instanceNumber, TagNode parent) {
	    this.tag = tag;
	    this.instanceNumber = instanceNumber;
	    children = new ArrayList<HierarchicalMatchingEngine.TagNode>();
	    this.parent = parent;
	    this.level = (parent == null ? 0 : parent.level + 1);
	}

	void addChild(TagNode child) {
	    children.add(child);
	}

	/**
	 * The root is left out of the path, so a child of the root gives RG(453)[0] and its child
	 * gives RG(453)[0]_RG(802)[1].
	 */
	String getPath() {
	    StringBuilder sb = new StringBuilder();
	    if (parent != null && (!parent.tag.equals("root"))) {
		sb.append(parent.getPath()).append("_");
	    }
	    sb.append("RG(").append(tag).append(")[").append(instanceNumber)
		    .append("]");
	    return sb.toString();
	}

	boolean isLeaf() {
	    return children.size() == 0;
	}

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("tag:").append(tag).append(", instanceNumber:")
		    .append(instanceNumber).append(", level:").append(level)
		    .append(", path=").append(getPath());
	    return sb.toString();
	}

    }
}
