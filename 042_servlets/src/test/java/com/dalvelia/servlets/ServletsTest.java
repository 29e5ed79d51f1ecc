package com.dalvelia.servlets;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static com.dalvelia.servlets.TestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.atna.AtnaEventHandler;
import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.TestServer.Reply;
import com.dalvelia.thirdparty.json.Rsp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlets of the web front, over HTTP from the program's start.
 */
public class ServletsTest {

	/**
	 * As the web client sends it: JSON body, callback send; the config handler's result comes back
	 * as [{"k":..,"v":..}]. Without credentials the event is refused, except the location query.
	 */
	@Test
	public void eventReachesHandlerAndResultComesBackAsJson() throws Exception {
		String query = "va/cmd/event?sId=ev1&eId=queryConfig&eDest=cfg.handler&eDiscard=Single&eSend=callback";
		Reply reply = request(query, User, "\"application.class\"");
		assertEquals(200, reply.status);
		JSONObject entry = new JSONArray(reply.body).getJSONObject(0);
		assertEquals("application.class", entry.getString("k"));
		assertEquals("VIEW", entry.getString("v"));

		assertEquals(401, request(query, null, "\"application.class\"").status);
		assertEquals(401, request(query, "Basic dmlld2VyOng=", "\"application.class\"").status); // viewer:x

		Reply location = get("va/cmd/event?sId=ADMIN&eId=accessLocation&eSend=sync", null);
		assertEquals(200, location.status);
		assertEquals(Product.getInstance().getLocation(), new JSONArray(location.body).getJSONObject(0).getString("v"));
	}

	/**
	 * A web client registers for two paths, an event to one of them waits for its poll; an unknown
	 * or unregistered client context polls an error.
	 */
	@Test
	public void webClientRegistersAndPollsEvent() throws Exception {
		JSONObject reg = new JSONObject(get("va/cmd/eventhandler?sId=eh1&action=register&mId=m1&path=test.a,test.b", null).body);
		assertEquals("eh1", reg.getString("si"));
		String hId = reg.getString("id");

		assertEquals(200, request("va/cmd/event?sId=eh1&eId=hello&eDest=test.b", User, "{\"x\":1}").status);
		JSONArray polled = new JSONArray(get("va/cmd/eventhandler?sId=eh1&action=poll&mId=m1", null).body);
		assertEquals(hId, polled.getJSONObject(0).getString("id"));
		JSONObject event = polled.getJSONObject(0).getJSONObject("event");
		assertEquals("hello", event.getString("eId"));
		assertEquals(1, event.getJSONObject("payload").getInt("x"));

		assertEquals("[\"ERROR\"]", get("va/cmd/eventhandler?sId=eh1&action=poll&mId=other", null).body);
		get("va/cmd/eventhandler?sId=eh1&action=unregister&mId=m1", null);
		assertEquals("[\"ERROR\"]", get("va/cmd/eventhandler?sId=eh1&action=poll&mId=m1", null).body);
	}

	/**
	 * An admin page: without credentials to the login page (served from the class path), or 401/403
	 * with noLoginPage; with the user's credentials it is served.
	 */
	@Test
	public void loginCheckRefusesWithoutCredentials() throws Exception {
		Reply none = get("va/cmd/eventtrace?sId=lc1", null);
		assertEquals(302, none.status);
		assertTrue(none.location.endsWith("/va/cmd/login.html"), none.location);
		Reply login = get("va/cmd/login.html", null);
		assertEquals(200, login.status);
		assertTrue(login.body.contains("name=\"pwd\""));

		assertEquals(401, get("va/cmd/eventtrace?sId=lc1&noLoginPage=true", null).status);
		assertEquals(403, get("va/cmd/eventtrace?sId=lc1&noLoginPage=true", "Basic dmlld2VyOng=").status);

		Reply trace = get("va/cmd/eventtrace?sId=ADMIN", User);
		assertEquals(200, trace.status);
		assertTrue(trace.body.contains("servlets.eventhandler"), trace.body);
	}

	/**
	 * A rendition is handed out by its id while its slot of the cache holds it; an id whose slot a
	 * later rendition took gets the error image, not that later rendition.
	 */
	@Test
	public void renditionServletAnswersOnlyTheRenditionOfTheId() throws Exception {
		TestServer.base();
		EventManager man = EventManager.getInstance("rn1");
		for (int i = 0; i < 1100; i++) {
			IEvent e = man.createEvent(EventManager.getEventId("anounceRendition"));
			e.setPayload(new Object[] { ("r" + i).getBytes(), "text/plain" });
			e.setDestination(null, "servlet.rendition");
			e.sendSync();
		}
		assertEquals("r1099", get("va/cmd/rendition?sId=rn1&rId=1099", null).body);
		assertEquals("r600", get("va/cmd/rendition?sId=rn1&rId=600", null).body);
		assertNotEquals("r612", get("va/cmd/rendition?sId=rn1&rId=100", null).body);
	}

