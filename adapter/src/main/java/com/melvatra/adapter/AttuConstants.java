/*
 * Core constants plus the package prefix string for this adapter's classes.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConstants;

public class AttuConstants extends CoreConstants
{
	public static String AttuPACKAGE_PATH = "com.melvatra.adapter.";
}
