package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreFieldMd;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreRecordMd;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/**
 * This class provides record metadata for the Melvatra adapter.
 * @see com.melvatra.adapter.core.CoreRecordMd
 */
public class AttuRecordMd extends CoreRecordMd {
  private static final long notInUseSerialVersionUID = -8894393842210544059L;
  
  /**
   * Constructor method used to build the record metadata from the given XML element.
   *
   */
  public AttuRecordMd(Element elem,
                       CoreLogger log)
                  throws ResourceAdapterInternalException {
    super(elem, log);
  }
/**
 * Create an instance of AttuFieldMd
 *
 * @param elem element to create the new instance from.
 *
 * @return A new AttuFieldMd instance.
 */

protected CoreFieldMd getEmptyFieldMd(Element elem, CoreLogger log)
                                throws ResourceAdapterInternalException {

  // The log argument is handed to the new field, while entry and exit tracing goes through
  // m_attuLogger.
  m_attuLogger.logDebug(this, "getEmptyFieldMd(): Enter");
  // This override makes the field metadata built from elem an AttuFieldMd rather than the base
  // field type.
  AttuFieldMd resValue = new AttuFieldMd(elem,
                                         log);
  m_attuLogger.logDebug(this, "getEmptyFieldMd(): Exit.");
  return resValue;
}
}
