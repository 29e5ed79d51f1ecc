/*
 * Customises GWT RPC requests once setSessionId has run: a non-null jId is appended to the service
 * URL as a jId query parameter, and a non-null sId is sent in the If-Match header.
 */
package com.dalvelia.web.app.host.client.internal;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;

/**
 * Custom RpcRequestBuilder to support session id.
 */
public class SessionRpcRequestBuilder extends RpcRequestBuilder
{
	
	protected String sId, jId;
	
	public void setSessionId(String sId, String jId)
	{
		this.sId = sId;
		this.jId = jId;
	}
	
	@Override
	protected void doFinish(RequestBuilder rb)
	{
		super.doFinish(rb);
		if(sId!=null) rb.setHeader("If-Match", sId);
	}

	
	@Override
	protected RequestBuilder doCreate(String serviceEntryPoint)
	{
		if(jId!=null) serviceEntryPoint += "?jId="+jId;
		return super.doCreate(serviceEntryPoint);
	}
}
