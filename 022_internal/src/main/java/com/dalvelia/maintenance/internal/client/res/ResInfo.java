/*
 * Keeps a registry of resources by key and serves a key by handing the response stream to the
 * resource stored under it.
 */
package com.dalvelia.maintenance.internal.client.res;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class ResInfo {

	protected Map<String,IResource> resources = new HashMap<>();

	public ResInfo() {
	}

	public void setResource( String key, IResource resource ) {
		resources.put( key, resource );
	}

	/**
	 * Returns false for an unknown key without touching the response; otherwise returns the
	 * resource's own result.
	 */
	public boolean getResource( String key, OutputStream out, HttpServletResponse resp ) throws IOException {
		IResource resource = resources.get( key );
		if( resource == null ) {
			return false;
		}
		return resource.write( out, resp );
	}

}
