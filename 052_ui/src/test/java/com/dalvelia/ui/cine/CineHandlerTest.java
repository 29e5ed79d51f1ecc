package com.dalvelia.ui.cine;

import static com.dalvelia.data.DataTestSupport.bytes;
import static com.dalvelia.data.DataTestSupport.image;
import static com.dalvelia.servlets.TestServer.User;
import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.TestServer;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.INaviHandlerProvider;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.navi.NavigationHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A series of three images in one tile, from the program's start: the "next" action of a key
 * shortcut steps to the next image, cine runs through all images and starts over, and stops when
 * toggled again.
 */
public class CineHandlerTest {

	@Test
	public void nextStepsAndCineRunsAndStops(@TempDir Path dir) throws Exception {
		for (int i = 1; i <= 3; i++) {
			DicomObject dcm = image("1.2.3", "1.2.3.4", "1.2.3.4." + i);
			dcm.putInt(Tag.InstanceNumber, VR.IS, i);
			Files.write(dir.resolve(i + ".dcm"), bytes(dcm));
		}
		TestServer.base();
		EventManager man = EventManager.getInstance("ci1");
		assertEquals(200, get("va/cmd/control?sId=ci1&load=folder://" + dir, User).status);
		NavigationHandler navi = null;
		for (int i = 0; i < 600 && (navi = navigation(man)) == null; i++)
			Thread.sleep(100);
		assertNotNull(navi);
		assertEquals(0, navi.getNaviIdx());

		// as the key shortcut of "action.img.navi.next" sends it, once the tile has its images (the
		// navigation takes events when the protocol has given it its renderers)
		for (int i = 0; i < 100 && navi.getNaviIdx() == 0; i++) {
			send(man, "action.img.navi.next", new JSONObject().put("payload", "next"), "ch.0.naviui.ds1");
			if (navi.getNaviIdx() == 0)
				Thread.sleep(100);
		}
		assertEquals(1, navi.getNaviIdx());

		send(man, "action.img.cine", new JSONObject().put("payload", "1"), "ch.0.cine.handler");
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < 100 && shown.size() < 3; i++) {
			shown.add(navi.getNaviIdx());
			Thread.sleep(20);
		}
		assertEquals(Set.of(0, 1, 2), shown);

		send(man, "action.img.cine", new JSONObject().put("payload", "1"), "ch.0.cine.handler");
		Thread.sleep(200);
		int stopped = navi.getNaviIdx();
		Thread.sleep(300);
		assertEquals(stopped, navi.getNaviIdx());
		assertTrue(stopped >= 0 && stopped < 3);
	}

	protected static void send(EventManager man, String event, Object payload, String path) {
		IEvent e = man.createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, path);
		e.sendSync();
	}

	/**
	 * The navigation of the image box of display set 1, null before the presentation group is there.
	 */
	protected static NavigationHandler navigation(EventManager man) {
		IEvent e = man.createEvent(EventManager.getEventId("accessGuiRoot"));
		e.setDestination(null, "ch.0.gui.access");
		IWidget pg = ((IGuiRoot) e.sendSync().get("guiRoot")).getPresentationGroup("0");
		if (pg == null)
			return null;
		IWidget ibx = pg.getChildren().get(1).getChildren().get(0).getChildren().get(0).getChildren().get(0);
		return ((INaviHandlerProvider) ibx).getNaviHandler();
	}
}
