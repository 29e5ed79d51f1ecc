/*
 * Builds the telemetry strip from seven indicator panels added in a fixed order under the "telem"
 * style. updateTelemetry hands the same telemetry JSON object, unchanged, to six of them.
 * updateStatus goes only to the receive indicator, which is also the only panel given the poller,
 * so that its click can start or stop polling.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.ihe.client.monitor.MonitorPolling;
import com.dalvelia.web.app.ihe.client.monitor.comm.IMonitorResponseHander;

public class DispTelemetry extends FlowPanel {

    protected DispTelemetryCpu cpu;
    protected DispTelemetryMem mem;
    protected DispTelemetryLog log;
    protected DispTelemetryAssocs ass;
    protected DispTelemetryAllowNew anw;
    protected DispTelemetryAllowStore sto;
    protected DispTelemetryRcv rcv;

    public DispTelemetry(MonitorPolling poller) {
        setStylePrimaryName("telem");
        add(cpu = new DispTelemetryCpu());
        add(mem = new DispTelemetryMem());
        add(log = new DispTelemetryLog());
        add(ass = new DispTelemetryAssocs());
        add(anw = new DispTelemetryAllowNew());
        add(sto = new DispTelemetryAllowStore());
        add(rcv = new DispTelemetryRcv(poller));
    }

    /**
     * Cpu, mem and log do not catch parse errors, so a bad field there throws out of this method
     * and the panels after it keep their old values.
     */
    public void updateTelemetry(JSONObject tel) {
        cpu.updateTelemetry(tel);
        mem.updateTelemetry(tel);
        log.updateTelemetry(tel);
        ass.updateTelemetry(tel);
        anw.updateTelemetry(tel);
        sto.updateTelemetry(tel);
    }

    /**
     * Passes the polling status on to the receive indicator.
     */
    public void updateStatus(IMonitorResponseHander.Status status) {
        rcv.updateStatus(status);
    }

}
