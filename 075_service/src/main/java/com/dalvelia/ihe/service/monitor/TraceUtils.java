package com.dalvelia.ihe.service.monitor;

public class TraceUtils
{
	/**
	 * A trace of a change of the application state, e.g. a service starting; kept by the Monitor.
	 */
	public static Trace beginApplicationState(String name, String cat)
	{
		Trace t = new Trace(name, cat);
		Monitor.getInstance().add(t);
		return t;
	}

	/**
	 * Ends the trace with the state reached; a null trace is passed over.
	 */
	public static void endApplicationState(Trace t, String state, Throwable th)
	{
		if (t != null) t.end(state, th);
	}
}
