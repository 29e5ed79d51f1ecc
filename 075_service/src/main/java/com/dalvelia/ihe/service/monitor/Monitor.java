package com.dalvelia.ihe.service.monitor;

import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.dcm4che2.net.Association;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the latest traces of the IHE services while it runs, and the telemetry sources. It is the
 * first IHE service to start, so the starts of the others are traced. Its own sources: "log" (the
 * share of MaxTraces kept), "ass" (the open DICOM associations, listed as extended info), "new"
 * (0 running, 1 halted by a pause, 2 stopped) and "sto" (0 storing, 1 not: forced or stopped), the
 * last two as the IHE services are started, paused, forced and stopped (020).
 */
public class Monitor implements IheService
{
	public static class Constr implements IheServiceConstr
	{
		@Override public IheService create() {return getInstance();}
	}

	public interface Telemetry
	{
		double getValue();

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

	protected static class Source implements Telemetry
	{
		protected final DoubleSupplier value;
		protected final Supplier<JSONObject> info;

		protected Source(DoubleSupplier value, Supplier<JSONObject> info)
		{
			this.value = value;
			this.info = info;
		}

		@Override public double getValue() {return value.getAsDouble();}

		@Override public JSONObject getExtendedInfo() {return info.get();}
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
	protected volatile int acceptNew = 2;
	protected volatile int acceptStore = 1;

	protected Monitor()
	{
		addTelemetrySource("log", new Source(() -> traceCount() / (double) MaxTraces, JSONObject::new));
		addTelemetrySource("ass", new Source(() -> Association.getOpenAssociations().size(), Monitor::openAssociations));
		addTelemetrySource("new", new Source(() -> acceptNew, JSONObject::new));
		addTelemetrySource("sto", new Source(() -> acceptStore, JSONObject::new));
	}

	protected synchronized int traceCount()
	{
		return traces.size();
	}

	protected static JSONObject openAssociations()
	{
		JSONArray open = new JSONArray();
		for (Association a : Association.getOpenAssociations())
			open.put(new JSONObject().put("out", true).put("cin", a.getCallingAET()).put("ced", a.getCalledAET()));
		return new JSONObject().put("open", open);
	}

	@Override
	public synchronized void start()
	{
		running = true;
		acceptNew = 0;
		acceptStore = 0;
	}

	@Override
	public void pause()
	{
		acceptNew = 1;
	}

	@Override
	public void force()
	{
		acceptStore = 1;
	}

	@Override
	public synchronized void stop()
	{
		running = false;
		acceptNew = 2;
		acceptStore = 1;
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
