/*
 * Walks nested repeating groups whose instances are stored under flat keys such as "B_RG(A)[1]",
 * meaning field B in instance 1 of group A. buildIndicies expands a colon-separated chain of count
 * tags into the path of every innermost instance, while evaluate resolves one SuperTag path with
 * predicates into a single flat key. Both run a depth-first search over TagNode trees with an
 * explicit stack, read each group's instance count from the message and cap it through
 * instanceCount. TagNode builds each key prefix from its ancestors, leaving out the root.
 */
package com.renvetro.ocean.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class HierarchicalMatchingEngine {
	
	/**
	 * Count tags from the constructor string, outermost group first, e.g. "A:B" gives [A, B].
	 */
	private final String[] countTags;
	private static boolean NOT_ENABLED = true;
	
	public HierarchicalMatchingEngine(String countTagString) {
		this.countTags = countTagString.split(":");
	}
	
	public List<String> buildIndices(CitiFixMessage msg) {
		return buildIndicies(msg, countTags);
	}
	
	public List<String> buildIndicies(CitiFixMessage msg, String countTagString) {
		String[] ctags = countTagString.split(":");
		return buildIndicies(msg, ctags);
	}

	/**
	 * Example with ctags [A, B]: root reads count "2" from key A and pushes instances 0 and 1 of
	 * A; instance 1 reads key "B_RG(A)[1]", and a count of "1" there yields the index
	 * "RG(A)[1]_RG(B)[0]". A node becomes a result once its level equals ctags.length, and a
	 * missing or empty count ends its branch. Because of the stack, higher instance numbers are
	 * listed first.
	 */
	protected List<String> buildIndicies(CitiFixMessage msg, String[] ctags) {
		List<String> indicies = new ArrayList<String>();
  	 	String countTag = "root";	
  	 	Stack<TagNode> treeNodes = new Stack<TagNode>();
  	 	TagNode root = new TagNode(countTag, 0, null);
		treeNodes.push(root);
		
		while(treeNodes.size() > 0) {
   	 		TagNode node = treeNodes.pop();
   	 		if (node.level == ctags.length) {
   	 			indicies.add(node.getPath());
   	 			continue;
  	 		}
   	 		
   	 		if (node.level < ctags.length) {
   	 			String cntTag = (node.tag.equals("root")) ? ctags[node.level] 
   	 					: (ctags[node.level] + "_" + node.getPath());
   	 			String countStr = msg.get(cntTag);
   	 			if (countStr != null && countStr.length() > 0) {
   	 				int count = instanceCount(msg, countStr);
   	 				for (int i=0; i<count; i++) {
   	 					TagNode tn = new TagNode(ctags[node.level], i, node);
   	 					node.addChild(tn);
   	 					treeNodes.push(tn);
   	 				}
   	 			}
   	 		}
  	 	}
		return indicies;
	}
	
	/**
	 * Example: "/A[1]/B" with key A holding "3" keeps only instance 1 of A and returns
	 * "B_RG(A)[1]". Nodes above the last path element are expanded, and reaching the last element
	 * joins the leaf name to the node's path. When several instances match, each overwrites rtag,
	 * so the last one popped, the lowest-numbered match at each level, wins.
	 */
	public static String evaluate(CitiFixMessage msg, SuperTag stag) {
		String rtag = null;
  	 	Stack<TagNode> treeNodes = new Stack<TagNode>();
		treeNodes.push(new TagNode("root", 0, null));
		while(treeNodes.size() > 0) {
   	 		TagNode node = treeNodes.pop();
   	 		if (node.level < stag.getLength()-1) { 
   	 			String cntTag = (node.tag.equals("root")) ? stag.getRelativePath(node.level).path 
   	 					: (stag.getRelativePath(node.level).path + "_" + node.getPath());
   	 			String cntString = msg.get(cntTag);
   	 			
   	 			if (cntString != null && cntString.length() > 0) {
   	 				int count = instanceCount(msg, cntString);
   	 				int idx;
   	 				for (int i=0; i<count; i++) {
   	 					boolean cond = false;
   	 					// An empty predicate keeps every instance; "name='v'" compares field name
   	 					// inside this instance with v after stripping quotes; "last()" keeps the
   	 					// final instance; anything else must parse as an index, or a
   	 					// RuntimeException wrapping NumberFormatException is thrown.
   	 					String predicate = stag.getRelativePath(node.level).predicate;
   	 					if (predicate == null || predicate.trim().length() == 0) {
   	 						cond = true;
   	 					} else if (predicate.indexOf("=") != -1) {
   	 						if (NOT_ENABLED) {
   	 							idx = predicate.indexOf("=");
   	 							String right = predicate.substring(idx+1).trim();
   	 							if (right.charAt(0) == '\'' && right.charAt(right.length()-1) == '\'') {
   	 								right = right.substring(1, right.length()-1);
   	 							}
   	 							String rgtag = (node.tag.equals("root")) ? "RG(" + stag.getRelativePath(node.level).path + ")[" + i + "]" 
   	 									: (node.getPath() + "_" + "RG(" + stag.getRelativePath(node.level).path + ")[" + i + "]");
   	 							String left = predicate.substring(0, idx).trim();
   	 							String leftValue = msg.get(left + "_" + rgtag);
   	 							if (leftValue != null && leftValue.equals(right)) {
   	 								cond = true;
   	 							}
   	 						}
   	 						
   	 						idx = predicate.indexOf("=");
							String right = predicate.substring(idx+1).trim();
							if (right.charAt(0) == '\'' && right.charAt(right.length()-1) == '\'') {
								right = right.substring(1, right.length()-1);
							}
							// For instance 2 of A under root with predicate Side='1', the field
							// looked up is "Side_RG(A)[2]".
							String rgtag = (node.tag.equals("root")) ? "RG(" + stag.getRelativePath(node.level).path + ")[" + i + "]" 
									: (node.getPath() + "_" + "RG(" + stag.getRelativePath(node.level).path + ")[" + i + "]");
							String left = predicate.substring(0, idx).trim();
							String leftValue = msg.get(left + "_" + rgtag);
							if (leftValue != null && leftValue.equals(right)) {
								cond = true;
							}				 							
   	 					} else if ("last()".equals(predicate)) {
							if (i == count - 1) {
								cond = true;
							}		
						} else {
							try {
								if (i == Integer.parseInt(predicate)) {
									cond = true;
								} 
							} catch (NumberFormatException ex) {
								throw new RuntimeException(ex);
							}
   	 					}
   	 					if (cond) {
   	 						TagNode tn = new TagNode(stag.getRelativePath(node.level).path, i, node);
	   	 					node.addChild(tn);
	   	 					treeNodes.push(tn);   	 					
   	 					}
   	 				}
   	 			}
   	 		} else {
   	 			rtag = stag.getLeaf() + "_" + node.getPath();
   	 		}
		}
		return rtag;
	}
	
	/*
	 * every group instance carries at least one field of its own, so a count
	 * never exceeds the number of fields held by the message
	 */
	private static int instanceCount(CitiFixMessage msg, String countStr) {
		// A non-numeric count string makes parseInt throw NumberFormatException.
		int count = Integer.parseInt(countStr);
		return Math.min(count, msg.getUnderlyingMap().size());
	}
	
	/**
	 * Prints the node and then its subtree depth-first to System.out.
	 */
	public void printTree(TagNode node) {
	  	if (node == null) {
	  		return;
	  	}
	    System.out.println(node.toString());
  	 	for (int i=0; i<node.children.size(); i++) {
  	 		TagNode child = node.children.get(i);
  	 		printTree(child);
  	 	}
  	}

  	private void printLeafNodes(TagNode node) {
  	 	if (node == null) {
  	 		return;
   	 	}
  	 	System.out.println(node.getPath());
   	 	if (node.children == null || node.children.size() == 0) {
   	 		System.out.println(node.toString());
  	 	}
  	 	for (int i=0; i<node.children.size(); i++) {
  	 		TagNode child = node.children.get(i);
  	 		printLeafNodes(child);
  	 	}
  	}
    
	public static class TagNode {
  	 	String tag;
  	 	int instanceNumber;
  	 	List<TagNode> children;
  	 	TagNode parent;
  	 	int level;
   	 
  	 	TagNode(String tag, int instanceNumber, TagNode parent) {
  	 		this.tag = tag;
  	 		this.instanceNumber = instanceNumber;
  	 		this.children = new ArrayList<TagNode>();
  	 		this.parent = parent;
  	 		// Level counts steps from the root; the searches compare it with the number of count
  	 		// tags or path elements.
  	 		this.level = (parent == null) ? 0 : parent.level + 1;
   	 	}
  	 	
  	 	void addChild(TagNode child) {
  	 		children.add(child);
  	 	}
  	 	
   	 	/**
   	 	 * Joins ancestor segments with underscores, outermost first, and omits the root, e.g. B
   	 	 * instance 0 under A instance 1 gives "RG(A)[1]_RG(B)[0]"; only the root itself yields
   	 	 * "RG(root)[0]".
   	 	 */
   	 	String getPath() {
   	 		StringBuilder sb = new StringBuilder();
   	 		if (parent != null && !parent.tag.equals("root")) {
   	 			sb.append(parent.getPath()).append("_");	
   	 		}
    	 	sb.append("RG(").append(tag).append(")[").append(instanceNumber).append("]");
  	 		return sb.toString();
   	 	}
   	 	
   	 	boolean isLeaf() {
   	 		return children.size() == 0;
   	 	}
    	 
  	 	public String toString() {
   	 		StringBuilder sb = new StringBuilder();
   	 		sb.append("tag:").append(tag).append(", instanceNumber:").append(instanceNumber).append(", level:").append(level)
   	 			.append(", path=").append(getPath());
   	 		return sb.toString();
   	 	}
   	}
	
}
