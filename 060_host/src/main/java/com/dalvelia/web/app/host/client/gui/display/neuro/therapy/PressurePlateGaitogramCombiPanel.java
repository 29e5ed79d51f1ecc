/*
 * Shows the pressure plate and gaitogram views together: one fills the area, the other sits in a
 * bordered square inset at the bottom-right corner. The state field picks which is large;
 * updatePanelOwnership re-parents both views into the big and small containers, then
 * updatePixelSize lays them out from the last size given to setPixelSize, then repaint refreshes
 * both. Clicking the big view shrinks the inset, and clicking the inset restores it or swaps the
 * views. Painting and the static view flag go to both views.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;

public class PressurePlateGaitogramCombiPanel extends AbsolutePanel
		implements INeuroTherapyPanel, IDecorated {
	
	/**
	 * Drawn around the inset, subtracted twice from its inner size and once from its offset to the
	 * right and bottom edges.
	 */
	private static final int borderSizePx = 1;

	private PressurePlatePanel ppPanel;
	private GaitogramPanel gaitPanel;

	private FocusPanel bigPanelContainer;
	private FocusPanel smallPanelContainer;

	private Panel bigPanel;
	private Panel smallPanel;

	/**
	 * 0 makes the pressure plate view large, 1 the gaitogram.
	 */
	private int state = 0;
	/**
	 * Both stay 0 until setPixelSize is called, so an earlier layout clamps the inset to its 10
	 * pixel minimum.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;
	private double smallPanelRatio = 0.5;
	private boolean staticView = false;
	/**
	 * When true the inset shrinks to a tenth of the area.
	 */
	private boolean miniPanelActive = false;
	private boolean allowPanelOverlap = false;

	public PressurePlateGaitogramCombiPanel() {
		super();

		// create containers with stylings
		bigPanelContainer = new FocusPanel();
		bigPanelContainer.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handleBigPanelClick();
			}
		});
		
		smallPanelContainer = new FocusPanel();
		smallPanelContainer.getElement().getStyle().setBorderStyle(Style.BorderStyle.SOLID);
		smallPanelContainer.getElement().getStyle().setBorderWidth(borderSizePx, Style.Unit.PX);
		smallPanelContainer.getElement().getStyle().setBorderColor("rgba(0,0,0,0.25)");
		smallPanelContainer.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		smallPanelContainer.getElement().getStyle().setProperty("boxShadow", "-5px -5px 10px 1px rgba(0,0,0,0.25)");
		smallPanelContainer.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handleSmallPanelClick();
			}
		});

		// create panels
		ppPanel = new PressurePlatePanel();
		gaitPanel = new GaitogramPanel();

		add(bigPanelContainer);
		add(smallPanelContainer);

		// Must precede any layout, since updatePixelSize sizes bigPanel and smallPanel, which are
		// null until set here.
		updatePanelOwnership();
		updateViewState();
	}

	//
	// API
	//

	public GaitogramPanel getGaitogramPanel() {
		return gaitPanel;
	}

	public PressurePlatePanel getPressurePlatePanel() {
		return ppPanel;
	}
	
	/**
	 * Read only in updatePixelSize, so it applies from the next resize, click or switch.
	 */
	public void setSmallPanelRatio(double ratio) {
		this.smallPanelRatio = ratio;
	}
	
	public void setAllowPanelOverlap(boolean allow) {
		this.allowPanelOverlap = allow;
	}

	public void setPanelVisible(int panelId) {
		// Ids above 1 are ignored.
		if (panelId > 1)
			return;

		state = panelId;

		updatePanelOwnership();
		updatePixelSize();
		repaint();
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		// The decorator is not kept; this only enables the menu that fillMenu supplies.
		decorator.setMenuAvailable(true);
	}

	@Override
	public void fillMenu(final PopupPanel popup) {
		MenuBar menu = new MenuBar(true);

		// menu items
		String txtView = staticView ? "Dynamic View" : "Static View";
		// The label is chosen when the menu is filled, naming the mode the click switches to.
		MenuItem itemView = new MenuItem(txtView, true, new Command() {
			@Override
			public void execute() {
				popup.hide();
				executeStaticDynamicSwitch();
			}
		});
		
		MenuItem eventView = new MenuItem("Toggle Events", true, new Command() {
			@Override
			public void execute() {
				popup.hide();
				gaitPanel.setShowEvents(!gaitPanel.getShowEvents());
			}
		});

		// menu population
		menu.addItem(itemView);
		menu.addItem(eventView);
		menu.setVisible(true);

		popup.add(menu);
	}

	//
	// PANEL SWITCHING
	//

	protected void handleBigPanelClick() {
		miniPanelActive = true;
		updatePixelSize();
		repaint();
	}

	protected void handleSmallPanelClick() {
		
		// A click on a shrunk inset only restores its size; a click on a full inset swaps the
		// views.
		if (miniPanelActive) {
			miniPanelActive = false;
			updatePixelSize();
			repaint();
		}
		else {
			switchPanels();
		}
	}

	protected void executeStaticDynamicSwitch() {
		this.staticView = !this.staticView;
		updateViewState();
	}

	private void updateViewState() {
		gaitPanel.setStaticView(staticView);
		ppPanel.setStaticView(staticView);
	}

	protected void switchPanels() {
		state = (state + 1) % 2;
		updatePanelOwnership();
		updatePixelSize();
		repaint();
	}

	private void updatePanelOwnership() {
		// panel ownership
		ppPanel.removeFromParent();
		gaitPanel.removeFromParent();

		if (state == 0) {
			bigPanel = ppPanel;
			smallPanel = gaitPanel;
		} else {
			bigPanel = gaitPanel;
			smallPanel = ppPanel;
		}

		// panel placement
		bigPanelContainer.add(bigPanel);
		smallPanelContainer.add(smallPanel);
	}
	
	//
	// OVERRIDDEN
	//
	
	@Override
	public void setPixelSize(int w, int h){
		super.setPixelSize(w, h);
		// Kept so clicks and switches can redo the layout without a new size from outside.
		lastWidth = w;
		lastHeight = h;
		updatePixelSize();
	}

	private void updatePixelSize() {

		int w = lastWidth;
		int h = lastHeight;

		// smaller surface and proportions
		int smallW = (int) Math.max(10, w * smallPanelRatio);
		// E.g. 800x600 with ratio 0.5 gives 400x300, squared to 300, placed at 499,299; shrunk,
		// 80x60 becomes 60 at 739,539.
		int smallH = (int) Math.max(10, h * smallPanelRatio);
		if (miniPanelActive){
			smallW = Math.max(10, w/10);
			smallH = Math.max(10, h/10);
		}

		// create square panels
		int minWH = Math.min(smallW, smallH);
		smallW = smallH = minWH;

		// AbsolutePanel placement
		this.setWidgetPosition(bigPanelContainer, 0, 0);
		this.setWidgetPosition(smallPanelContainer, w - smallW - borderSizePx, h - smallH - borderSizePx);

		// panel parents surface
		bigPanelContainer.setPixelSize(w, h);
		smallPanelContainer.setPixelSize(smallW, smallH);

		// panel inner surface
		if(allowPanelOverlap) bigPanel.setPixelSize(w, h);
		else bigPanel.setPixelSize(w - smallW, h); // OVERLAP: set to (w, h)
		// Unless overlap is allowed, the big view above loses the inset's width (800 minus 300
		// gives 500); the inset view leaves room for the border on both sides, 298x298 in a 300
		// pixel inset.
		smallPanel.setPixelSize(smallW - 2*borderSizePx, smallH - 2*borderSizePx);
	}

	@Override
	public void repaint() {
		ppPanel.repaint();
		gaitPanel.repaint();
	}

	@Override
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		ppPanel.paintContent(plateData, dataTimeMillis);
		gaitPanel.paintContent(plateData, dataTimeMillis);
	}

}
