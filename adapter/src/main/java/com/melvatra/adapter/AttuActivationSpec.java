/*
 * Supplies the logger, event connection and mapped record that the CoreActivationSpec base uses
 * for this adapter.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreActivationSpec;
import com.melvatra.adapter.core.CoreEventConnection;
import com.melvatra.adapter.core.CoreMappedRecord;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

/**
 * This is implementation of CoreActivationSpec which adheres to J2EE SPEC
 */
public class AttuActivationSpec extends CoreActivationSpec 
{
   
   protected synchronized void setLogger() 
   {
      // The logger is fetched once and kept, and createConnection passes the field, as it stands
      // at that moment, to each new AttuEventConnection.
      if (m_attuLogger == null) 
      {
      	 m_attuLogger = AttuResourceAdapter.getLogger();
      }
   }
   
   protected CoreEventConnection createConnection() throws ResourceException 
   {
      return new AttuEventConnection(m_attuLogger, this);
   }
   
   public CoreMappedRecord createMappedRecord(Element mappedRecordElement) 
   {
      return new AttuMappedRecord(mappedRecordElement);   
   }


     
   
}
