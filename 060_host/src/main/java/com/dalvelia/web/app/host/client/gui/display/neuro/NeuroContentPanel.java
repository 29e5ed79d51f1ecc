package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;

/**
 * Can be used to differ
 * neuro specific panels from non neuro panels.
 *
 */
public class NeuroContentPanel extends AbsolutePanel implements IHPNoRemove {

	public NeuroContentPanel() {
		
	}

}
