/*
 * A context menu opened at a click on the handles panel, with buttons to add an opacity or a color
 * handle at that spot, open a rendering-mode chooser, open a store dialog, or close. initialize
 * builds the buttons and sets the position, so it runs before the popup is shown, and any setScale
 * call must come before it. The add buttons pass the caller's handle lists to the handle factories
 * and then call the host's updateBackground. The mode and store sub-popups hand the same lists,
 * the original parameters and the dataset number to EventComm.
 */
package com.dalvelia.web.app.tfeditor.client.composite;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.tfeditor.client.EventComm;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.app.tfeditor.client.tf.TF;

import java.util.List;

public class ControlPopup extends PopupPanel {

	/**
	 * The panel's width covers scaleWidth of the relative range, starting at scaleLeft; the
	 * defaults cover the whole range 0..1.
	 */
	private double scaleWidth = 1.0;
	private double scaleLeft = 0.0;

	public ControlPopup() {
		// autoHide true and modal false: a click outside the popup closes it without blocking the
		// rest of the page.
		super(true, false);
	}

	/**
	 * Only read inside initialize, where pos is computed once, so a later call has no effect on a
	 * menu already built.
	 */
	public void setScale(double scaleWidth, double scaleLeft) {
		this.scaleWidth = scaleWidth;
		this.scaleLeft = scaleLeft;
	}

