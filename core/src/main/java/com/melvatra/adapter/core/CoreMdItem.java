package com.melvatra.adapter.core;

import java.io.Serializable;

/**
 * Common base of the metadata items: record, field, enumeration, resource and interaction.
 */
public interface CoreMdItem extends Serializable {

}
