package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreRecordFactory;

import javax.resource.cci.Connection;

/**
 * Record factory for the Melvatra adapter.
 *
 * @see com.melvatra.adapter.core.CoreRecordFactory
 */
public class AttuRecordFactory extends CoreRecordFactory {
  /**
   * Default constructor method.
   */
  public AttuRecordFactory() {
    super();
  }
  /**
   * Constructor method that takes a Logger instance and providees it to the record
   * factory upon instantiation.
   *
   * @param log Logger instance.
   */
  public AttuRecordFactory(CoreLogger log) {
      // The supplied logger goes to the base factory, which uses it from construction on.
      super( log );
  }
  /**
   * Constructor method that takes connection and logger instances.
   *
   * @param con Connection instance to be used by the record factory.
   * @param log Logger instance.
   */
  public AttuRecordFactory(Connection con, CoreLogger log) {
      // Both the connection and the logger are handed to the base factory unchanged.
      super( con, log );
  }
}
