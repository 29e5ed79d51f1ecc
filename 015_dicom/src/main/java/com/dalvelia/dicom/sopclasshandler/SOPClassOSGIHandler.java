/*
 * Registers SOP class handler extensions into the factory's shared provider table as a side effect
 * of createRuntime, which itself returns null, as does getKey.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class SOPClassOSGIHandler implements IOSGIHandler<String, ISOPClassHandler>
{
	protected SOPClassHandlerFactory.SOPClassHandlerProviders handlers;
	protected boolean filterNotMPG;
	
	public SOPClassOSGIHandler(SOPClassHandlerFactory.SOPClassHandlerProviders handlers, boolean filterNotMPG)
	{
		this.handlers = handlers;
		this.filterNotMPG = filterNotMPG;
	}
	@Override
	public ISOPClassHandler createRuntime(OSGIAccess access)
	{
		ISOPClassHandler handler = (ISOPClassHandler)access.createExecutable("class");
		OSGIAccess[] sopclasses = access.getChildren("sopclass");
		for (int i = 0; i < sopclasses.length; i++)
		{
			if (filterNotMPG)
			{
				String notMPG = sopclasses[i].getAttribute("notMPG");
				// Sopclass entries before the flagged one are already registered and stay so; the
				// rest of this extension is skipped.
				if ("true".equals(notMPG)) return null;
			}

			OSGIAccess sopclass = sopclasses[i];
			OSGIAccess[] tsuids = sopclass.getChildren("tsuid");
			// No tsuid children registers a wildcard entry; otherwise one entry per listed
			// transfer syntax.
			if (tsuids.length == 0) handlers.put(sopclass.getAttribute("id"), null, handler);
			else
				for (int t = 0; t < tsuids.length; t++)
				{
					handlers.put(sopclass.getAttribute("id"), tsuids[t].getAttribute("id"), handler);
				}
		}
		return null;
	}
	@Override
	public String getKey(OSGIAccess access)
	{
		return null;
	}
}
