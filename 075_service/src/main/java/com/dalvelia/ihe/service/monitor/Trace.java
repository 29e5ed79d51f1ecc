package com.dalvelia.ihe.service.monitor;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * One traced activity of the IHE services, e.g. the start of a service; pending until it ends
 * with a state.
 */
public class Trace
{
	protected static final AtomicLong ids = new AtomicLong();

	protected final long id = ids.incrementAndGet();
	protected final String name;
	protected final String cat;
	protected final long begin = System.currentTimeMillis();
	protected long end;
	protected String state;
	protected String error;

	public Trace(String name, String cat)
	{
		this.name = name;
		this.cat = cat;
	}

	public long getId()
	{
		return id;
	}

	public synchronized void end(String state, Throwable th)
	{
		this.state = state;
		this.error = th != null ? th.toString() : null;
		end = System.currentTimeMillis();
	}

	/**
	 * id, name, category, begin, end and state (the last two once it ended), error if any.
	 */
	public synchronized JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("nam", name);
		json.put("cat", cat);
		json.put("beg", begin);
		if (state != null)
		{
			json.put("end", end);
			json.put("sta", state);
		}
		if (error != null) json.put("err", error);
		return json;
	}
}
