package com.dalvelia.web.updater.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.web.common.TimerSetup;

/**
 * Starts the heartbeat to the maintenance server on the startup event, but only when the setting
 * maintenance.url names the server: every maintenance.interval seconds, for https trusting the
 * certificate file maintenance.ssl.
 */
public class MaintenanceStartup implements IEventHandler {
	protected static final int eventStartup = EventManager.getEventId("startup");
	@Override
	public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {
		if(event.getEventId()!=eventStartup) return;
		IConfig cfg = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("maintenance");
		if(cfg==null || !cfg.hasKey("url")) return;
		Integer interval = Integer.valueOf(cfg.getString("interval"));
		Object[] params = new Object[] { cfg.getString("url"), cfg.get("ssl", null), interval, interval };
		TimerSetup.setupTimer("MaintenanceTimer", "Maintenance", TimerSetup.parseSecs(interval), new MaintenanceTrigger(), params);
	}
	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {}
	@Override
	public IDiscardControl provideAccessControl() {return null;}
}
