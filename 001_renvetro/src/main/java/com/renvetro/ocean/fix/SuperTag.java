/*
 * Parses a slash-separated path such as "/A[1]/B[Side='1']/C" into an ordered list of path
 * elements, each with a name and an optional bracket predicate. HierarchicalMatchingEngine walks
 * the elements in order and treats the last one as the field to fetch.
 */
package com.renvetro.ocean.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SuperTag {
    
    private static final Pattern pattern = Pattern.compile("([0-9A-Za-z]*)(?:(\\[([0-9A-Za-z='\\s\\(\\)]*?)\\]))?$");
    private String supertag;
    private List<RelativePath> relativePaths = new ArrayList<RelativePath>();
    
    public SuperTag(String supertag) {
        this.supertag = supertag;
        parse();
    }
    
    private List<RelativePath> parse() {
        // Index 0 is skipped because a leading slash yields an empty first element; a tag without
        // that slash loses its first element, e.g. "A/B" keeps only B.
        String[] elements = supertag.split("\\/");
        RelativePath term;
        for (int i=1; i<elements.length; i++) {
            // find is not anchored at the start, so only the final run of letters and digits
            // becomes the path, e.g. "x.A[1]" gives path A and predicate 1; without brackets the
            // predicate is null.
            Matcher matcher = pattern.matcher(elements[i]);
            term = null;
            if (matcher.find()) {
                term = new RelativePath(matcher.group(1), matcher.group(3));
            } else {
                term = new RelativePath(elements[i], "*");
            }
            relativePaths.add(term);
        }
        return relativePaths;
    }
    
    public int getLength() {
        return relativePaths.size();
    }
    
    public RelativePath getRelativePath(int i) {
        return relativePaths.get(i);
    }
    
    /**
     * Throws IndexOutOfBoundsException when there are no elements, as for "/".
     */
    public String getLeaf() {
        return relativePaths.get(relativePaths.size()-1).path;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder("/");
        for (int i=0; i<relativePaths.size()-1; i++) {
            RelativePath t = relativePaths.get(i);
            sb.append(t).append("/");
        }
        sb.append(relativePaths.get(relativePaths.size()-1));
        return sb.toString();
    } 
    
    public static class RelativePath {
        public String path;
        public String predicate;
    
        public RelativePath(String path, String predicate) {
            this.path = path;
            this.predicate = predicate;
        }
        
        public String toString() {
            StringBuilder sb = new StringBuilder("");
            sb.append(path);
            if (!StringUtils.isBlank(predicate)) {
                sb.append("[").append(predicate).append("]");
            }
            return sb.toString();
        }
    }
    
}
