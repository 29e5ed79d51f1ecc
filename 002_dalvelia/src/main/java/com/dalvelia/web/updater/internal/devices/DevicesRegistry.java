/*
 * Keeps one shared list of local service reporters and merges their telemetry, statistics or daily
 * reports into one JSON object keyed by each reporter's getKey. The list is built lazily on first
 * use: after a fixed pause each factory is called with the base port and only non-null results are
 * kept. refresh drops the list so the next report rebuilds it. Each entry holds either the
 * reporter's result or an error object, so one failing service does not spoil the rest.
 */
package com.dalvelia.web.updater.internal.devices;

import com.dalvelia.web.common.AppComm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicesRegistry {
    private static final Logger Log = LoggerFactory.getLogger(DevicesRegistry.class);
    protected static final DevicesRegistry instance = new DevicesRegistry();
    public static DevicesRegistry getInstance() {
        return instance;
    }
    protected List<IDevice> devices;
    protected List<IDevice> assureDevices() {
        // Reads the field once into a local so a concurrent refresh cannot make the returned value
        // null after the check.
        List<IDevice> devs = devices;
        if (devs != null) {
            return devs;
        }
        devices = devs = initDevices();
        return devs;
    }
    protected synchronized List<IDevice> initDevices() {
        int port = AppComm.getInstance().getBasePort();

        try { // Short delay before probing the devices:
            // This three-second pause runs on every rebuild, so the first report after startup or
            // refresh takes at least that long; an interrupt is swallowed.
            Thread.sleep(3000);
        } catch (Throwable th) {
            // Ignore.
        }
        Log.info("Updater: Initializing devices.");
        List<IDevice> devs = new ArrayList<>();
        // Registration order sets the order reports are collected in; a null factory result is
        // skipped by register.
        register(devs, DeviceArchive.create(port));
        register(devs, DeviceViewer.create(port));
        register(devs, DeviceQuery.create(port));
        register(devs, DeviceProxy.create(port));
        register(devs, DeviceDispatcher.create(port));
        register(devs, DeviceDispatcherLegacy.create(port));
        Log.info(new StringBuilder("Updater: Initializing devices done: ").append(devs).toString());
        return devs;
    }
    protected void register(List<IDevice> devs, IDevice dev) {
        if (dev == null) {
            return;
        }
        devs.add(dev);
    }
    /**
     * The next getTelemetry, getStatistics or getDaily call rebuilds the list, including the
     * pause.
     */
    public void refresh() {
        devices = null;
    }
    public JSONObject getTelemetry() {
        List<IDevice> devs = assureDevices();
        JSONObject telemetry = new JSONObject();
        for (int i = 0; i < devs.size(); i++) {
            appendTelemetry(telemetry, devs.get(i));
        }
        return telemetry;
    }
    protected void appendTelemetry(JSONObject result, IDevice dev) {
        try {
            // For example a reporter keyed "vie" whose call throws yields
            // "vie":{"sta":"err","msg":...} instead of aborting the loop; a null message leaves
            // "msg" out, since org.json's put removes a key given null.
            result.put(dev.getKey(), dev.getTelemetry());
        } catch (Throwable th) {
            JSONObject err = new JSONObject();
            err.put("sta", "err");
            err.put("msg", th.getMessage());
            result.put(dev.getKey(), err);
        }
    }
    public JSONObject getStatistics() {
        List<IDevice> devs = assureDevices();
        JSONObject statistics = new JSONObject();
        for (int i = 0; i < devs.size(); i++) {
            appendStatistics(statistics, devs.get(i));
        }
        return statistics;
    }
    protected void appendStatistics(JSONObject result, IDevice dev) {
        try {
            result.put(dev.getKey(), dev.getStatistics());
        } catch (Throwable th) {
            JSONObject err = new JSONObject();
            err.put("sta", "err");
            err.put("msg", th.getMessage());
            result.put(dev.getKey(), err);
        }
    }
    public JSONObject getDaily() {
        List<IDevice> devs = assureDevices();
        JSONObject daily = new JSONObject();
        for (int i = 0; i < devs.size(); i++) {
            appendDaily(daily, devs.get(i));
        }
        return daily;
    }
    protected void appendDaily(JSONObject result, IDevice dev) {
        try {
            result.put(dev.getKey(), dev.getDaily());
        } catch (Throwable th) {
            JSONObject err = new JSONObject();
            err.put("sta", "err");
            err.put("msg", th.getMessage());
            result.put(dev.getKey(), err);
        }
    }
}
