/*
 * A grid tile for one local file: an icon over a caption, with the file and its type kept for the
 * display and upload code.
 */
package com.dalvelia.web.app.uploader.client.upload.local;

import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.vectomatic.file.File;

public class LocalItem extends VerticalPanel {
	public static final int TypeOk = 0;
	public static final int TypeUnknown = 1;
		
	protected File file;
	protected int type;
	
	public LocalItem(String caption, File file, int type) {
		this.file = file;
		this.type = type;
		this.setStylePrimaryName("local-item");
		
		Image img;
		// Any type other than TypeOk gets the unknown icon.
		if(type == TypeOk) {
			img = new Image("icons/fileOk.png");
		} else {
			img = new Image("icons/fileUnknown.png");
		}
		img.setStylePrimaryName("local-item-image");
		add(img);
		
		Label label = new Label(caption);
		label.setStylePrimaryName("local-item-text");
		add(label);
	}
	
	public File getFile() {
		return file;
	}
	
	public int getType() {
		return type;
	}
}
