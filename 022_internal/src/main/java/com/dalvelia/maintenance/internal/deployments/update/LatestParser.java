/*
 * SAX handler that reads a release feed into channels of items, keyed by channel title. Start tags
 * open a channel or an item, or switch the text mode to title or description, and character data
 * is appended to whichever item or channel is open. End tags store the item in its channel and the
 * channel in the map, and reset the mode. An item's description holds its version number, and the
 * url of its enclosure is the download.
 */
package com.dalvelia.maintenance.internal.deployments.update;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LatestParser extends DefaultHandler {

	protected static final int None = 0;
	protected static final int Title = 1;
	protected static final int Descr = 2;
	
	public static class Channel {
		public String title = "";
		protected Map<String, Item> items = new HashMap<String, Item>();
		public void setItem(Item item) {
			Item exist = items.get(item.title);
			// Keeps only the highest version per item title; on equal versions the first stays,
			// e.g. items with versions 3, 5, 5 leave the first item with 5.
			if (exist == null || exist.getVersion() < item.getVersion()) items.put(item.title, item);
		}
		public Iterator<Item> iterator() {
			return items.values().iterator();
		}
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append(title + "\n");
			Iterator<Item> itr = items.values().iterator();
			while (itr.hasNext()) buf.append(itr.next() + "\n");
			return buf.toString();
		}
	};
	public static class Item {
		public String title = "";
		public String url;
		public String versionStr = "";
		private int version = -1;
		public int getVersion() {
			// Parsed lazily from the accumulated description text and then cached; -1 marks the
			// value as not yet parsed.
			if (version == -1) version = Integer.parseInt(versionStr);
			return version;
		}
		public String toString() {
			return title + " (" + getVersion() + ") " + url;
		}
	}
	protected Map<String, Channel> channels = new HashMap<String, Channel>();
	
	protected Channel currentChannel = null;
	protected Item currentItem = null;
	protected int currentAction = None;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		if ("channel".equals(qName)) {
			currentChannel = new Channel();
		}
		else
		if ("item".equals(qName)) {
			currentItem = new Item();
		}
		else
		if ("title".equals(qName)) {
			currentAction = Title;
		}
		else
		if ("description".equals(qName)) {
			currentAction = Descr;
		}
		else
		if ("enclosure".equals(qName)) {
			if (currentItem != null) {
				currentItem.url = attributes.getValue("url");
			}
		}
		
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
			
		// Text can arrive in several calls, so it is appended; while an item is open, the title
		// goes to the item, not to its channel.
		if (currentAction == Title) {
			if (currentItem != null) {
				currentItem.title += new String(ch, start, length);
			}
			else
			if (currentChannel != null) {
				currentChannel.title += new String(ch, start, length);
			}
		}
		else
		if (currentAction == Descr) {
			if (currentItem != null) {
				currentItem.versionStr += new String(ch, start, length);
			}
		}
		
	}

	public void endElement(String uri, String localName, String qName) {
		
		if ("channel".equals(qName)) {
			// Channels with the same title replace each other, and the last one parsed wins.
			channels.put(currentChannel.title, currentChannel);
			currentChannel = null;
		}
		else
		if ("item".equals(qName)) {
			currentChannel.setItem(currentItem);
			currentItem = null;
		}
		else
		if ("title".equals(qName)) {
			currentAction = None;
		}
		else
		if ("description".equals(qName)) {
			currentAction = None;
		}
		
	}
    
    public Map<String, Channel> getChannels() {
    		return channels;
    }
	
}
