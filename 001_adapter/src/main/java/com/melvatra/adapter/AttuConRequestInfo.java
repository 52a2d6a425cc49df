package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreLogger;

/**
 * This class contains the connection request details such as user, password and adapter name
 */
public class AttuConRequestInfo extends CoreConRequestInfo 
{
	private static final long notInUseSerialVersionUID = -4580725438965720869L;

	public AttuConRequestInfo(CoreLogger attuLogger) 
	{
		super(attuLogger);
	}
	
	public AttuConRequestInfo(String user,
							  String password,
							  String adapterName,
			                  String workspace,
			                  int rdbmsAdapterType,
							  String databaseConnect,
							  int databaseTransErrRetryIntervals,
							  boolean reverseEngine,
							  boolean hasNumberType,
							  String characterEncoding,
							  String extendedMetadata,
							  String vendorProdType,
							  String adptrInstance,
							  String extractPLSP,
							  String usedefaultCID,
							  CoreLogger attuLogger,
							  boolean m_isSNAAllowed,
							  String privilegeList,
							  String metaDataServerInstance
							  )
	{
		
		super(user,
			  password,
			  adapterName,
			  workspace,
			  rdbmsAdapterType,
			  databaseConnect,
			  databaseTransErrRetryIntervals,
			  reverseEngine,
			  hasNumberType,
			  characterEncoding,
			  extendedMetadata,
			  vendorProdType,
			  adptrInstance,
			  extractPLSP,
			  usedefaultCID,
			  attuLogger,
			  m_isSNAAllowed,
			  privilegeList,
			  metaDataServerInstance);
		
	}
	
	protected CoreConRequestInfo getEmptyConRequestInfo(String user,
														String password,
														String adapterName,
														String workspace,
														int rdbmsAdapterType,
														String databaseConnect,
														int databaseTransErrRetryIntervals,
														boolean reverseEngine,
														boolean hasNumberType,
														String characterEncoding,
														String extendedMetadata,
														String vendorProdType,
														String adptrInstance,
														String extractPLSP,
														String usedefaultCID,
														CoreLogger attuLogger,
														boolean m_isSNAAllowed,
														String col_not_support,
														String metaDataServerInstance)
	{
		m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Enter");
		CoreConRequestInfo conDetails = 
					new AttuConRequestInfo(user,
								 		   password,
								 		   adapterName,
								 		   workspace,
								 		   rdbmsAdapterType,
								 		   databaseConnect,
								 		   databaseTransErrRetryIntervals,
								 		   reverseEngine,
								 		   hasNumberType,
			                               characterEncoding,
			                               extendedMetadata,
			                               vendorProdType,
			                               adptrInstance,
			                               extractPLSP,
			                               usedefaultCID,
			                               attuLogger,
			                               m_isSNAAllowed,
			                               col_not_support,
			                               metaDataServerInstance );
		m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Exit");
		return conDetails;
	}	
}
