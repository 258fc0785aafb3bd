/*
 * Lists six registry function names as plain enum constants, with no fields or behaviour.
 */
package com.renvetro.rio.registry.ui;

public enum RegistryFunctionName {
	PUBLISHER_FLOWS,
	MY_ACTIVE_REGISTRATION,
	MY_PENDING_REGISTRATION,
	
	GENERATE_SUBSCRIBER_KEYS,
	SUBSCRIBER_FLOWS,
	
	UNIQUE_DATASOURCE_CLIENTKEY;

}
