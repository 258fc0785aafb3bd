package com.renvetro.ocean.fix.parser;

 public interface  CitiFixParserDynamicConstants {
	  int EOF = 0;
	  int CONTROL = 1;
	  int HEADER_TAG = 2;
	  int TAG = 3;
	  int EQ = 4;
	  int NEW_LINE = 5;
	  int CONTROL_2 = 6;
	  int VALUE = 7;
	  int SOH = 8;
	
	  int DEFAULT = 0;
	  int IN_VALUE = 1;
		
	  java.lang.String tokenImage[] = {
	    "<EOF>",
	    "<CONTROL>",
	    "\"8\"",
	    "<TAG>",
	    "\"=\"",
	    "<NEW_LINE>",
	    "<CONTROL_2>",
	    "<VALUE>",
	    "\"\\u0001\"",
	};
 }
