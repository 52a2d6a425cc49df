/*
 * Supplies metadata for managed connections by handing the factory and logger straight to
 * CoreManagedConMd, adding no behavior of its own.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedConFactory;
import com.melvatra.adapter.core.CoreManagedConMd;

/**
 * This class provides metadata for AttuManagedCon.
 * @see com.melvatra.adapter.core.CoreManagedConMd
 */
public class AttuManagedConMd extends CoreManagedConMd {
    public AttuManagedConMd(CoreManagedConFactory managedConFactory, CoreLogger log) {
      super(managedConFactory, log);
    }
}
