/*
 * Reports on a local service reached over HTTP on a given port. create probes its telemetry
 * command once and yields null if that throws, and getTelemetry returns the parsed reply under
 * "res" with "sta":"suc". getDaily fetches yesterday's analytics through AppComm's local
 * connection and places it under "ana"; statistics are an empty object.
 */
package com.dalvelia.web.updater.internal.devices;

import com.dalvelia.utils.access.APIKey;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;
import com.dalvelia.web.common.AppComm;
import com.dalvelia.web.updater.internal.AppDaily;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceViewer implements IDevice {
    private static final Logger Log = LoggerFactory.getLogger(DeviceViewer.class);
    protected URL url;
    // Instantiating
    public static DeviceViewer create(int port) {
        try {
            String url = new StringBuilder("http://localhost:").append(port).append("/va/cmd/telemetry").toString();
            DeviceViewer de = new DeviceViewer(url);
            // Result unused: a failed request or a non-JSON reply throws here and makes create
            // return null.
            de.getTelemetry();
            return de;
        } catch (Throwable th) {
            return null;
        }
    }
    // Constructing
    protected DeviceViewer(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
    // IDevice
    public String getKey() {
        return "vie";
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
        JSONObject vie = new JSONObject();
        vie.put("ana", getInfoAna());
        // The indented string is built only when debug logging is on, so the pretty-print costs
        // nothing otherwise.
        if (Log.isDebugEnabled()) Log.debug(new StringBuilder("Daily Report for Viewer: ").append(vie.toString(2)).toString());
        return vie;
    }
    /**
     * Asks the local analytics command for yesterday's range, sending the API key of the base
     * location (made there first if there is none). The returned object gets a "name" field
     * holding that range, which replaces any "name" the response carried.
     */
    protected JSONObject getInfoAna() throws IOException {
        String apiKey = APIKey.createAPIKey(AppComm.getInstance().getBaseLocation());
        String name = AppDaily.getYesterday();
        // Opens the connection through AppComm's helper with a path rather than the url field, so
        // only the telemetry calls use the port given to create.
        HttpURLConnection con = AppComm.getInstance().openLocalConnection("/va/cmd/analytics?range=" + name);
        con.setRequestProperty("api.key", apiKey);
        con.setRequestProperty("Content-Type", "application/json");
        InputStream in = con.getInputStream();
        // Decodes with the platform default charset, whereas getTelemetry decodes as UTF-8.
        String rsp = new String(FileUtils.readFile(in));
        // Throws if the reply is not a single JSON object; getDaily lets that propagate, and
        // DevicesRegistry records it as an error entry.
        JSONObject ret = new JSONObject(new JSONTokener(rsp));
        ret.put("name", name);
        return ret;
    }
    // Object
    public String toString() {
        return "Viewer";
    }
}
