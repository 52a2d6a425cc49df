/*
 * Two-way registry between protocol tag names and fully qualified message class names. The static
 * block registers each known verb once, at class load, using each class's static GetTagName and
 * the package prefix from CoreConstants. AcpHelpers.CreateRespObj then turns an incoming tag into
 * an instance by class name, and FindObjTag goes back from an object to its tag.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreConstants;

import java.util.HashMap;

public class AcpRegistry {
	/**
	 * Both maps are filled together by RegisterVerb and must stay mirror images of each other.
	 */
	static HashMap mapTagToClass = new HashMap(30);
	static HashMap mapClassToTag = new HashMap(30);

	static String libName = CoreConstants.ACP_PACKAGE_PATH;

	private AcpRegistry() {
	}

	static String FindObjClass(String sTag) {
		return (String) mapTagToClass.get(sTag);
	}

	static String FindObjTag(Object obj) {
		// Uses the runtime class name, so an unregistered subclass of a registered class gives
		// null.
		String sClassName = obj.getClass().getName();
		return (String) mapClassToTag.get(sClassName);
	}

	static
	{
		// Each name is the prefix plus the simple class name. The result must be loadable by
		// Class.forName, or CreateRespObj fails for that tag.
		RegisterVerb(AcpVerbConnect.GetTagName(), libName + "AcpVerbConnect");
		RegisterVerb(AcpVerbAuthInfo.GetTagName(), libName + "AcpVerbAuthInfo");
		RegisterVerb(AcpVerbClean.GetTagName(), libName + "AcpVerbClean");
		RegisterVerb(AcpVerbConnectResp.GetTagName(), libName + "AcpVerbConnectResp");
		RegisterVerb(AcpVerbDisconnect.GetTagName(), libName + "AcpVerbDisconnect");
		RegisterVerb(AcpVerbException.GetTagName(), libName + "AcpVerbException");
		RegisterVerb(AcpVerbSetConnection.GetTagName(), libName + "AcpVerbSetConnection");
		RegisterVerb(AcpVerbMdList.GetTagName(), libName + "AcpVerbMdList");
		RegisterVerb(AcpVerbInteraction.GetTagName(), libName + "AcpVerbInteraction");
		RegisterVerb(AcpVerbMdListResponse.GetTagName(), libName + "AcpVerbMdListResponse");
		RegisterVerb(AcpVerbResource.GetTagName(), libName + "AcpVerbResource");
		RegisterVerb(AcpVerbSchema.GetTagName(), libName + "AcpVerbSchema");
		RegisterVerb(AcpVerbSetAutoCommit.GetTagName(), libName + "AcpVerbSetAutoCommit");
		RegisterVerb(AcpVerbMd.GetTagName(), libName + "AcpVerbMd");
		RegisterVerb(AcpVerbMdResponse.GetTagName(), libName + "AcpVerbMdResponse");
		RegisterVerb(AcpVerbExecute.GetTagName(), libName + "AcpVerbExecute");
		RegisterVerb(AcpVerbExecResponse.GetTagName(), libName + "AcpVerbExecResponse");
		RegisterVerb(AcpVerbStartTrans.GetTagName(), libName + "AcpVerbStartTrans");
		RegisterVerb(AcpVerbCommitTrans.GetTagName(), libName + "AcpVerbCommitTrans");
		RegisterVerb(AcpVerbRollbackTrans.GetTagName(), libName + "AcpVerbRollbackTrans");
		RegisterVerb(AcpVerbEndTrans.GetTagName(), libName + "AcpVerbEndTrans");
		RegisterVerb(AcpVerbPrepareTrans.GetTagName(), libName + "AcpVerbPrepareTrans");
		RegisterVerb(AcpVerbForgetTrans.GetTagName(), libName + "AcpVerbForgetTrans");
		RegisterVerb(AcpVerbRecoverTrans.GetTagName(), libName + "AcpVerbRecoverTrans");
		RegisterVerb(AcpVerbRecoverRespTrans.GetTagName(), libName + "AcpVerbRecoverRespTrans");
		RegisterVerb(AcpVerbXid.GetTagName(), libName + "AcpVerbXid");
		RegisterVerb(AcpVerbW3cSchema.GetTagName(), libName + "AcpVerbW3cSchema");
		RegisterVerb(AcpVerbWsdlSchema.GetTagName(), libName + "AcpVerbWsdlSchema");


		RegisterVerb(AcpVerbPing.GetTagName(), libName + "AcpVerbPing");
		RegisterVerb(AcpVerbPingResponse.GetTagName(), libName + "AcpVerbPingResponse");

		RegisterVerb(AcpVerbResetContext.GetTagName(), libName + "AcpVerbResetContext");
	}

	public synchronized static void RegisterVerb(String sTagName, String sClassName) 
	{
		// A repeated tag or class replaces the earlier entry in that map only. Re-registering a
		// tag under a new class therefore leaves the old class still mapped to the tag.
		mapTagToClass.put(sTagName, sClassName);
		mapClassToTag.put(sClassName, sTagName);
	}


}
