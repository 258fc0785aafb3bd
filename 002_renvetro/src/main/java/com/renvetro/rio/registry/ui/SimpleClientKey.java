/*
 * Holds a client key name and a string-to-string environmentStatus map, both set once by the
 * constructor. The map is kept and returned as the same reference, so anyone holding it sees the
 * same changes.
 */
package com.renvetro.rio.registry.ui;

import java.io.Serializable;
import java.util.Map;

public class SimpleClientKey implements Serializable {
	private final String clientKeyName;
	private final Map<String, String> environmentStatus;
	public String getClientKeyName() {
		return clientKeyName;
	}
	public Map<String, String> getEnvironmentStatus() {
		return environmentStatus;
	}
	public SimpleClientKey(String clientKeyName,
			Map<String, String> environmentStatus) {
		super();
		this.clientKeyName = clientKeyName;
		this.environmentStatus = environmentStatus;
	}
	
	
}
