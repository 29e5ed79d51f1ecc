/*
 * Contract each local service implements so the registry can collect its JSON reports under
 * getKey.
 */
package com.dalvelia.web.updater.internal.devices;

import java.io.IOException;

import org.json.JSONObject;

public interface IDevice {
    String getKey();
    JSONObject getTelemetry() throws IOException;
    JSONObject getStatistics() throws IOException;
    JSONObject getDaily() throws IOException;
}
