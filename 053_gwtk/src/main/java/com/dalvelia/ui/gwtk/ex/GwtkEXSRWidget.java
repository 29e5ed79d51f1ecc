/*
 * Container that, on start, activates the descriptor's navigation handler and registers two
 * LinkedDSMapper handlers for the "rendererDirty" event, one on the data set's front path and one
 * on its back path. The mappers list records what was registered so that unregister can remove it.
 * start unregisters first, so a repeated start does not leave earlier mappers registered, and
 * finish unregisters and then deactivates the handler.
 */
package com.dalvelia.ui.gwtk.ex;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.ui.INaviHandlerProvider;
import com.dalvelia.ui.LinkedDSMapper;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.navi.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class GwtkEXSRWidget extends GwtkContainerWidget implements INaviHandlerProvider {

	protected List<IEventHandlerProvider<IEventHandler>> mappers = new ArrayList<IEventHandlerProvider<IEventHandler>>();
	protected NavigationHandler naviHan;

	public GwtkEXSRWidget(WidgetDescr descr) {
		super(descr, 5L);
		// start and finish use naviHan without a null check, so the descriptor must supply it.
		naviHan = (NavigationHandler) descr.get("naviHan");
	}

	@Override
	public NavigationHandler getNaviHandler() {
		return naviHan;
	}

	public void start() {
		unregister();

		naviHan.activate();

		EventManager man = EventManager.getInstance();
		String chan = (String) descr.get("chan");
		int dsNr = (Integer) descr.get("dsNr");
		int[] eventsU = new int[] { EventManager.getEventId("rendererDirty") };

		LinkedDSMapper mapper = LinkedDSMapper.createMapper(dsNr, null, eventsU, null, ".front", chan);
		mappers.add((IEventHandlerProvider<IEventHandler>) mapper);
		// E.g. chan "A" and dsNr 2 register at "ch.A.ui.ds.2.front".
		man.register((IEventHandlerProvider) mapper, "ch." + chan + ".ui.ds." + dsNr + ".front");

		mapper = LinkedDSMapper.createMapper(dsNr, null, eventsU, null, ".back", chan);
		mappers.add((IEventHandlerProvider<IEventHandler>) mapper);
		man.register((IEventHandlerProvider) mapper, "ch." + chan + ".ui.ds." + dsNr + ".back");

		super.start();
	}

	public void finish() {
		super.finish();
		unregister();

		naviHan.deactivate();
	}

	protected void unregister() {
		EventManager man = EventManager.getInstance();
		for (int i = 0; i < mappers.size(); i++) {
			man.unregister(mappers.get(i));
		}
		// Cleared so that a later call does not unregister the same mappers again.
		mappers.clear();
	}
}
