package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreMappedRecord;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

public class AttuMappedRecord extends CoreMappedRecord {
  private static final long notInUseSerialVersionUID = 6806237982418384218L;
  /**
   * Construct an empty AttuMappedRecord of the specified typeName.
   *
   * @param typeName name of the AttuMappedRecord to construct
   */
  public AttuMappedRecord(String typeName) throws ResourceException {
    // Starts with no entries and may throw ResourceException from the base constructor.
    super(typeName);
  }
  
  /**
   * Construct an AttuMappedRecord from the given Element.
   *
   * @param element Element to construct the AttuMappedRecord from.
   */
  public AttuMappedRecord(Element element) {
    // The record's contents are read from the given DOM element.
    super(element);
  }
}
