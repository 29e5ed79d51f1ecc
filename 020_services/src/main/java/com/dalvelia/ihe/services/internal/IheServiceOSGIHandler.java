/*
 * Turns each extension declaration into an IheServiceInfo from its id, cat and priority attributes
 * and its class executable. It returns null when the id appears in the suppress system property,
 * and the id also serves as the key.
 */
package com.dalvelia.ihe.services.internal;

import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class IheServiceOSGIHandler implements IOSGIHandler<String, IheServiceInfo>
{
	@Override
	public IheServiceInfo createRuntime(OSGIAccess access)
	{
		String id = access.getAttribute("id");
		String suppress = System.getProperty("com.dalvelia.ihe.service.suppress");
		// The check is a substring test, so an id is suppressed if it occurs anywhere in the
		// property's value.
		if (suppress!=null && suppress.contains(id)) return null;
		return new IheServiceInfo(id, access.getAttribute("cat"),
				(IheServiceConstr) access.createExecutable("class"), access.getAttribute("priority"));
	}

	@Override
	public String getKey(OSGIAccess access)
	{
		// Uses the same id attribute that becomes the entry's name.
		return access.getAttribute("id");
	}

}
