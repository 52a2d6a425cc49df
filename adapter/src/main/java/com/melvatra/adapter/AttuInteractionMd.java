package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreInteractionMd;

/**
 * Vendor extension point for interaction metadata; adds nothing yet.
 */
public interface AttuInteractionMd extends CoreInteractionMd 
{

	// implement vendor specific methods here

}
