package com.dalvelia.ui.layout;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layout of a study of four series from the program's start, as the compare client drives it:
 * the hanging protocol "Comparison" shows the first series, the client adds the image sets of the
 * others by their tokens, the squared fill puts the four display sets in a 2x2 grid, choosing the
 * vertical layout re-fills them one below the other.
 */
public class LayoutHandlerTest {

	@Test
	public void addedImageSetsAreFilledAndRefilledByChosenLayout(@TempDir Path dir) throws Exception {
		for (int s = 1; s <= 4; s++) {
			DicomObject dcm = image("1.2.3", "1.2.3." + s, "1.2.3." + s + ".1");
			dcm.putString(Tag.Modality, VR.CS, "OT");
			Files.write(dir.resolve(s + ".dcm"), bytes(dcm));
		}
		TestServer.base();
		EventManager man = EventManager.getInstance("ly1");
		Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
		int eventAvail = EventManager.getEventId("headless.tokens.avail");
		man.register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (event.getEventId() == eventAvail && event.getPayload() != null) {
					JSONObject token = (JSONObject) event.getPayload();
					tokens.put(token.getString("isKey"), token);
				}
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "ch.0.headless.tokens");
		// the layout handler tells its layout once it has the image sets of the protocol
		List<Object> layouts = new java.util.concurrent.CopyOnWriteArrayList<Object>();
		man.register(EventManager.createEventHandlerProvider(new DataTestSupport.Handler(e -> layouts.add(e.getPayload()))), "ch.0.layout.notify");
		send(man, "headless.tokens.start", null, "ch.0.headless.handler");
		assertEquals(200, get("va/cmd/control?sId=ly1&hp=Comparison&load=folder://" + dir, User).status);
		for (int i = 0; i < 600 && (tokens.size() < 4 || displaySets(man).isEmpty() || layouts.isEmpty()); i++)
			Thread.sleep(100);
		assertEquals(1, displaySets(man).size());
		assertEquals("Comparison", pg(man).getDescr().get("hpName"));

		for (JSONObject token : new ArrayList<JSONObject>(tokens.values()))
			if (token.getInt("dspNr") < 0)
				send(man, "action.select.instance", token, "ch.0.layout.handler");
		List<double[]> boxes = boxes(man);
		assertEquals(4, boxes.size());
		assertTrue(boxes.stream().anyMatch(b -> b[0] == 0.5 && b[1] == 0.5 && b[2] == 1 && b[3] == 1), "2x2");

		send(man, "action.select.layout", new JSONObject().put("lyt", "vertical"), "ch.0.layout.handler");
		boxes = boxes(man);
		assertTrue(boxes.stream().anyMatch(b -> b[0] == 0 && b[1] == 0.75 && b[2] == 1 && b[3] == 1), "4x1");

		// the display sets added above went into the session's copy of the protocol, not into
		// "Comparison" itself: a new session starts again with one display set
		EventManager man2 = EventManager.getInstance("ly2");
		assertEquals(200, get("va/cmd/control?sId=ly2&hp=Comparison&load=folder://" + dir, User).status);
		for (int i = 0; i < 600 && displaySets(man2).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, displaySets(man2).size());
	}

	/**
	 * A one-up protocol of the first of two CT series; the image set the viewer adds from its token
	 * gets the presets of the protocol shown, so every view of the new display set has a transfer
	 * function.
	 */
	@Test
	public void imageSetAddedFromTokenGetsItsPreset(@TempDir Path dir) throws Exception {
		for (int s = 1; s <= 2; s++)
			Files.write(dir.resolve(s + ".dcm"), bytes(image("1.2.3", "1.2.3." + s, "1.2.3." + s + ".1")));
		TestServer.base();
		EventManager man = EventManager.getInstance("ly3");
		List<JSONObject> hidden = new java.util.concurrent.CopyOnWriteArrayList<JSONObject>();
		man.register(EventManager.createEventHandlerProvider(new DataTestSupport.Handler(e -> {
			if (e.getEventId() == EventManager.getEventId("headless.tokens.avail") && e.getPayload() != null
					&& ((JSONObject) e.getPayload()).getInt("dspNr") < 0)
				hidden.add((JSONObject) e.getPayload());
		})), "ch.0.headless.tokens");
		send(man, "headless.tokens.start", null, "ch.0.headless.handler");
		assertEquals(200, get("va/cmd/control?sId=ly3&hp=One%20up&load=folder://" + dir, User).status);
		for (int i = 0; i < 600 && (hidden.isEmpty() || displaySets(man).isEmpty()); i++)
			Thread.sleep(100);
		send(man, "action.select.instance", hidden.get(0), "ch.0.layout.handler");

		List<IRenderer> views = new ArrayList<IRenderer>();
		for (int i = 0; i < 100 && (views.isEmpty() || views.stream().anyMatch(r -> r.getRendererStateProvider().getRendererState().getTf() == null)); i++) {
			Thread.sleep(100);
			views.clear();
			@SuppressWarnings("unchecked")
			Iterator<IEventHandler> itr = ((IEventHandlerProvider<IEventHandler>) man.getRegistry().get()).iterator(null, "ch.0.ds.2.front");
			itr.forEachRemaining(h -> {
				if (h instanceof IRenderer)
					views.add((IRenderer) h);
			});
		}
		assertEquals(2, displaySets(man).size());
		assertTrue(!views.isEmpty() && views.stream().allMatch(r -> r.getRendererStateProvider().getRendererState().getTf() != null));
	}

	protected static void send(EventManager man, String event, Object payload, String path) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, path);
		e.sendSync();
	}

	protected static IWidget pg(EventManager man) {
		IEvent e = man.createEvent(EventManager.getEventId("accessGuiRoot"));
		e.setDestination(null, "ch.0.gui.access");
		return ((IGuiRoot) e.sendSync().get("guiRoot")).getPresentationGroup("0");
	}

	protected static List<? extends IWidget> displaySets(EventManager man) {
		IWidget pg = pg(man);
		return pg == null ? List.of() : LayoutUtil.getDisplaySets(pg).getChildren();
	}

	/**
	 * fromX, fromY, toX, toY of the image box of each display set.
	 */
	protected static List<double[]> boxes(EventManager man) {
		List<double[]> boxes = new ArrayList<double[]>();
		for (IWidget ds : displaySets(man)) {
			WidgetDescr d = ds.getChildren().get(0).getChildren().get(0).getDescr();
			boxes.add(new double[] { Double.parseDouble((String) d.get("fromX")), Double.parseDouble((String) d.get("fromY")),
					Double.parseDouble((String) d.get("toX")), Double.parseDouble((String) d.get("toY")) });
		}
		return boxes;
	}
}
