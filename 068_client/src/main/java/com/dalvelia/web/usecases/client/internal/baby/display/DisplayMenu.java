/*
 * Side menu of the display page with fixed buttons, two flexible buttons (Camera and Capture) and
 * two initially hidden submenus, More and Share. On each resize, the flexible buttons move between
 * this menu and the More submenu depending on how many fit, and both submenus are placed level
 * with their buttons. A click on More or Share toggles that submenu and closes the other one. The
 * page-switch and dialog buttons close the More submenu first, and Gallery, Capture and Help close
 * Share as well.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.menu.BabyMenu;

import java.util.ArrayList;
import java.util.List;

public class DisplayMenu extends BabyMenu {
	protected Image btnHome, btnGallery, btnCamera, btnCapture, btnSharing, btnMore, btnHelp;
	
	private DisplaySubmenuShare share;
	private DisplaySubmenuMore more;
	
	/**
	 * Buttons that resize may move between this menu and the More submenu, taken in the order they
	 * were added.
	 */
	protected List<Image> flexi = new ArrayList<Image>();
	protected IPageSwitchCallback pgs;
	
	public DisplayMenu(IPageSwitchCallback pgs) {
		this.pgs = pgs;
		setStylePrimaryName("display-menu");
		btnHome = new Image("icons/btnHome.png");
		addFixed(btnHome, "Home", null);
		btnGallery = new Image("icons/btnGallery.png");
		addFixed(btnGallery, "Gallery", new GalleryClick(pgs));
		btnCamera = new Image("icons/btnCamera.png");
		addFlexi(btnCamera, "Camera", new CameraClick());
		btnCapture = new Image("icons/btnVideo.png");
		addFlexi(btnCapture, "Capture", new CaptureClick(pgs));
		btnMore = new Image("icons/btnMore.png");
		addFixed(btnMore, "More", new MoreClick());
		btnSharing = new Image("icons/btnShare.png");
		addFixed(btnSharing, "Share", new ShareClick());
		btnHelp = new Image("icons/btnHelp2.png");
		addFixed(btnHelp, "Help", new HelpClick());
		
		more = new DisplaySubmenuMore(pgs);
		more.setVisible(false);
		add(more);
		
		share = new DisplaySubmenuShare(pgs);
		share.setVisible(false);
		add(share);
	}
	
	/**
	 * Besides the shared button setup, these buttons are also recorded in flexi so that resize can
	 * place them.
	 */
	protected void addFlexi(Image btn, String title, ClickHandler ch) {
		setBtn(btn, title, ch);
		flexi.add(btn);
	}
	
	@Override
	public void resize(int availHeight, int btnSize) {
		super.resize(availHeight, btnSize);
		for (int i = 0; i < flexi.size(); i++) {
			flexi.get(i).setPixelSize(btnSize, btnSize);
		}
		
		// Below 80 pixels, every flexible button goes to the More submenu.
		if (btnSize >= 80) {
			int usedHeight = getBtnsCnt() * btnSize;
			int i = 0;
			// Fills the menu while one more button still fits strictly below availHeight. With
			// availHeight 600, btnSize 100 and a count of 3, the used height goes 300 → 400 → 500,
			// so both flexible buttons fit; with a count of 5, neither does.
			for (; i < flexi.size() && usedHeight + btnSize < availHeight; usedHeight += btnSize, i++) {
				Image btn = flexi.get(i);
				
				if (getWidgetIndex(btn) < 0) {
					// place in display menu
					more.remove(btn);
					// Inserted before the More button, so More stays after the flexible buttons.
					insert(btn, getWidgetIndex(btnMore));
				}
			}
			
			for (; i < flexi.size(); i++) {
				Image btn = flexi.get(i);
				
				// A button is moved only if it sits in this menu or has no parent yet, and buttons
				// already in the submenu stay where they are.
				if (getWidgetIndex(btn) >= 0 || btn.getParent() == null) {
					// place in more menu
					remove(btn);
					more.insert(btn, 0);
				}
			}
		} else {
			// place all widgets in more menu
			
			for (int i = 0; i < flexi.size(); i++) {
				Image btn = flexi.get(i);

				if (getWidgetIndex(btn) >= 0 || btn.getParent() == null) {
					// place in more menu
					remove(btn);
					more.insert(btn);
				}
			}
		}
		
		share.resize(availHeight, btnSize);
		// Each slot steps by btnSize + 8 pixels, so with btnSize 80 and Share at index 4 the
		// submenu starts at 352 pixels.
		share.getElement().getStyle().setTop(getWidgetIndex(btnSharing) * (btnSize + 8), Style.Unit.PX);
		more.resize(availHeight, btnSize);
		more.getElement().getStyle().setTop(getWidgetIndex(btnMore) * (btnSize + 8), Style.Unit.PX);
	}
	
	private class CaptureClick implements ClickHandler {
		protected IPageSwitchCallback pgs;
		
		public CaptureClick(IPageSwitchCallback pgs) {
			this.pgs = pgs;
		}
		
		public void onClick(ClickEvent event) {
			share.setVisible(false);
			more.setVisible(false);
			pgs.switchTo("capture");
		}
	}
	
	private class GalleryClick implements ClickHandler {
		protected IPageSwitchCallback pgs;
		
		public GalleryClick(IPageSwitchCallback pgs) {
			this.pgs = pgs;
		}
		
		public void onClick(ClickEvent event) {
			share.setVisible(false);
			more.setVisible(false);
			pgs.switchTo("gallery");
		}
	}
	
	private class CameraClick implements ClickHandler {
		@Override
		public void onClick(ClickEvent event) {
			more.setVisible(false);

			new DisplayCameraDialog().center();
		}
	}
	
	private class ShareClick implements ClickHandler {
		@Override
		public void onClick(ClickEvent event) {
			more.setVisible(false);
			// Always closes More and toggles Share, so at most one submenu is open after the
			// click.
			if (share.isVisible()) {
				share.setVisible(false);
			} else {
				share.setVisible(true);	
			}
		}
	}
	
	private class MoreClick implements ClickHandler {
		public void onClick(ClickEvent event) {
			share.setVisible(false);
			if (more.isVisible()) {
				more.setVisible(false);
			} else {
				more.setVisible(true);	
			}		
		}
	}
	
	private class HelpClick implements ClickHandler {
		public void onClick(ClickEvent event) {
			share.setVisible(false);
			more.setVisible(false);
			new DisplayHelpDialog().center();
		}		
	}
}
