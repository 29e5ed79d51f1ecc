package com.dalvelia.ihe.service.monitor;

import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the latest traces of the IHE services while it runs, and the telemetry sources. It is the
 * first IHE service to start, so the starts of the others are traced.
 */
public class Monitor implements IheService
{
	public static class Constr implements IheServiceConstr
	{
		@Override public IheService create() {return getInstance();}
	}

	public interface Telemetry
	{
		int getValue();

		JSONObject getExtendedInfo();
	}

	public static class TelSrc
	{
		public final String key;
		public final Telemetry src;

		public TelSrc(String key, Telemetry src)
		{
			this.key = key;
			this.src = src;
		}
	}

	protected static final int MaxTraces = 1000;

	protected static final Monitor instance = new Monitor();

	public static Monitor getInstance()
	{
		return instance;
	}

	protected final LinkedList<Trace> traces = new LinkedList<Trace>();
	protected final List<TelSrc> telemetrySources = new ArrayList<TelSrc>();
	protected boolean running;

	@Override
	public synchronized void start()
	{
		running = true;
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void force()
	{
	}

	@Override
	public synchronized void stop()
	{
		running = false;
	}

	/**
	 * Kept only while the monitor runs; the oldest trace goes beyond MaxTraces.
	 */
	public synchronized void add(Trace t)
	{
		if (!running) return;
		traces.add(t);
		if (traces.size() > MaxTraces) traces.removeFirst();
	}

	/**
	 * The traces newer than the one with latestId, oldest first.
	 */
	public synchronized JSONArray pollTraces(long latestId)
	{
		JSONArray res = new JSONArray();
		for (Trace t : traces)
			if (t.getId() > latestId) res.put(t.toJson());
		return res;
	}

	/**
	 * The traces of the ids that are still kept, by id.
	 */
	public synchronized JSONObject updateTraces(Set<Long> ids)
	{
		JSONObject res = new JSONObject();
		for (Trace t : traces)
			if (ids.contains(t.getId())) res.put(Long.toString(t.getId()), t.toJson());
		return res;
	}

	public synchronized void addTelemetrySource(String key, Telemetry src)
	{
		telemetrySources.add(new TelSrc(key, src));
	}

	public synchronized void removeTelemetrySource(String key)
	{
		telemetrySources.removeIf(s -> s.key.equals(key));
	}

	public synchronized List<TelSrc> getTelemetrySources()
	{
		return new ArrayList<TelSrc>(telemetrySources);
	}
}
