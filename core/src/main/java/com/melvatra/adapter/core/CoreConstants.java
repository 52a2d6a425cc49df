/*
 * Holds the acp package prefix; it ends in a dot so that a simple class name can be appended to
 * it.
 */
package com.melvatra.adapter.core;

public class CoreConstants
{
	public static String ACP_PACKAGE_PATH = "com.melvatra.adapter.core.acp.";
}
