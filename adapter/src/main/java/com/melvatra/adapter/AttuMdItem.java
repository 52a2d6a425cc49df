package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreMdItem;

/**
 * This class provides an abstract representation of a recordset, record or field
 * in the BRAND metadata.
 *
 * @see com.melvatra.adapter.core.CoreMdItem
 */
public interface AttuMdItem extends CoreMdItem {
  
}
