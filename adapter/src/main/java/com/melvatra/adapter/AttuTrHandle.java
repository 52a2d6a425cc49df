package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreTrHandle;

/**
 * Transaction handle for the Melvatra adapter.
 * @see com.melvatra.adapter.core.CoreTrHandle
 */
public class AttuTrHandle extends CoreTrHandle {
  
}
