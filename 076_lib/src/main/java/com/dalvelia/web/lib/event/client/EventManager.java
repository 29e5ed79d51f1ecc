package com.dalvelia.web.lib.event.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.event.client.internal.Event;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The browser twin of the server's event manager of one session. Events go to the event servlet
 * (<code>/va/cmd/event</code>: <code>eId</code>, <code>eDest</code>, <code>eDiscard</code>,
 * <code>ePersist</code>, <code>eSend</code>, the payload as JSON body); handlers are registered at
 * the event handler servlet (<code>/va/cmd/eventhandler</code>, <code>action=register|poll|unregister</code>,
 * <code>mId</code>, <code>path</code>, <code>hId</code>), which delivers their events to the poll
 * as <code>[{"id":hId,"event":{"eId":..,"payload":..}}]</code>.
 */
public class EventManager {

	/** The path of the servlets on the host */
	protected static final String CmdPath = "/va/cmd/";

	/** Wait in ms before a failed poll or a reconnect is tried again */
	protected static final int RetryDelay = 2000;

	protected static EventManager instance;

	/**
	 * Sets the session the events of this page belong to.
	 *
	 * @param sId the session id, null for the session of the page's cookie
	 * @param jId the job id, passed along with the requests if not null
	 * @param host the host name of the servlets, null for the page's own host
	 * @param port the port, null or empty for the default one
	 * @param auth the value of the Authorization header, null for none
	 */
	public static void initialize(String sId, String jId, String host, String port, String auth) {
		initialize(sId, jId, host, port, auth, false);
	}

	/**
	 * @param secureMode the session id travels in the If-Match header instead of the query
	 */
	public static void initialize(String sId, String jId, String host, String port, String auth, boolean secureMode) {
		initialize(sId, jId, host, port, auth, secureMode, true);
	}

	/**
	 * @param hostSwitch the host and port the server names on registering are used from then on
	 */
	public static void initialize(String sId, String jId, String host, String port, String auth, boolean secureMode,
			boolean hostSwitch) {
		instance = new EventManager(sId, jId, host, port, auth, secureMode, hostSwitch);
	}

	/**
	 * Without initialize, the manager talks to the page's own host in the session of its cookie.
	 */
	public static EventManager getInstance() {
		if (instance == null)
			instance = new EventManager(null, null, null, null, null, false, true);
		return instance;
	}

	protected static class Registration {
		protected IEventHandler handler;
		protected String path;
		protected String hId;

		protected Registration(IEventHandler handler, String path) {
			this.handler = handler;
			this.path = path;
		}
	}

	protected static class ResultInfo implements IResultInfo {
		protected Map<String, JSONValue> results = new HashMap<String, JSONValue>();

		@Override
		public JSONValue get(String key) {
			return results.get(key);
		}
	}

	protected String sId;
	protected String jId;
	protected String host;
	protected String port;
	protected String auth;
	protected boolean secureMode;
	protected boolean hostSwitch;

	/** Names this page's client context at the event handler servlet */
	protected String mId;
	protected List<Registration> registrations = new ArrayList<Registration>();
	protected boolean polling = false;
	protected boolean terminated = false;

	protected EventManager(String sId, String jId, String host, String port, String auth, boolean secureMode,
			boolean hostSwitch) {
		this.sId = sId;
		this.jId = jId;
		this.host = host;
		this.port = port;
		this.auth = auth;
		this.secureMode = secureMode;
		this.hostSwitch = hostSwitch;
		this.mId = createManagerId();
	}

	protected static String createManagerId() {
		return "m" + System.currentTimeMillis() + "_" + Random.nextInt(1000000);
	}

	public IEvent createEvent(String eventId) {
		return new Event(eventId);
	}

	public String getSessionId() {
		return sId;
	}

	public String getJId() {
		return jId;
	}

	/**
	 * The session part for URLs the browser loads itself (images, downloads), with its leading "&".
	 */
	public String getSessionUrl() {
		return (sId != null ? "&sId=" + sId : "") + (jId != null ? "&jId=" + jId : "");
	}

	/**
	 * The URL that turns a request (e.g. a posted form) into the given event.
	 */
	public String getEventURL(String eventId, String destination) {
		return getBase() + "event?" + (sId != null ? "sId=" + sId + "&" : "") + (jId != null ? "jId=" + jId + "&" : "")
				+ "eId=" + eventId + "&eDest=" + destination;
	}

	public void sendAsync(Event event) {
		send(event, null);
	}

	public void sendAsync(Event event, ICallbackHandler callback) {
		send(event, callback);
	}

	/**
	 * Registers the handler for the events of the path.
	 */
	public void register(IEventHandler handler, String path) {
		register(handler, new String[] { path });
	}

