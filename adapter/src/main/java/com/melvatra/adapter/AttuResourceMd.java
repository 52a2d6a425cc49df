package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreResourceMd;

/**
 * This class provides metadata for AttuResourceAdapter class.
 * @see com.melvatra.adapter.core.CoreResourceMd
 */

public interface AttuResourceMd extends CoreResourceMd {
}
