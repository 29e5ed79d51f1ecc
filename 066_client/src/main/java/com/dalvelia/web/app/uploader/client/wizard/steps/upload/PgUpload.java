/*
 * Builds the wizard's upload step as an outer drop-target panel that wraps an absolutely
 * positioned page of upload controls. The inner page hands one shared code display, progress
 * display, preview option and tooltip set to every upload action, so results from any action land
 * in the same widgets. The outer panel reads the drag-and-drop action from the inner page after
 * building it, so the inner constructor must create that action first. Sizing and the history
 * token are passed straight through to the inner page.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.IResizeable;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IHistoryTokenProvider;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.preview.OptionPreview;
import com.dalvelia.web.lib.files.client.ITooltipApply;
import com.dalvelia.web.lib.files.client.UploadDrop;
import com.dalvelia.web.lib.files.client.UploadFile;
import com.dalvelia.web.lib.files.client.UploadFolder;
import com.dalvelia.web.lib.files.client.internal.UploadDropHandler;

import org.vectomatic.dnd.DropPanel;

public class PgUpload extends DropPanel implements IResizeable, IHistoryTokenProvider {

	/**
	 * Factory the wizard calls to build this step; only the wizard panel, the code and the expiry
	 * info are used, and the other arguments are ignored.
	 */
	public static class Constr implements IPageConstr {
		/**
		 * Step id; it is also written into the history token as "pg=upload".
		 */
		public static String id = "upload";

		@Override
		public Widget createPage(WizardPanel wiz, String code, String expireCode, ExpireInfo expInfo, String offer, boolean finished, PaypalInfo paypalValues) {
			return new PgUpload(wiz, code, expInfo);
		}

		@Override
		public String getId() {
			return Constr.id;
		}
	}

	protected PgUploadInternal pgInternal;

	public PgUpload(WizardPanel wiz, String code, ExpireInfo expInfo) {
		pgInternal = new PgUploadInternal(wiz, code, expInfo);

		UploadDrop dragDropAction = pgInternal.getDragDropAction();
		// Drag handlers are attached to this outer panel only when the browser supports dropping
		// and the action exposes a handler; otherwise the step has no drop target.
		if (dragDropAction.isSupported()) {
			UploadDropHandler dropHandler = dragDropAction.getDropHandler();
			if (dropHandler != null) {
				addDragOverHandler(dropHandler);
				addDropHandler(dropHandler);
				addDragLeaveHandler(dropHandler);
			}
		}

		add(pgInternal);
	}
	@Override
	public void setSize(int width, int height) {
		// Sizes the outer panel in pixels, then the inner page with the same numbers; for example,
		// 800 by 600 becomes "800px" and "600px" here.
		setSize(width + "px", height + "px");
		pgInternal.setSize(width, height);
	}

	@Override
	public String getHistoryToken() {
		return pgInternal.getHistoryToken();
	}

	protected class PgUploadInternal extends Page {
		protected UploadDrop dragDropAction;
		protected WizardCodeDisplay codeSource;
		protected ExpireInfo expInfo;

		public PgUploadInternal(WizardPanel wiz, String code, ExpireInfo expInfo) {
			this.expInfo = expInfo;

			HTML header = new HTML(Wizard.Msg.uploadHeader());
			header.setStylePrimaryName("header");
			// Rows are stacked at fixed vertical offsets: header 25, actions 125, progress 300,
			// preview 425, footer 550.
			add(header, 0, 25);

			if (expInfo != null) {
				ExpireDisplay expireLabel = new ExpireDisplay(expInfo);
				// Shown only when expiry info exists; the position -1,-1 leaves it in normal flow
				// instead of at fixed coordinates.
				add(expireLabel, -1, -1);
			}

			codeSource = new WizardCodeDisplay();
			add(codeSource);

			OptionUploadProgress svDisp = new OptionUploadProgress();

			OptionPreview preview;
			OptionPreview optPreview = preview = new OptionPreview(wiz, codeSource, expInfo);

			// Preview is enabled only when a code already exists. Without a code, the display is
			// armed so that the first code set later opens the code popup.
			preview.setEnabled(code != null);

			if (code != null)
				codeSource.setCode(code);
			else
				codeSource.setNotifyOnCodeSet();

			HorizontalPanel hActionPan = new HorizontalPanel();
			hActionPan.setStylePrimaryName("option-white");

			ITooltipApply tooltip = new ToolTipApplyWizard();

			// The three actions differ only in handler name. They share the code source, progress
			// display, preview and tooltips.
			UploadFile uploadFileAction = GWT.<UploadFile> create(UploadFile.class)
					.setFileHandler("uploadFiles", codeSource, svDisp, optPreview, tooltip);
			UploadFolder uploadFolderAction = GWT.<UploadFolder> create(UploadFolder.class)
					.setFileHandler("uploadFolder", codeSource, svDisp, optPreview, tooltip);
			UploadDrop uploadDropAction = GWT.<UploadDrop> create(UploadDrop.class)
					.setFileHandler("uploadDrop", codeSource, svDisp, optPreview, tooltip);
					hActionPan.add(uploadFileAction);
					hActionPan.add(uploadFolderAction);
					hActionPan.add(uploadDropAction);

			uploadFileAction.setStylePrimaryName("align-left");
			uploadFolderAction.setStylePrimaryName("align-center");
			uploadDropAction.setStylePrimaryName("align-right");
			// Kept so the outer PgUpload can register this action's drop handler.
			dragDropAction = uploadDropAction;
			add(hActionPan, 0, 125);

			// The default action is a folder uploader when folder upload is available, otherwise a
			// single-file uploader. Both use the name "uploadDefault" and the same shared widgets.
			Widget def =
					uploadFolderAction.isAvailable() ?
							GWT.<UploadFolder> create(UploadFolder.class)
							.setFileHandler("uploadDefault", codeSource, svDisp, optPreview, tooltip) :
							GWT.<UploadFile> create(UploadFile.class)
							.setFileHandler("uploadDefault", codeSource, svDisp, optPreview, tooltip);

					// The warning widget exists only when the file action reports missing Flash;
					// otherwise it stays null and is never added.
					Widget flashWarn = uploadFileAction.displayMissingFlashWarning()? new OptionFlashWarning(): null;

					HorizontalPanel hDefaultPan = new HorizontalPanel();
					hDefaultPan.setStylePrimaryName("option-default-open");
					// Placed at the same coordinates as the action row. DefaultFileAction receives
					// its own container, the default action and the warning, which may be null.
					hDefaultPan.add(new DefaultFileAction(hDefaultPan, def, flashWarn));

					add(hDefaultPan, 0, 125);

					if (flashWarn != null)
						add(flashWarn, -1, -1);

					add(svDisp, 0, 300);
					add(optPreview, 0, 425);

					HTML info = new HTML(Wizard.Msg.uploadFooter());
					info.setStylePrimaryName("footer");
					add(info, 0, 550);
		}
		public UploadDrop getDragDropAction() {
			return dragDropAction;
		}
		@Override
		public String getHistoryToken() {
			// Produces "pg=upload" followed by what createBackString builds from the current code
			// and the expiry info. The code is null when the field is empty.
			return "pg=" + PgUpload.Constr.id + createBackString(codeSource.getCode(), null, expInfo);
		}
	}
}
