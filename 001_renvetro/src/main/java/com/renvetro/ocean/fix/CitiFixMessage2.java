/*
 * Message copy that also resolves slash-separated path tags, such as "/A[1]/B", into flat keys
 * through HierarchicalMatchingEngine before looking them up.
 */
package com.renvetro.ocean.fix;

public class CitiFixMessage2 extends CitiFixMessage {

    public CitiFixMessage2(CitiFixMessage msg) {
	super(msg);
	this.raw = msg.raw;
	this.rawBytes = msg.rawBytes;
	this.type = msg.type;
	this.name = msg.name;
	this.significantBytes = msg.significantBytes;
    }
    
    @Override
    public String get(String tag) {
	if (tag.indexOf("/") != -1) {
	    SuperTag stag = new SuperTag(tag);
	    // When no instance matches, evaluate returns null and the lookup then uses a null key.
	    tag = HierarchicalMatchingEngine.evaluate(this, stag); 
	}
	return super.get(tag);
    }
}
