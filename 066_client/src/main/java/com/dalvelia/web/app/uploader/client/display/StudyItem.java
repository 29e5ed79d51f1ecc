/*
 * Turns one JSON study description into an expandable tree node with a clickable, draggable label
 * showing a shortened description above the date. Each entry of the hps array becomes a child
 * panel with a preview image and its name. Clicking a child's panel or image sends a GET to that
 * entry's load URL. Dragging the label or an image puts a JSON command prefixed with VA-CMD into
 * the drag data. Entries without a preview get a busy icon, which updateImages later swaps by
 * matching child names.
 */
package com.dalvelia.web.app.uploader.client.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.event.client.internal.VoidCallback;

public class StudyItem extends TreeItem
{
	protected boolean hasPreviewImages = true;
	protected String styUid;

	/**
	 * Creates a new study item based on the given
	 * JSON description.
	 * 
	 * @param ser The JSON description
	 */
	public StudyItem(JSONObject ser)
	{
		super();

		// The keys uid, date, desc and hps must all be present with the expected JSON types;
		// otherwise get or isString returns null and the chained call fails.
		styUid = ser.get("uid").isString().stringValue();
		
		String serDate = ser.get("date").isString().stringValue();
		String serDesc = ser.get("desc").isString().stringValue();

		VerticalPanel vPan = new VerticalPanel();
		vPan.setStylePrimaryName("disp-study");
		
		final String shortSerDesc;

		// Descriptions longer than 18 characters are cut to 15 plus three dots, so the label never
		// exceeds 18: a 20-character text becomes 18, while one of exactly 18 is kept whole.
		if (serDesc.length() > 18)
		{
			shortSerDesc = serDesc.substring(0, 15) + "...";
		}
		else
		{
			shortSerDesc = serDesc;
		}

		// Escaping happens after the cut, so the 15-character limit counts raw characters and
		// never splits an entity such as &amp;.
		serDesc = replaceUmlaute(SafeHtmlUtils.htmlEscape(serDesc));
		serDate = replaceUmlaute(SafeHtmlUtils.htmlEscape(serDate));

		HTML label = new HTML(
				replaceUmlaute(SafeHtmlUtils.htmlEscape(shortSerDesc)) + "<br/>" + serDate
		);

		label.setStylePrimaryName("disp-study-label");
		
		vPan.add(label);
		label.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event)
			{
				setState(!getState());
			}
		});
				
		label.addDragStartHandler(new StyDragHandler());
		// The draggable attribute lets the browser start a drag from the label, and StyDragHandler
		// then fills the drag data.
		label.getElement().setDraggable("true");
		
		setWidget(vPan);
		
		setState(true);
		
		JSONArray hps = ser.get("hps").isArray();
		
		for (int i = 0; i < hps.size(); i++)
		{
			JSONObject hp = hps.get(i).isObject();
			
			String loadUrl = hp.get("load-url").isString().stringValue();
			String name = hp.get("name").isString().stringValue();
			JSONValue val = hp.get("prev");
			if (val == null)
			{
				// A single entry without prev clears the flag for the whole study; that entry
				// shows the busy icon until updateImages supplies a URL.
				hasPreviewImages = false;
			}
			String prev = val != null ? val.isString().stringValue() : "icons/busyDefault.gif";
			
			ClickableVerticalPanel itemPan =
					new ClickableVerticalPanel(name);
			itemPan.setStylePrimaryName("disp-hp");
			
			itemPan.addClickHandler(new LoadDataTrigger(loadUrl));
			
			Image img = new Image(prev);
			img.setSize("100px", "100px");
			img.addClickHandler(new LoadDataTrigger(loadUrl));			
			// Dragging an image carries both hp and sty, while dragging the label carries only
			// sty.
			img.addDragStartHandler(new HPDragHandler(name));
			
			itemPan.add(img);
			
			Label hpLabel = new Label(name);
			hpLabel.setStylePrimaryName("disp-hp-label");
			itemPan.add(hpLabel);
			addItem(itemPan);
		}
	}
	
	public boolean hasPreviewImages()
	{
		return hasPreviewImages;
	}
	
	public String getSeriesUid()
	{
		return styUid;
	}

	/**
	 * For each hps entry, scans every child and points the image of each panel with the same name
	 * at the new prev URL; entries without prev change nothing, and a missing name becomes
	 * unknown.
	 */
	public void updateImages(JSONObject ser)
	{
		if (!ser.containsKey("hps")) return;
		
		JSONArray hps = ser.get("hps").isArray();
		
		for (int s = 0; s < hps.size(); s++)
		{
			JSONObject hp = hps.get(s).isObject();
			
			String name = hp.containsKey("name") ? hp.get("name").isString().stringValue() : "unknown";
			String prev = hp.containsKey("prev") ? hp.get("prev").isString().stringValue() : null;
			
			for (int i = 0; i < getChildCount(); i++)
			{
				Widget w = getChild(i).getWidget();
				
				if (w instanceof ClickableVerticalPanel)
				{
					ClickableVerticalPanel cp = (ClickableVerticalPanel) w;
					
					if (cp.getName().equals(name) && prev != null)
					{
						cp.setImage(prev);
					}
				}
			}
		}
	}
	
	protected class LoadDataTrigger implements ClickHandler
	{
		protected String url;

		public LoadDataTrigger(String url)
		{
			this.url = url;
		}

		@Override
		public void onClick(ClickEvent event)
		{
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
			
			try
			{
				// Sends a GET with a null body to the stored URL; only a RequestException raised
				// while sending is reported, as an alert.
				builder.sendRequest(null, new VoidCallback());
			}
			catch (RequestException e)
			{
				Window.alert("FAIL");
			}
		}
	}

	protected class HPDragHandler implements DragStartHandler
	{
		protected String hpName;

		public HPDragHandler(String hpName)
		{
			super();
			this.hpName = hpName;
		}

		@Override
		public void onDragStart(DragStartEvent event)
		{
			JSONObject cmd = new JSONObject();
			cmd.put("cmd", new JSONString("data"));
			cmd.put("hp", new JSONString(hpName));
			cmd.put("sty", new JSONString(styUid));

			try
			{
				// The drag data is the text VA-CMD, a space and the JSON command.
				event.setData("text/plain", "VA-CMD "+cmd.toString());
			}
			catch (Throwable th)
			{
				// If the browser rejects the text/plain type, the same text is set under the
				// shorter type name text.
				event.setData("text", "VA-CMD "+cmd.toString());
			}
		}
	}
	
	protected class StyDragHandler implements DragStartHandler
	{
		public StyDragHandler()
		{
			super();
		}

		@Override
		public void onDragStart(DragStartEvent event)
		{
			JSONObject cmd = new JSONObject();
			cmd.put("cmd", new JSONString("data"));
			cmd.put("sty", new JSONString(styUid));

			try
			{
				event.setData("text/plain", "VA-CMD "+cmd.toString());
			}
			catch (Throwable th)
			{
				event.setData("text", "VA-CMD "+cmd.toString());
			}
		}
	}

	protected class ClickableVerticalPanel
		extends VerticalPanel
		implements HasClickHandlers
	{
		protected String name;

		public ClickableVerticalPanel(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Relies on the constructor adding the Image as the first widget, before the name label.
		 */
		public void setImage(String imgUrl)
		{
			((Image) getWidget(0)).setUrl(imgUrl);
		}
		
		@Override
		public HandlerRegistration addClickHandler(ClickHandler handler)
		{
			return addHandler(handler, ClickEvent.getType());
		}
	}
	
	/**
	 * Static helper function for replacing Umlaute with
	 * legible representation using Java-Regex
	 * @param string to change
	 * @return the changed string
	 */
	public static String replaceUmlaute(String string)
	{
		return string.replaceAll("\ufffd", "&auml;").
			    replaceAll("\ufffd", "&Auml;").
			    replaceAll("\ufffd", "&ouml;").
			    replaceAll("\ufffd", "&Ouml;").
			    replaceAll("\ufffd", "&uuml;").
			    replaceAll("\ufffd", "&Uuml;").
			    replaceAll("\ufffd", "&szlig;");
	}
}
