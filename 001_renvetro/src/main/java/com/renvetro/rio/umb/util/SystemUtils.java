/*
 * Non-instantiable holder re-exporting the current user name, OS name and line separator from
 * commons-lang SystemUtils.
 */
package com.renvetro.rio.umb.util;

/**
 * System values the UMB client reads.
 */
public final class SystemUtils {

    public static final String USER_NAME = org.apache.commons.lang.SystemUtils.USER_NAME;
    public static final String OS_NAME = org.apache.commons.lang.SystemUtils.OS_NAME;
    public static final String LINE_SEPARATOR = org.apache.commons.lang.SystemUtils.LINE_SEPARATOR;

    private SystemUtils() {
    }
}
