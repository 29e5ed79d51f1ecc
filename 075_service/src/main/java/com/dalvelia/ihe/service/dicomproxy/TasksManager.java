package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.config.nodes.ICfgValue;
import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;
import com.dalvelia.ihe.service.monitor.Monitor;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task folders of the DICOM proxy, from the settings "ihe.tasks.success", ".fail",
 * ".critical" and ".spool" (each may be given more than once). A success folder holds one folder
 * per day (ISO date) with an entry per task done. While it runs, the monitor shows the tasks done
 * today ("tSucc") and those failed, critical and spooled ("tFail", "tCrit", "tSpool", their names
 * as extended info).
 */
public class TasksManager implements IheService
{
	public static class Constr implements IheServiceConstr
	{
		@Override public IheService create() {return tasks() != null ? getInstance() : null;}
	}

	protected static TasksManager instance;

	public static synchronized TasksManager getInstance()
	{
		if (instance == null) instance = new TasksManager();
		return instance;
	}

	protected static IConfig tasks()
	{
		IConfig ihe = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("ihe");
		return ihe != null ? ihe.getConfig("tasks") : null;
	}

	protected List<File> successFolders = folders("success");
	protected List<File> failFolders = folders("fail");
	protected List<File> criticalFolders = folders("critical");
	protected List<File> spoolFolders = folders("spool");

	protected static List<File> folders(String kind)
	{
		List<File> folders = new ArrayList<File>();
		IConfig tasks = tasks();
		List<ICfgValue> values = tasks != null ? tasks.get(kind) : null;
		if (values != null)
			for (ICfgValue v : values) folders.add(new File(v.getString()));
		return folders;
	}

	public List<File> getSuccessFolders()
	{
		return successFolders;
	}

	@Override
	public void start()
	{
		Monitor mon = Monitor.getInstance();
		mon.addTelemetrySource("tSucc", new Entries(successFolders, true));
		mon.addTelemetrySource("tFail", new Entries(failFolders, false));
		mon.addTelemetrySource("tCrit", new Entries(criticalFolders, false));
		mon.addTelemetrySource("tSpool", new Entries(spoolFolders, false));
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
	public void stop()
	{
		Monitor mon = Monitor.getInstance();
		mon.removeTelemetrySource("tSucc");
		mon.removeTelemetrySource("tFail");
		mon.removeTelemetrySource("tCrit");
		mon.removeTelemetrySource("tSpool");
	}

	/**
	 * The entries of the folders, or of their folders of today.
	 */
	protected static class Entries implements Monitor.Telemetry
	{
		protected final List<File> folders;
		protected final boolean today;

		protected Entries(List<File> folders, boolean today)
		{
			this.folders = folders;
			this.today = today;
		}

		protected List<String> names()
		{
			List<String> names = new ArrayList<String>();
			for (File f : folders)
			{
				String[] list = (today ? new File(f, LocalDate.now().toString()) : f).list();
				if (list != null) for (String n : list) names.add(n);
			}
			return names;
		}

		@Override
		public double getValue()
		{
			return names().size();
		}

		@Override
		public JSONObject getExtendedInfo()
		{
			JSONObject info = new JSONObject();
			info.put("files", new JSONArray(names()));
			return info;
		}
	}
}
