/*
 * Connection spec that carries EIS name, workspace, user name and password. It adds no state, and
 * both constructors only forward to the core spec.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnectionSpec;
import com.melvatra.adapter.core.CoreLogger;

public class AttuConnectionSpec extends CoreConnectionSpec {
	private static final transient long notInUseSerialVersionUID = -3283691261291976176L;
	public AttuConnectionSpec(String eisName, String workspace, String username, String password, CoreLogger logger) {
		super(eisName, workspace, username, password, logger);
	} 

	public AttuConnectionSpec() {
		super();
	}
}
