package com.renvetro.rio.registry.infra;

/**
 * Region of a UMB Client, used to pick region-specific registry configuration files and routes.
 * toString() is the constant name, so a Region written as text reads back with valueOf.
 */
public enum Region
{
    NAM, EMEA, APAC;
}
