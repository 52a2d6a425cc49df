/*
 * Interaction metadata: description, input and output record names, and an integer mode.
 */
package com.melvatra.adapter.core;

public interface CoreInteractionMd extends CoreMdItem
{ 
   public String getDescr();
   public String getInRecName();
   public String getOutRecName();
   public int getInteractionMode();
}
