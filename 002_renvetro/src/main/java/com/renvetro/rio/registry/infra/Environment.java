/*
 * Names the four environments that registry services and cached configurations are checked
 * against.
 */
package com.renvetro.rio.registry.infra;

public enum Environment
{
    DEV, UAT, 
    PRD,
    COB, ;
}
