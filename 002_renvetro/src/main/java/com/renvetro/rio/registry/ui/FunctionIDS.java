/*
 * Defines an enum with a single constant, REGISTRY_FUNCTION.
 */
package com.renvetro.rio.registry.ui;

public enum FunctionIDS {

	REGISTRY_FUNCTION;
}