	public void initialize(final TFHandlesPanel host,
				final List<TFAlphaHandle> alphas,
				final List<TFColorHandle> colors,
				final JSONObject origParams,
				final int posLeft, final int posTop,
				double width, final int dsNr) {
		// posLeft is an int, but width is a double, so the division does not truncate. Example:
		// posLeft 100, width 400, scaleWidth 0.5, scaleLeft 0.25 gives 0.25 * 0.5 + 0.25 = 0.375.
		final double pos = posLeft / width * scaleWidth + scaleLeft;

		// handler: new opacity handle
		ClickHandler hanAddO = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// The new handle gets opacity 0.5 at pos; the host redraws before the menu closes.
				TFAlphaHandle.create(pos, alphas, 0.5);
				host.updateBackground();
				hide();
			}
		};
		Button btnAddO = new Button("New Opacity", hanAddO);

		// handler: new color handle
		ClickHandler hanAddC = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// The new color handle is mid gray (128, 128, 128) at pos.
				TFColorHandle.create(pos, colors, 128, 128, 128);
				host.updateBackground();
				hide();
			}
		};
		Button btnAddC = new Button("New Color", hanAddC);

		// handler: render mode popup
		ClickHandler hanRenderMode = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// The menu hides first and the mode chooser opens at the same offset, so it takes
				// the menu's place.
				hide();
				PopupPanel modePopup = createModePopup(alphas, colors, origParams, dsNr);
				modePopup.setPopupPosition(posLeft - 30, posTop + 10);
				modePopup.show();
			}
		};
		Button btnRenderMode = new Button("Mode", hanRenderMode);

		// handler: store popup
		ClickHandler hanStore = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				hide();
				PopupPanel storePopup = createStorePopup(alphas, colors, origParams, dsNr);
				storePopup.setPopupPosition(posLeft - 30, posTop + 10);
				storePopup.show();
			}
		};
		Button btnStore = new Button("Store", hanStore);

		// handler: close popup
		ClickHandler hanClose = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				hide();
			}
		};
		Button btnClose = new Button("Close", hanClose);

		VerticalPanel verti = new VerticalPanel();
		verti.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		verti.add(btnAddO);
		verti.add(btnAddC);
		verti.add(btnRenderMode);
		verti.add(btnStore);
		verti.add(btnClose);

		this.setWidget(verti);
		// 30 px to the left of the click and 10 px below it; both sub-popups use the same offset.
		setPopupPosition(posLeft - 30, posTop + 10);
	}

	/**
	 * The text boxes start with the literal texts "Name" and "Description", not placeholders, so a
	 * user who types nothing sends those strings.
	 */
	protected PopupPanel createStorePopup(final List<TFAlphaHandle> alphas,
			final List<TFColorHandle> colors,
			final JSONObject origParams,
			final int dsNr) {
		final PopupPanel storePopup = new PopupPanel(true, false);

		final TextBox txtLabel = new TextBox();
		txtLabel.setText("Name");
		final TextBox txtDescription = new TextBox();
		txtDescription.setText("Description");

		ClickHandler hanStoreCancel = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				storePopup.hide();
			}
		};
		Button btnStoreCancel = new Button("Cancel", hanStoreCancel);

		ClickHandler hanStoreOk = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				// Hiding keeps the text boxes' contents, so reading them after hide still gets
				// what the user typed.
				storePopup.hide();

				String label = txtLabel.getText();
				String description = txtDescription.getText();

				EventComm.sendStoreTFEvent(label, description, alphas, colors, origParams, dsNr);
			}
		};
		Button btnStoreOk = new Button("Store", hanStoreOk);

		VerticalPanel vertiStore = new VerticalPanel();
		vertiStore.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		vertiStore.add(txtLabel);
		vertiStore.add(txtDescription);
		vertiStore.add(btnStoreCancel);
		vertiStore.add(btnStoreOk);

		storePopup.setWidget(vertiStore);

		return storePopup;
	}

	/**
	 * Each mode button hands origParams, the same object the store dialog sends, to
	 * TF.setRenderingMode with a mode name, then sends an update event with the handle lists and
	 * dsNr, then closes. Cancel only closes.
	 */
	protected PopupPanel createModePopup(final List<TFAlphaHandle> alphas,
			final List<TFColorHandle> colors,
			final JSONObject origParams,
			final int dsNr) {
		final PopupPanel modePopup = new PopupPanel(true, false);

		// handler: DVR mode
		ClickHandler hanModeDVR = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				TF.setRenderingMode(origParams, "VOLUME");
				EventComm.sendUpdateTFEvent(alphas, colors, origParams, -1, dsNr);
				modePopup.hide();
			}
		};
		Button btnModeDVR = new Button("DVR", hanModeDVR);

		// handler: MIP mode
		ClickHandler hanModeMIP = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				TF.setRenderingMode(origParams, "MIP");
				EventComm.sendUpdateTFEvent(alphas, colors, origParams, -1, dsNr);
				modePopup.hide();
			}
		};
		Button btnModeMIP = new Button("MIP", hanModeMIP);

		// handler: Hybrid mode
		ClickHandler hanModeHybrid = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				TF.setRenderingMode(origParams, "Hybrid");
				EventComm.sendUpdateTFEvent(alphas, colors, origParams, -1, dsNr);
				modePopup.hide();
			}
		};
		Button btnModeHybrid = new Button("Hybrid", hanModeHybrid);

		// handler: Shadow mode
		ClickHandler hanModeShadow = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				TF.setRenderingMode(origParams, "Shadow");
				EventComm.sendUpdateTFEvent(alphas, colors, origParams, -1, dsNr);
				modePopup.hide();
			}
		};
		Button btnModeShadow = new Button("Shadow", hanModeShadow);

		// handler: cancel
		ClickHandler hanModeCancel = new ClickHandler() {
			public void onClick(ClickEvent sender) {
				modePopup.hide();
			}
		};
		Button btnModeCancel = new Button("Cancel", hanModeCancel);

		VerticalPanel vertiStore = new VerticalPanel();
		vertiStore.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		vertiStore.add(btnModeDVR);
		vertiStore.add(btnModeMIP);
		vertiStore.add(btnModeHybrid);
		vertiStore.add(btnModeShadow);
		vertiStore.add(btnModeCancel);

		modePopup.setWidget(vertiStore);

		return modePopup;
	}
}
