package com.dalvelia.ui.gwtk.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.ds.GwtkDsWidget;
import com.dalvelia.ui.gwtk.dss.GwtkDssWidget;
import com.dalvelia.ui.gwtk.ui.GwtkUIWidget;
import com.dalvelia.ui.layout.RuntimeLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

public class GwtkPGWidgetTest {

	/**
	 * Display sets 1 and 2 scroll together as the hanging protocol's synchronized scrolling says:
	 * a navigation of either reaches both, one of display set 3 only itself.
	 */
	@Test
	public void syncedDisplaySetsScrollTogether() throws Exception {
		Launcher.fillRegistry();
		EventManager man = EventManager.getInstance("pg1");
		Set<String> reached = ConcurrentHashMap.newKeySet();
		for (int ds = 1; ds <= 3; ds++) {
			String path = "ch.9.navi.ds" + ds;
			man.register(EventManager.createEventHandlerProvider(handler(() -> reached.add(path))), path);
		}
		DicomObject sync = new BasicDicomObject();
		sync.putInts(Tag.DisplaySetScrollingGroup, VR.US, new int[] { 1, 2 });
		WidgetDescr pgDesc = new WidgetDescr("PresentationGroup");
		pgDesc.put("chan", "9");
		RuntimeLayout.updateLinks(pgDesc, null, 3);
		RuntimeLayout.updateSyncs(pgDesc, List.of(sync), 3);
		GwtkPGWidget pg = new GwtkPGWidget(pgDesc);
		pg.addWidget(new GwtkUIWidget(new WidgetDescr("UserInterface")));
		GwtkDssWidget dss = new GwtkDssWidget(new WidgetDescr("DisplaySets"));
		pg.addWidget(dss);
		for (int ds = 1; ds <= 3; ds++) {
			WidgetDescr dsDesc = new WidgetDescr("DisplaySet");
			dsDesc.put("id", "" + ds);
			dss.addWidget(new GwtkDsWidget(dsDesc));
		}
		IEvent start = man.createEvent(EventManager.getEventId("start"));
		start.setDestination(EventManager.createEventHandlerProvider(handler(pg::start)), null);
		start.sendSync();

		navigate(man, "ch.9.naviui.ds2");
		assertEquals(Set.of("ch.9.navi.ds1", "ch.9.navi.ds2"), reached);
		reached.clear();
		navigate(man, "ch.9.naviui.ds3");
		assertEquals(Set.of("ch.9.navi.ds3"), reached);
	}

	/**
	 * A display set that is finished, as when its presentation group is left, and started again on
	 * return asks the markup handler for its demographics and orientation markups again.
	 */
	@Test
	public void restartedDisplaySetCreatesItsMarkupsAgain() throws Exception {
		Launcher.fillRegistry();
		EventManager man = EventManager.getInstance("pg2");
		int eventCreate = EventManager.getEventId("createMarkup");
		List<Object> created = new java.util.concurrent.CopyOnWriteArrayList<Object>();
		man.register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (event.getEventId() == eventCreate) {
					created.add(((Object[]) event.getPayload())[0]);
					result.put("markup.id", created.size());
				}
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "markup.handler");
		WidgetDescr dsDesc = new WidgetDescr("DisplaySet");
		dsDesc.put("id", "1");
		DicomObject displaySet = new BasicDicomObject();
		displaySet.putInt(Tag.DisplaySetNumber, VR.US, 1);
		dsDesc.put("demographics", new java.util.HashMap<String, Object>(java.util.Map.of("chan", "9", "ds", displaySet)));
		GwtkDsWidget ds = new GwtkDsWidget(dsDesc);
		IEvent cycle = man.createEvent(EventManager.getEventId("start"));
		cycle.setDestination(EventManager.createEventHandlerProvider(handler(() -> {
			ds.start();
			ds.finish();
			ds.start();
		})), null);
		cycle.sendSync();

		assertEquals(List.of("Markup.Demographics", "Markup.Orientation", "Markup.Demographics", "Markup.Orientation"), created);
	}

	protected static void navigate(EventManager man, String path) {
		IEvent e = man.createEvent(EventManager.getEventId("action.img.navi"));
		e.setDestination(null, path);
		e.sendSync();
	}

	protected static IEventHandler handler(Runnable run) {
		return new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				run.run();
			}
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		};
	}
}
