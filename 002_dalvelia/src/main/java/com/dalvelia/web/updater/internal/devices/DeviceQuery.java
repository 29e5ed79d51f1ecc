/*
 * Probes a local HTTP telemetry command on a given port and wraps its JSON reply. create builds
 * the localhost URL and calls getTelemetry once, returning null on any failure so the service is
 * left out. getTelemetry parses the body as a JSON object and nests it under "res" beside
 * "sta":"suc"; statistics and daily reports are empty objects.
 */
package com.dalvelia.web.updater.internal.devices;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DeviceQuery implements IDevice {
    protected URL url;
    // Instantiating
    public static DeviceQuery create(int port) {
        try {
            String url = new StringBuilder("http://localhost:").append(port).append("/dcm/cmd/telemetry").toString();
            DeviceQuery de = new DeviceQuery(url);
            // The reply is discarded; this call only checks that the service answers with
            // parseable JSON.
            de.getTelemetry();
            return de;
        } catch (Throwable th) {
            return null;
        }
    }
    // Constructing
    protected DeviceQuery(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
    // IDevice
    public String getKey() {
        return "qry";
    }
    public JSONObject getTelemetry() throws IOException {
        InputStream in = null;
        try {            // Open
            URLConnection conn = url.openConnection();
            in = conn.getInputStream();
            String content = new String(FileUtils.readFile(in), ChS.UTF8);
            JSONObject ret = new JSONObject();
            ret.put("sta", "suc");
            ret.put("res", new JSONObject(content));
            return ret;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    public JSONObject getStatistics() throws IOException {
        return new JSONObject();
    }
    public JSONObject getDaily() throws IOException {
        return new JSONObject();
    }
    // Object
    public String toString() {
        return "Query";
    }
}
