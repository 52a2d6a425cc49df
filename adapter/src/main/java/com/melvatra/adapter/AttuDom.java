package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreDom;

/**
 * The value returned from getMetadataItem.
 */
public interface AttuDom extends CoreDom {

}
