/*
 * Main query area: a vertical plane starts with one initial QueryBar. Each time a bar reports a
 * chosen patient through newQuery, a fresh non-initial bar is inserted so another search can
 * start.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.query.data.Patient;
import com.dalvelia.web.app.dcm.client.query.login.Login;

public class QueryPanel extends SimplePanel implements DragOverHandler,
		IResizeable, ResizeHandler, IUplink {
	protected VerticalPanel querysPlane;

	public QueryPanel() {
		setStylePrimaryName("query-main");
		addStyleName("plugin-bgnd");
		addDomHandler(this, DragOverEvent.getType());
		initialize();
	}

	private void initialize() {
		querysPlane = new VerticalPanel();
		querysPlane.setStylePrimaryName("gridsplane");
		add(querysPlane);
		// This panel is the bar's uplink, so patient selections come back to newQuery.
		querysPlane.add(new QueryBar(this, true));
        Login.addUIHook(querysPlane);
	}

	@Override
	public void onResize(ResizeEvent event) {
	}

	@Override
	public void onDragOver(DragOverEvent event) {
	}

	@Override
	protected void onLoad() {
	}

	public void onUnload() {
	}

	@Override
	public void onResize(int width, int height) {
	}

	@Override
    public void newQuery(Patient pat) {
        if (!HashParams.isRestrictedContext()) {
            // In a restricted context no further bar is added; otherwise the new bar goes into the
            // slot that Login.getFirstFreeIndex reports.
            querysPlane.insert(new QueryBar(this, false), Login.getFirstFreeIndex());
        }
    }
	
}
