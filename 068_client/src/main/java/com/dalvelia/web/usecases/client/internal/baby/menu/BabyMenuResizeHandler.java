/*
 * Shared singleton that, on each window resize, picks one button size for every registered menu.
 * The size is 75% of the window height divided by the largest button count among the menus,
 * clamped to 40 to 80 px.
 */
package com.dalvelia.web.usecases.client.internal.baby.menu;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

public class BabyMenuResizeHandler implements ResizeHandler {

	public static final int minBtnSize = 40;
	public static final int maxBtnSize = 80;
	
	protected static BabyMenuResizeHandler instance = new BabyMenuResizeHandler();
	
	public static BabyMenuResizeHandler getInstance() {
		return instance;
	}
	
	protected List<BabyMenu> menues = new ArrayList<BabyMenu>(5);
	
	public void register(BabyMenu menu) {
		menues.add(menu);
	}
	
	@Override
	public void onResize(ResizeEvent event) {
		int winHeight = Window.getClientHeight();
		int maxBtns = 0;
		for (int i=0;i<menues.size();i++) {
			maxBtns = Math.max(maxBtns, menues.get(i).getBtnsCnt());
		}
		int useHeight = (int) (winHeight * 0.75);
		// For example, a 600 px window gives 450 usable px; 9 buttons give 50 px, which is inside
		// the range, and 5 buttons give 90 px, which is cut to 80. Because maxBtns is the divisor,
		// at least one registered menu must hold a button.
		int useBtnSize = useHeight / maxBtns;
		if (useBtnSize < minBtnSize) {
			useBtnSize = minBtnSize;
		}
		if (useBtnSize > maxBtnSize) {
			useBtnSize = maxBtnSize;
		}
		for (int i=0;i<menues.size();i++) {
			menues.get(i).resize(useHeight, useBtnSize);
		}
	}

}
