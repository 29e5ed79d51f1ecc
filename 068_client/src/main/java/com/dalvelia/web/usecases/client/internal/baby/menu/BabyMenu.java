/*
 * Flow panel of menu buttons that registers itself with the shared resize handler when
 * constructed. Buttons added through addFixed get their title, style and drag guard, and are
 * tracked so that resize can give them all one square size.
 */
package com.dalvelia.web.usecases.client.internal.baby.menu;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.handler.NoDragHandler;

import java.util.ArrayList;
import java.util.List;

public class BabyMenu extends FlowPanel {

	/**
	 * Buttons resized together by resize; getBtnsCnt reports how many there are.
	 */
	protected List<Image> fixed = new ArrayList<Image>();
	
	public BabyMenu() {
		BabyMenuResizeHandler.getInstance().register(this);
	}
	
	protected void addFixed(Image btn, String title, ClickHandler ch) {
		setBtn(btn, title, ch);
		add(btn);
		fixed.add(btn);
	}
	
	protected void setBtn(Image btn, String title, ClickHandler ch) {
		btn.setTitle(title);
		btn.setStylePrimaryName("display-menu-btn");
		btn.addMouseDownHandler(new NoDragHandler());
		if (ch != null) {
			btn.addClickHandler(ch);
		}
	}
	
	public int getBtnsCnt() {
		return fixed.size();
	}
	
	public void resize(int availHeight, int btnSize) {
		for (int i=0;i<fixed.size();i++) {
			fixed.get(i).setPixelSize(btnSize, btnSize);
		}
		// Width adds 8 px to the button size, so 40 px buttons give a 48 px wide menu.
		setWidth((btnSize + 8) + "px");
	}
	
}
