/*
 * Serves a small JSON status report with the system state, the running session count, and three
 * load figures (cpu, mem and met) read from SystemTelemetry. doGet builds a fresh object at most
 * once per 29-second window and otherwise resends the cached one. The fields lastObj and lastAcc
 * hold that cache across requests on the shared servlet instance.
 */
package com.dalvelia.servlets.internal.telemetry;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.common.servlets.telemetry.SystemTelemetry;
import com.dalvelia.event.EventManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * TelemetryServlet
 * Generates telemetry information about system load and number of running
 * sessions.
 */
public class TelemetryServlet extends DalveliaHttpServlet {

    /**
     * Values of the sys field: OK when the session count is zero or more, STOPPING when it is
     * negative, and FAIL when collecting the values throws.
     */
    private static final String Ok = "OK";
    private static final String Stopping = "STOPPING";
    private static final String Failed = "FAIL";

    protected SystemTelemetry telemetry;
    protected JSONObject lastObj = null;
    protected long lastAcc = 0;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
                                        throws ServletException, IOException {

        resp.setContentType("application/json");
        writeDefaultHeader(resp);

        long currAcc = System.currentTimeMillis();

        // lastAcc starts at 0, so the first request always takes the fresh path and fills lastObj
        // before any cached reply is sent. Example: a fresh build at t=0, a cached reply at
        // t=10000, and a fresh build again at t=29000, because 29000 is not below 29000.
        if((currAcc - lastAcc) < 29000) {
            // Collect fresh values at most once in 29 seconds, otherwise answer from cache
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getOutputStream().write(lastObj.toString().getBytes());
            return;
        }

        JSONObject msg = new JSONObject();

        try {

            if(telemetry == null)
                telemetry = new SystemTelemetry();

            String status;

            // Write session count and system state
            int sessions = EventManager.countRunningInstances();

            if(sessions < 0) {
                status = Stopping;
                // A negative count is reported as zero sessions, together with the STOPPING state.
                sessions = 0;
            }
            else {
                status = Ok;
            }

            msg.put("sys", status);
            msg.put("ses", sessions);

            msg.put("cpu", telemetry.getCPULoad());
            msg.put("mem", telemetry.getMemLoad());
            msg.put("met", telemetry.getMetLoad());
        }
        catch(Throwable th) {
            th.printStackTrace();
            // Fields put before the failure stay in msg, and this partial object is cached like a
            // success, so FAIL is served for the next 29 seconds.
            msg.put("sys", Failed);
        }

        lastObj = msg;
        lastAcc = currAcc;
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getOutputStream().write(msg.toString().getBytes());
    }
}
