/*
 * Popup with two three-by-three swatch grids, one for foreground and one for background color,
 * where each swatch is a styled empty label. A foreground click sends a fixed string chosen by the
 * swatch index. A background click reads the swatch's computed background color from the page,
 * packs it into one integer and sends that. Both kinds of click go to the shared content instance
 * together with a callback.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.comm.VoidCallback;
import com.dalvelia.web.lib.shared.client.css.ComputedStyle;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class DisplayColorDialog extends InfoPopup {

	public DisplayColorDialog() {
		super(false);
		cont.setStylePrimaryName("display-color-info");

		Label help = new Label("Farbauswahl");
		help.setStylePrimaryName("display-info-text-nomargin");
		cont.add(help);

		Grid grid = new Grid(2, 1);
		grid.setStylePrimaryName("color-info-grid");
		grid.setWidget(0, 0, help);
		
		Label vordergrund = new Label("Vordergrund");
		vordergrund.setStylePrimaryName("display-info-text-nomargin");
		
		Label hintergrund = new Label("Hintergrund");
		hintergrund.setStylePrimaryName("display-info-text-nomargin");

		Grid innerGrid = new Grid(2, 2);
		innerGrid.setStylePrimaryName("color-info-grid");

		Grid vor = new Grid(3, 3);
		// Swatch i sits at row i / 3, column i % 3 and gets style suffix i + 1, so i = 5 lands at
		// row 1, column 2 with suffix 6.
		for (int i = 0; i < 9; i++) {
			Label color = new Label();
			color.setStylePrimaryName("color-choice-foreground" + (i + 1));
			
			color.addClickHandler(new FgndColorClickHandler(i));
			
			vor.setWidget(i / 3, i % 3, color);
		}
		
		Grid hinter = new Grid(3, 3);
		for (int i = 0; i < 9; i++) {
			Label color = new Label();
			color.setStylePrimaryName("color-choice-background" + (i + 1));

			// Each background swatch passes its own widget, so its color comes from the applied
			// style rather than from a table in this class.
			color.addClickHandler(new BgndColorClickHandler(color));
			
			hinter.setWidget(i / 3, i % 3, color);
		}
		
		innerGrid.setWidget(0, 0, vordergrund);
		innerGrid.setWidget(0, 1, hintergrund);
		innerGrid.setWidget(1, 0, vor);
		innerGrid.setWidget(1, 1, hinter);

		grid.setWidget(1, 0, innerGrid);

		cont.add(grid);

		addCloseBtn();
	}

	protected class FgndColorClickHandler implements ClickHandler {
		protected int idx;

		public FgndColorClickHandler(int idx) {
			this.idx = idx;
		}

		@Override
		public void onClick(ClickEvent event) {
			String col = null;
			// Indices 0 to 8 match the nine foreground swatches built in the constructor.
			switch (idx) {
			case 0:
				col = "[245,180, 0,255]";
				break;
			case 1:
				col = "[235,170, 0,255]";
				break;
			case 2:
				col = "[220,160,20,255]";
				break;

			case 3:
				col = "[250,140, 0,255]";
				break;
			case 4:
				col = "[235,127, 0,255]";
				break;
			case 5:
				col = "[230,120,70,255]";
				break;

			case 6:
				col = "[210,100, 0,255]";
				break;
			case 7:
				col = "[190, 83, 0,255]";
				break;
			case 8:
				col = "[180, 70, 0,255]";
				break;
			}
			Content.getInstance().setForegroundColor(col, new VoidCallback());
		}
	}

	protected class BgndColorClickHandler implements ClickHandler {
		protected Element el;

		public BgndColorClickHandler(Widget wig) {
			el = wig.getElement();
		}

		@Override
		public void onClick(ClickEvent event) {
			String color = ComputedStyle.getBackgroundColor(el);
			// Expects the form "rgb(r, g, b)" with one space after each comma. The prefix and the
			// closing parenthesis are cut off, then each later part starts two characters past its
			// comma. Other forms can make substring or parseInt throw.
			color = color.substring("rgb(".length());
			color = color.substring(0, color.length() - 1);
			int idxRG = color.indexOf(',');
			int idxGB = color.indexOf(',', idxRG + 1);
			String rStr = color.substring(0, idxRG);
			String gStr = color.substring(idxRG + 2, idxGB);
			String bStr = color.substring(idxGB + 2);
			int r = Integer.parseInt(rStr);
			int g = Integer.parseInt(gStr);
			int b = Integer.parseInt(bStr);
			// Packs the channels as 0xRRGGBB, so "rgb(12, 34, 56)" gives 12 * 65536 + 34 * 256 +
			// 56 = 795192.
			int rgb = (r << 16) + (g << 8) + b;

			Content.getInstance().setBackgroundColor(rgb, new VoidCallback());
		}
	}
}
