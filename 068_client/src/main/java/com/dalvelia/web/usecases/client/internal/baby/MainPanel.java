/*
 * Hosts the Baby views and switches between them. The display view stays attached, while the
 * cropping, capture and gallery views are each attached only while shown. switchTo takes a page
 * name, or null for the display, swaps the container style and hides the outgoing page half a
 * second later. The constructor also registers the menu resize handler with the window and calls
 * it once directly with no event.
 */
package com.dalvelia.web.usecases.client.internal.baby;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.usecases.client.internal.baby.capture.Capture;
import com.dalvelia.web.usecases.client.internal.baby.cropping.Cropping;
import com.dalvelia.web.usecases.client.internal.baby.display.Display;
import com.dalvelia.web.usecases.client.internal.baby.gallery.Gallery;
import com.dalvelia.web.usecases.client.internal.baby.menu.BabyMenuResizeHandler;

/**
 *
 * Main layout has several self-contained Panels that get called out and flip 
 * : Display is main panel
 *
 */
public class MainPanel extends AbsolutePanel implements IPageSwitchCallback {

	protected Display display;
	protected Cropping cropping;
	protected Capture capture;
	protected Gallery gallery;

	protected Page curr = null; // currently shown sub-panel

	public MainPanel(String locale) {

		Style style = this.getElement().getStyle(); 
		style.clearPosition(); 
		style.clearOverflow(); 
		Window.enableScrolling(false);

		setStylePrimaryName("main-panel");
		display = new Display(this,locale);
		add(display);
		cropping = new Cropping(this);
		capture = new Capture(this,locale);
		gallery = new Gallery(this);

		Window.addResizeHandler(BabyMenuResizeHandler.getInstance());
		BabyMenuResizeHandler.getInstance().onResize(null);

	}

	@Override
	public void  switchTo(String page) {

		// With null, the display is shown again and the last sub-page stays attached but is
		// restyled as hidden after the delay.
		if(page==null) {
			display.show();
			setStylePrimaryName("main-panel");
			hide(curr,page);
		} else {
			if(curr!=null) {
				// Removing the previous page first keeps at most one sub-page attached besides the
				// display.
				this.remove(curr); // this is to hide the panel entirely
				curr = null;
			}
			if("cropping".equals(page)) curr = cropping;
			else if ("capture".equals(page)) curr = capture;
			else if ("gallery".equals(page)) curr = gallery;
			curr.show(); // restore its own style
			this.add(curr);
			setStylePrimaryName("main-panel-hidden");
			hide(display,page);
		}
	}

	private void hide(final Page p,final String replace) {
		if(p==null) return;

		Timer timer = new Timer() {
			public void run() {
				p.hide(replace);
			}
		};
		// Schedule the timer to run once in 0.5 seconds.
		timer.schedule(500);

	}

}