	/**
	 * Registers the handler for the events of all paths.
	 */
	public void register(IEventHandler handler, String[] paths) {
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			if (i > 0)
				path.append(',');
			path.append(paths[i]);
		}
		Registration reg = new Registration(handler, path.toString());
		registrations.add(reg);
		sendRegister(reg);
	}

	/**
	 * Unregisters every registration of the handler.
	 */
	public void unregister(IEventHandler handler) {
		for (int i = 0; i < registrations.size(); i++) {
			Registration reg = registrations.get(i);
			if (reg.handler == handler) {
				registrations.remove(i--);
				// a registration still waiting for its id is unregistered when the id arrives
				if (reg.hId != null)
					sendUnregister(reg.hId);
			}
		}
	}

	/**
	 * Unregisters all handlers: the server drops this page's client context, which ends the poll.
	 */
	public void unregister() {
		registrations.clear();
		sendUnregister(null);
	}

	/**
	 * Ends all communication of this manager.
	 */
	public void terminate() {
		terminated = true;
		unregister();
	}

	// Sending ----------------------------------------------------------------

	protected void send(Event event, final ICallbackHandler callback) {
		if (terminated)
			return;
		StringBuilder url = new StringBuilder(getBase()).append("event").append(getQuery());
		url.append("eId=").append(event.getEventId());
		if (event.getDestination() != null)
			url.append("&eDest=").append(event.getDestination());
		url.append("&eDiscard=").append(event.getDiscardInfo().name());
		if (event.isPersistent())
			url.append("&ePersist=true");
		if (callback != null)
			url.append("&eSend=callback");

		// A payload travels as JSON in the body
		String body = toJson(event.getPayload());
		RequestBuilder builder = createBuilder(body == null ? RequestBuilder.GET : RequestBuilder.POST, url.toString());
		RequestCallback cb = new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				if (callback == null)
					return;
				ResultInfo result = parseResult(response);
				if (result != null)
					callback.eventFinished(result);
				else
					callback.eventFailed();
			}

			@Override
			public void onError(Request request, Throwable exception) {
				ConsoleLog.log(Level.WARNING, "Sending event failed: " + exception.getMessage());
				if (callback != null)
					callback.eventFailed();
			}
		};
		try {
			builder.sendRequest(body, cb);
		} catch (RequestException re) {
			cb.onError(null, re);
		}
	}

	protected static String toJson(Object payload) {
		if (payload == null)
			return null;
		if (payload instanceof JSONValue)
			return payload.toString();
		if (payload instanceof String)
			return new JSONString((String) payload).toString();
		// numbers and booleans
		return String.valueOf(payload);
	}

	/**
	 * The servlet answers with the results as [{"k":key,"v":value},...]; null for a failed request.
	 */
	protected static ResultInfo parseResult(Response response) {
		if (response.getStatusCode() != Response.SC_OK)
			return null;
		try {
			JSONArray entries = JSONParser.parseStrict(response.getText()).isArray();
			if (entries == null)
				return null;
			ResultInfo result = new ResultInfo();
			for (int i = 0; i < entries.size(); i++) {
				JSONObject entry = entries.get(i).isObject();
				result.results.put(entry.get("k").isString().stringValue(), entry.get("v"));
			}
			return result;
		} catch (Throwable th) {
			return null;
		}
	}

	// Handler registration and polling -----------------------------------------

	protected void sendRegister(final Registration reg) {
		String url = getBase() + "eventhandler" + getQuery() + "action=register&mId=" + mId + "&path=" + reg.path;
		send(url, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				if (response.getStatusCode() != Response.SC_OK) {
					ConsoleLog.log(Level.SEVERE, "Registering handler for " + reg.path + " failed: " + response.getStatusCode());
					return;
				}
				JSONObject reply = JSONParser.parseStrict(response.getText()).isObject();
				String hId = reply.get("id").isString().stringValue();
				if (!registrations.contains(reg)) {
					// unregistered while the registration was on its way (all of them: drop the context)
					sendUnregister(registrations.isEmpty() ? null : hId);
					return;
				}
				reg.hId = hId;
				// the first registration of a client context tells the real session id and maybe
				// the host to use from now on
				if (reply.containsKey("si"))
					sId = reply.get("si").isString().stringValue();
				if (hostSwitch && reply.containsKey("ht")) {
					host = reply.get("ht").isString().stringValue();
					port = reply.containsKey("pt") ? reply.get("pt").isString().stringValue() : null;
				}
				if (!polling)
					poll();
			}

			@Override
			public void onError(Request request, Throwable exception) {
				ConsoleLog.log(Level.SEVERE, "Registering handler for " + reg.path + " failed: " + exception.getMessage());
			}
		});
	}

	protected void sendUnregister(String hId) {
		String url = getBase() + "eventhandler" + getQuery() + "action=unregister&mId=" + mId
				+ (hId != null ? "&hId=" + hId : "");
		send(url, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
			}

			@Override
			public void onError(Request request, Throwable exception) {
				ConsoleLog.log(Level.WARNING, "Unregistering failed: " + exception.getMessage());
			}
		});
	}

	/**
	 * Asks for the pending events; the server holds the request until there are some (or 8 s
	 * passed). Polling goes on while handlers are registered.
	 */
	protected void poll() {
		if (terminated || registrations.isEmpty()) {
			polling = false;
			return;
		}
		polling = true;
		final long started = System.currentTimeMillis();
		String url = getBase() + "eventhandler" + getQuery() + "action=poll&mId=" + mId;
		send(url, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				if (response.getStatusCode() != Response.SC_OK) {
					retryPoll();
					return;
				}
				String text = response.getText();
				if (!handlePoll(text))
					return;
				// an empty answer at once means the server is shutting down: no busy polling
				if ("[]".equals(text) && System.currentTimeMillis() - started < RetryDelay)
					retryPoll();
				else
					poll();
			}

			@Override
			public void onError(Request request, Throwable exception) {
				retryPoll();
			}
		});
	}

	protected void retryPoll() {
		new Timer() {
			@Override
			public void run() {
				poll();
			}
		}.schedule(RetryDelay);
	}

	/**
	 * Delivers the polled events; false if polling must not go on.
	 */
	protected boolean handlePoll(String text) {
		JSONArray entries;
		try {
			entries = JSONParser.parseStrict(text).isArray();
		} catch (Throwable th) {
			entries = null;
		}
		if (entries == null) {
			retryPoll();
			return false;
		}
		for (int i = 0; i < entries.size(); i++) {
			JSONValue entry = entries.get(i);
			if (entry.isString() != null) {
				String msg = entry.isString().stringValue();
				if ("RECONNECT".equals(msg)) {
					reconnect();
				} else {
					// the client context is gone (session ended or server shut down)
					ConsoleLog.log(Level.WARNING, "Event polling ended: " + msg);
					polling = false;
				}
				return false;
			}
			JSONObject info = entry.isObject();
			deliver(info.get("id").isString().stringValue(), info.get("event").isObject());
		}
		return true;
	}

	protected void deliver(String hId, JSONObject json) {
		Event event = new Event(json.get("eId").isString().stringValue());
		event.setPayload(json.get("payload"));
		for (int i = 0; i < registrations.size(); i++) {
			Registration reg = registrations.get(i);
			if (hId.equals(reg.hId)) {
				try {
					reg.handler.handleEvent(event, null, new ResultInfo());
				} catch (Throwable th) {
					ConsoleLog.log(Level.SEVERE, "Handling event " + event.getEventId() + " failed: " + th.getMessage(), th);
				}
			}
		}
	}

	/**
	 * The session was replaced on the server: all handlers are registered anew in a new client
	 * context, after a short wait for the new session.
	 */
	protected void reconnect() {
		polling = false;
		mId = createManagerId();
		for (int i = 0; i < registrations.size(); i++)
			registrations.get(i).hId = null;
		new Timer() {
			@Override
			public void run() {
				for (int i = 0; i < registrations.size(); i++)
					sendRegister(registrations.get(i));
			}
		}.schedule(RetryDelay);
	}

	// Requests -----------------------------------------------------------------

	protected void send(String url, RequestCallback callback) {
		try {
			createBuilder(RequestBuilder.GET, url).sendRequest(null, callback);
		} catch (RequestException re) {
			callback.onError(null, re);
		}
	}

	protected RequestBuilder createBuilder(RequestBuilder.Method method, String url) {
		RequestBuilder builder = new RequestBuilder(method, url);
		if (secureMode && sId != null)
			builder.setHeader("If-Match", sId);
		if (auth != null)
			builder.setHeader("Authorization", auth);
		return builder;
	}

	/**
	 * E.g. "http://host:8080/va/cmd/", or "/va/cmd/" without a host.
	 */
	protected String getBase() {
		if (host == null)
			return CmdPath;
		String base = Window.Location.getProtocol() + "//" + host;
		if (port != null && !port.isEmpty())
			base += ":" + port;
		return base + CmdPath;
	}

	/**
	 * The start of a query with the session parts, ready for the next parameter.
	 */
	protected String getQuery() {
		StringBuilder query = new StringBuilder("?");
		if (sId != null && !secureMode)
			query.append("sId=").append(sId).append('&');
		if (jId != null)
			query.append("jId=").append(jId).append('&');
		return query.toString();
	}
}
