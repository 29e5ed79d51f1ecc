/*
 * Maps a serialized widget onto an image box with a rectangle given by fromX, fromY, toX and toY,
 * plus a layout. When the existing widget has the same uid, it is updated in place with a new
 * position and layout and a reset representation. Otherwise a new box is built. A missing
 * coordinate makes Double.parseDouble fail.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.dalvelia.web.app.host.client.gui.ImageBoxPanel;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class ImageBox extends ImageBoxPanel implements IHPWidget
{
	public static ImageBox modOrCreate(SerializedWidget w, IHPWidget exist, boolean doResizing, String ui)
	{
		String wigUid = w.getWigUid();

		// A matching uid is assumed to belong to an ImageBox, so the cast fails if it belongs to
		// another widget type.
		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			ImageBox ib = (ImageBox) exist;
			mod(ib, w);
			return(ib);
		}

		return(create(wigUid, w, doResizing, ui));
	}

	protected static ImageBox create(String wigUid, SerializedWidget w, boolean doResizing, String ui)
	{
		double fromX = Double.parseDouble(w.get("fromX"));
		double fromY = Double.parseDouble(w.get("fromY"));
		double toX = Double.parseDouble(w.get("toX"));
		double toY = Double.parseDouble(w.get("toY"));

		return(new ImageBox(wigUid, w, fromX, fromY, toX, toY, doResizing, ui));
	}

	protected static void mod(ImageBox ib, SerializedWidget w)
	{
		double fromX = Double.parseDouble(w.get("fromX"));
		double fromY = Double.parseDouble(w.get("fromY"));
		double toX = Double.parseDouble(w.get("toX"));
		double toY = Double.parseDouble(w.get("toY"));

		ib.setPos(fromX, fromY, toX, toY);
		ib.setLayout(w.get("layout"));
		// The context menu is set only in the constructor and is not reapplied on update.
		ib.resetUpdateRepresent();
	}

	protected String wigUid;

	public ImageBox(String wigUid, SerializedWidget w, double fromX, double fromY, double toX, double toY,
		boolean doResizing, String ui)
	{
		super(fromX, fromY, toX, toY, doResizing);
		this.wigUid = wigUid;
		setLayout(w.get("layout"));

		// With the "baby" UI, the box gets no context menu.
		if (!"baby".equals(ui))
		{
			setContextMenu(w.get("contextmenu"));
		}
	}

	@Override
	public String getWigUid()
	{
		return(wigUid);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ IB ");
		sb.append(this.wigUid);
		sb.append("]");
		return(sb.toString());
	}
}