	@Test
	public void telemetryAnswers() throws Exception {
		Reply reply = get("va/cmd/telemetry", null);
		assertEquals(200, reply.status);
		JSONObject telemetry = new JSONObject(reply.body);
		assertEquals("OK", telemetry.getString("sys"));
		assertTrue(telemetry.getInt("ses") > 0);
	}

	/** The viewer's style of the uploader's display page (style=babyapp.css) is read from the stylesheet folder. */
	@Test
	public void displayStylesheetIsServed() throws Exception {
		Reply reply = get("va/cmd/stylesheet?filename=babyapp.css", null);
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains(".ori-up"), reply.body);
	}

	/** The uploader's display page names the sheet of its own panels, served with its module (068 Baby). */
	@Test
	public void displayPageSheetIsServedWithItsModule() throws Exception {
		Reply page = get("upl/display.html", null);
		assertTrue(page.body.contains("href=\"baby/baby.css\""), page.body);
		Reply css = get("upl/baby/baby.css", null);
		assertEquals(200, css.status);
		assertTrue(css.type.startsWith("text/css"), css.type);
	}

	/**
	 * The control servlet's load request as far as the data manager answers it.
	 */
	@Test
	public void controlServletLoadsStudyFromFolder(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("ct.dcm"), bytes(image("1.2.3", "1.2.3.4", "1.2.3.4.1")));
		String load = "va/cmd/control?sId=ctl1&applyHP=false&ret=true&load=folder://";
		Reply reply = get(load + dir, User);
		assertEquals(200, reply.status);
		assertTrue(Rsp.isSuccess(new JSONObject(reply.body)), reply.body);

		assertFalse(Rsp.isSuccess(new JSONObject(get(load + dir.resolve("missing"), User).body)));
		assertEquals(401, get(load + dir, null).status);
	}

	/**
	 * The user of a load reaches the event session it loads into, where the audit handler reads it;
	 * the second sign-in is answered by the authentication's cache.
	 */
	@Test
	public void controlServletHandsTheUserToTheSessionItLoads(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("ct.dcm"), bytes(image("1.2.3", "1.2.3.4", "1.2.3.4.1")));
		for (String sId : new String[] { "usr1", "usr2" }) {
			assertEquals(200, get("va/cmd/control?sId=" + sId + "&applyHP=false&ret=true&load=folder://" + dir, User).status);
			assertEquals("viewer", EventManager.getInstance(sId).getSessionCachedObject(AtnaEventHandler.UserId));
		}
	}

	/**
	 * The viewer window the query app opens sends no credentials: the web apps' filter (059, registered
	 * by the start) keeps the query app's in the HTTP session, and the viewer's requests of that session
	 * are granted for the user's roles (the default admin has no "display"). GWT's .nocache.js is not cached.
	 */
	@Test
	public void viewerOfTheQueryAppsSessionUsesItsCredentials() throws Exception {
		assertEquals(200, eventInSessionOfQuery(User));
		assertEquals(401, eventInSessionOfQuery("Basic " + Base64.getEncoder().encodeToString("admin:PASSWORD_PLACEHOLDER".getBytes())));
		HttpURLConnection script = (HttpURLConnection) new URL(TestServer.base() + "dcm/query/query.nocache.js").openConnection();
		assertEquals(200, script.getResponseCode());
		assertEquals("no-cache, no-store, must-revalidate", script.getHeaderField("Cache-Control"));
	}

	protected static int eventInSessionOfQuery(String authorization) throws Exception {
		HttpURLConnection query = (HttpURLConnection) new URL(TestServer.base() + "dcm/cmd/conf").openConnection();
		query.setRequestProperty("Authorization", authorization);
		assertEquals(200, query.getResponseCode());
		HttpURLConnection viewer = (HttpURLConnection) new URL(TestServer.base() + "va/cmd/event?sId=qv1&eId=hello&eDest=test.q").openConnection();
		viewer.setRequestProperty("Cookie", query.getHeaderField("Set-Cookie").split(";")[0]);
		viewer.setDoOutput(true);
		viewer.getOutputStream().write("{}".getBytes());
		return viewer.getResponseCode();
	}
}
