package com.dalvelia.web.usecases.client.internal.baby.cropping;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.handler.BackClick;
import com.dalvelia.web.usecases.client.internal.baby.menu.BabyMenu;

/**
 * The CroppingMenu class (submenu)
 *
 */
public class CroppingMenu extends BabyMenu {
	protected Image btnBack, btnUndo, btnManual, btnAuto, btnHelp;
	
	/**
	 * Creates a new CroppingMenu object.
	 *
	 * @param pgs Callback interface to switch to other mode panel.
	 */
	public CroppingMenu(IPageSwitchCallback pgs) {
		setStylePrimaryName("cropping-menu");
		btnBack = new Image("icons/btnHome.png");
		addFixed(btnBack, "Back", new BackClick(pgs));
		btnUndo = new Image("icons/btnUndo.png");
		// Undo gets no click handler, so the button shows but does nothing on click.
		addFixed(btnUndo, "Undo", null);
		btnManual = new Image("icons/btnManualST.png");
		addFixed(btnManual, "Manual cropping", new ManualClick());
		btnAuto = new Image("icons/btnAutoST.png");
		addFixed(btnAuto, "Automatic cropping", new AutoClick());
		btnHelp = new Image("icons/btnHelp2.png");
		addFixed(btnHelp, "Help",new HelpClick());
	}	
	
	/**
	 * Manual and automatic cropping handlers have empty bodies, so these buttons react to nothing
	 * yet.
	 */
	private class ManualClick implements ClickHandler {
		public void onClick(ClickEvent event) {
			//TODO Manual Cropping
		}	
	}
	
	private class AutoClick implements ClickHandler {
		public void onClick(ClickEvent event) {
			//TODO Automatic Cropping
		}
	}
	
	/**
	 * Helper ClickHandler for opening a small dialog
	 * with information about this page.
	 *
	 *
	 */
	private class HelpClick implements ClickHandler {
		public void onClick(ClickEvent event) {
			// Each click builds a new dialog instead of reusing one.
			new CroppingHelpDialog().center();
		}
		
	}
}
