/*
 * One line of the overview, showing a client's maintenance state, name, four telemetry gauges,
 * several counters, device statuses and a timing knob, all refreshed from the JSON object passed
 * to update. Clicking the maintenance label sends a command to flip maintenance mode. The label
 * keeps a pending style until an update reports a changed state. Clicking the disk gauge or the
 * failed, critical or spooled counters toggles one detail panel, held in textArea, and requests
 * its data. The reply callbacks fill that panel only if it is still the one that was open when
 * they were created.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.Line;

public class OverviewClient extends Line {

    protected Label propMaintenance = new Label();
    protected Label propName = new Label();
    protected TelemetryLabel propJavaMem = new TelemetryLabel("Java Memory Space");
    protected TelemetryLabel propMetaMem = new TelemetryLabel("Meta Memory Space");
    protected TelemetryLabel propCPULoad = new TelemetryLabel("CPU Idle");
    protected TelemetryLabel propMinDisk = new TelemetryLabel("Free Disk Space");

    protected Label propSessWeek = new Label();
    protected Label propSessDay = new Label();
    protected Label propErrWeek = new Label();
    protected Label propErrDay = new Label();
    protected Label propTasksWeek = new Label();
    protected Label propTasksDay = new Label();
    protected Label propSuccess = new Label();
    protected Label propFailed = new Label();
    protected Label propCritical = new Label();
    protected Label propSpool = new Label();

    protected DevicesStatus propDevices = new DevicesStatus();
    protected ProgressKnob alive = new ProgressKnob();

    /**
     * currentMaintenanceState mirrors the last "mnt" value seen in update; desiredMaintenanceState
     * holds what the last click asked for.
     */
    protected boolean desiredMaintenanceState = false;
    protected boolean currentMaintenanceState = false;

    /**
     * The one open detail panel, or null. The click handlers toggle it, and the callbacks compare
     * their captured panel against it.
     */
    protected Widget textArea;

    public OverviewClient() {
        propMaintenance.setStylePrimaryName("maintenance-enabled");
        propName.setStylePrimaryName("prop-id");

        propSessWeek.setStylePrimaryName("prop-ove-s-week");
        propSessDay.setStylePrimaryName("prop-ove-s-day");
        propErrWeek.setStylePrimaryName("prop-ove-e-week");
        propErrDay.setStylePrimaryName("prop-ove-e-day");
        // The task labels start with the session and error styles; update replaces these once a
        // "tsk" block arrives.
        propTasksWeek.setStylePrimaryName("prop-ove-s-week");
        propTasksDay.setStylePrimaryName("prop-ove-s-day");
        propSuccess.setStylePrimaryName("prop-ove-e-day");
        propFailed.setStylePrimaryName("prop-ove-e-day");
        propFailed.addStyleName("prop-clickable");
        propCritical.setStylePrimaryName("prop-ove-e-day");
        propCritical.addStyleName("prop-clickable");
        propSpool.setStylePrimaryName("prop-ove-e-day");
        propSpool.addStyleName("prop-clickable");

        propSessWeek.setTitle("Sessions last week");
        propSessDay.setTitle("Sessions yesterday");
        propErrWeek.setTitle("Errors last week");
        propErrDay.setTitle("Errors yesterday");
        propTasksWeek.setTitle("Successful tasks last week");
        propTasksDay.setTitle("Successful tasks yesterday");
        propSuccess.setTitle("Successful tasks today");
        propFailed.setTitle("Failed tasks (total)");
        propCritical.setTitle("Critical tasks (total)");
        propSpool.setTitle("Spooled tasks (total)");

        // main is the container inherited from Line; widgets appear in the order they are added
        // here.
        main.add(propMaintenance);
        main.add(propName);
        main.add(propJavaMem);
        main.add(propMetaMem);
        main.add(propCPULoad);
        main.add(propMinDisk);
        main.add(propSessWeek);
        main.add(propSessDay);
        main.add(propErrWeek);
        main.add(propErrDay);
        main.add(propTasksWeek);
        main.add(propTasksDay);
        main.add(propSuccess);
        main.add(propFailed);
        main.add(propCritical);
        main.add(propSpool);
        main.add(propDevices);
        main.add(alive);

        // Only the maintenance label, the disk gauge and the three counters marked prop-clickable
        // react to clicks.
        propMaintenance.addClickHandler(new MaintenanceClickHandler());
        propMinDisk.addClickHandler(new MinDiskHandler());
        propFailed.addClickHandler(new TasksHandler("tasks-fail"));
        propCritical.addClickHandler(new TasksHandler("tasks-crit"));
        propSpool.addClickHandler(new TasksHandler("tasks-spool"));
    }

    @Override
    public void update(JSONObject client) {
        // Line's own update runs first. The name label and its id tooltip are rewritten only when
        // the name text has changed.
        super.update(client);

        String name = getName();
        if (!name.equals(propName.getText())) {
            propName.setText(name);
            propName.setTitle(id);
        }

        // Both values go to the knob at the end of update. The int cast truncates them; for
        // example, 4.9 becomes 4.
        int interval = (int) client.get("hi").isNumber().doubleValue();
        int remaining = (int) client.get("hn").isNumber().doubleValue();

        // The style changes only when the reported mode differs from the last one seen. So a
        // pending style set by a click stays until the server reports a different state.
        boolean newMaintenanceState = client.get("mnt").isBoolean().booleanValue();
        if (newMaintenanceState != currentMaintenanceState) {
            currentMaintenanceState = newMaintenanceState;
            if (currentMaintenanceState) {
                propMaintenance.setStylePrimaryName("maintenance-active");
            } else {
                propMaintenance.setStylePrimaryName("maintenance-enabled");
            }
        }

        // These keys, like "hi", "hn", "mnt" and "dev", are required: the chained calls do no
        // check for a missing key. Each gauge is handed the raw value as its fraction.
        double fracJavaMem = client.get("mem").isNumber().doubleValue();
        double fracMetaMem = client.get("mtm").isNumber().doubleValue();
        double fracCPULoad = client.get("cpu").isNumber().doubleValue();
        double fracMinDisk = client.get("dsk").isNumber().doubleValue();
        propJavaMem.setFrac(fracJavaMem);
        propMetaMem.setFrac(fracMetaMem);
        propCPULoad.setFrac(fracCPULoad);
        propMinDisk.setFrac(fracMinDisk);

        // The "ana", "ers" and "tsk" blocks are optional; when one is absent, its labels keep
        // their previous text and style.
        if (client.containsKey("ana")) {
            JSONObject ana = client.get("ana").isObject();
            propSessDay.setText("" + (int) ana.get("ds").isNumber().doubleValue());
            propSessWeek.setText("" + (int) ana.get("ws").isNumber().doubleValue());
        }
        if (client.containsKey("ers")) {
            JSONObject ana = client.get("ers").isObject();
            int ds = (int) ana.get("ds").isNumber().doubleValue();
            int ws = (int) ana.get("ws").isNumber().doubleValue();
            propErrDay.setText("" + ds);
            propErrWeek.setText("" + ws);
            // A count above zero switches to the -err style and zero switches back. For example,
            // ds = 3 marks yesterday's errors with prop-ove-e-day-err.
            if (ds > 0) {
                propErrDay.setStylePrimaryName("prop-ove-e-day-err");
            } else {
                propErrDay.setStylePrimaryName("prop-ove-e-day");
            }
            if (ws > 0) {
                propErrWeek.setStylePrimaryName("prop-ove-e-week-err");
            } else {
                propErrWeek.setStylePrimaryName("prop-ove-e-week");
            }
        }
        if (client.containsKey("tsk")) {
            JSONObject tsk = client.get("tsk").isObject();
            // A missing key becomes -1, which shows as "?" with an -unk style. For example, a tsk
            // block of just {"tw": 5} shows 5 for the week and "?" for the other five counters.
            int tw = tsk.containsKey("tw") ? (int) tsk.get("tw").isNumber().doubleValue() : -1;
            int ty = tsk.containsKey("ty") ? (int) tsk.get("ty").isNumber().doubleValue() : -1;
            int su = tsk.containsKey("su") ? (int) tsk.get("su").isNumber().doubleValue() : -1;
            int fa = tsk.containsKey("fa") ? (int) tsk.get("fa").isNumber().doubleValue() : -1;
            int cr = tsk.containsKey("cr") ? (int) tsk.get("cr").isNumber().doubleValue() : -1;
            int sp = tsk.containsKey("sp") ? (int) tsk.get("sp").isNumber().doubleValue() : -1;
            propTasksWeek.setText(tw < 0 ? "?" : ("" + tw));
            propTasksDay.setText(ty < 0 ? "?" : ("" + ty));
            propSuccess.setText(su < 0 ? "?" : ("" + su));
            propFailed.setText(fa < 0 ? "?" : ("" + fa));
            propCritical.setText(cr < 0 ? "?" : ("" + cr));
            propSpool.setText(sp < 0 ? "?" : ("" + sp));
            if (tw < 0) {
                propTasksWeek.setStylePrimaryName("prop-ove-s-week-unk");
            } else {
                propTasksWeek.setStylePrimaryName("prop-ove-s-week");
            }
            if (ty < 0) {
                propTasksDay.setStylePrimaryName("prop-ove-s-day-unk");
            } else {
                propTasksDay.setStylePrimaryName("prop-ove-s-day");
            }
            if (su < 0) {
                propSuccess.setStylePrimaryName("prop-ove-s-day-unk");
            } else {
                propSuccess.setStylePrimaryName("prop-ove-s-day");
            }
            // Failed and critical counts are flagged from one task up, but spooled ones only above
            // 20. For example, sp = 20 stays normal, while sp = 21 gets the -err style.
            if (fa > 0) {
                propFailed.setStylePrimaryName("prop-ove-e-day-err");
            } else if (fa < 0) {
                propFailed.setStylePrimaryName("prop-ove-e-day-unk");
            } else {
                propFailed.setStylePrimaryName("prop-ove-e-day");
            }
            if (cr > 0) {
                propCritical.setStylePrimaryName("prop-ove-e-day-err");
            } else if (cr < 0) {
                propCritical.setStylePrimaryName("prop-ove-e-day-unk");
            } else {
                propCritical.setStylePrimaryName("prop-ove-e-day");
            }
            if (sp > 20) {
                propSpool.setStylePrimaryName("prop-ove-e-day-err");
            } else if (sp < 0) {
                propSpool.setStylePrimaryName("prop-ove-e-day-unk");
            } else {
                propSpool.setStylePrimaryName("prop-ove-e-day");
            }
        }

        // A "dev" value that is present but not an array gives null here, which DevicesStatus
        // ignores.
        propDevices.update(client.get("dev").isArray());

        alive.updateTiming(interval, remaining);

    }

    /**
     * Asks for the opposite of the last reported state for this client's id. No reply handler is
     * passed, so the result only shows when a later update reports it.
     */
    protected class MaintenanceClickHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            propMaintenance.setStylePrimaryName("maintenance-pending");
            desiredMaintenanceState = !currentMaintenanceState;
            JSONObject msg = new JSONObject();
            msg.put("id", new JSONString(id));
            msg.put("cm", new JSONString("m.modeMaintenance"));
            JSONObject params = new JSONObject();
            params.put("mode", JSONBoolean.getInstance(desiredMaintenanceState));
            msg.put("pa", params);
            EventComm.send(msg);
        }
    }

    protected class MinDiskHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            // A click while any detail panel is open only closes it, whatever its kind. For
            // example, with a task panel open, the first click on the disk gauge closes it and a
            // second click opens the disk panel.
            if (textArea != null) {
                remove(textArea);
                textArea = null;
            } else {
                textArea = new TelemetryPanel();
                add(textArea);
                // The reply is written only into the panel opened here; if it was closed or
                // replaced meanwhile the reply is dropped.
                EventComm.receive("overview", id, null, "mindisk", new MinDiskCallback());
            }
        }
    }

    protected class MinDiskCallback implements RequestCallback {

        /**
         * Initialised when the callback is created, which is after textArea has been set to the
         * new panel, so each callback remembers its own panel.
         */
        protected final Widget panel = textArea;

        @Override
        public void onResponseReceived(Request request, Response response) {
            // The selected array is passed on even when it is null, unlike in the task callback.
            JSONArray val = select(response.getText());
            // Only the panel that was open when the request was made is filled.
            TelemetryPanel tA = textArea == panel && panel instanceof TelemetryPanel ? (TelemetryPanel) panel : null;
            if (tA != null) {
                tA.setContent(val);
            }
        }

        /**
         * Transport errors are ignored, so the panel stays as it was opened.
         */
        @Override
        public void onError(Request request, Throwable exception) {
        }

        /**
         * Walks overview.clients[0].dsks and returns null at the first level that has the wrong
         * type. The "overview" and "clients" keys must be present, since their absence is not
         * checked.
         */
        protected JSONArray select(String rsp) {
            JSONValue val = JSONParser.parseStrict(rsp);
            if (val == null) {
                return null;
            }
            JSONObject obj = val.isObject();
            if (obj == null) {
                return null;
            }
            JSONObject ovw = obj.get("overview").isObject();
            if (ovw == null) {
                return null;
            }
            JSONArray cls = ovw.get("clients").isArray();
            if (cls == null) {
                return null;
            }
            JSONObject cli = cls.get(0).isObject();
            if (cli == null) {
                return null;
            }
            return cli.get("dsks").isArray();
        }
    }

    protected class TasksHandler implements ClickHandler {

        /**
         * The data name requested by this handler: tasks-fail, tasks-crit or tasks-spool, as given
         * in the constructor.
         */
        protected String destination;

        public TasksHandler(String destination) {
            this.destination = destination;
        }

        @Override
        public void onClick(ClickEvent event) {
            // All three counters and the disk gauge share the one textArea slot. Clicking a second
            // counter closes the first counter's panel instead of opening another.
            if (textArea != null) {
                remove(textArea);
                textArea = null;
            } else {
                textArea = new TasksPanel();
                add(textArea);
                EventComm.receive("overview", id, null, destination, new TasksCallback());
            }
        }
    }

    protected class TasksCallback implements RequestCallback {

        /**
         * Captured after textArea is set in the click handler, so it names the panel this request
         * was made for.
         */
        protected final Widget panel = textArea;

        @Override
        public void onResponseReceived(Request request, Response response) {
            JSONArray val = select(response.getText());
            // An unusable reply leaves the panel untouched.
            if (val == null) {
                return;
            }
            TasksPanel tA = textArea == panel && panel instanceof TasksPanel ? (TasksPanel) panel : null;
            if (tA != null) {
                tA.setContent(val);
            }
        }

        @Override
        public void onError(Request request, Throwable exception) {
        }

        protected JSONArray select(String rsp) {
            JSONValue val = JSONParser.parseStrict(rsp);
            if (val == null) {
                return null;
            }
            JSONObject obj = val.isObject();
            if (obj == null) {
                return null;
            }
            JSONObject ovw = obj.get("overview").isObject();
            if (ovw == null) {
                return null;
            }
            JSONArray cls = ovw.get("clients").isArray();
            if (cls == null) {
                return null;
            }
            // Returns the tsks value of the first client that has one. For example, clients [{},
            // {"tsks": [...]}] gives the second client's list. A tsks value that is not an array
            // yields null.
            for (int i = 0; i < cls.size(); i++) {
                JSONObject cli = cls.get(i).isObject();
                JSONValue tsks = cli.get("tsks");
                if (tsks != null) {
                    return tsks.isArray();
                }
            }
            return null;
        }
    }
}
