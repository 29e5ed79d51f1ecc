/*
 * SAX handler that reads an RSS feed. For each channel whose title is in the requested
 * comma-separated list, it reports the highest-build item for each item title as a LatestVersion.
 * currentAction is a small state machine that startElement and endElement move, and characters
 * appends text to whichever channel title, item title or description is currently open. An item's
 * description must hold its build number, and its enclosure supplies URL, length and type. Results
 * accumulate across channels and are read with getLatestVersions after parsing.
 */
package com.dalvelia.web.updater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser extends DefaultHandler
{
	protected static final int NONE = 0;
	protected static final int CHANNEL = 1;
	protected static final int CHANNEL_TITLE = 2;
	protected static final int ITEM = 3;
	protected static final int ITEM_TITLE = 4;
	protected static final int ITEM_DESCRIPTION = 5;

	protected static class Item
	{
		public String stream;
		public String title = "";
		public String buildNumberStr = "";
		public int buildNumber;
		public String url;
		public long length;
		public String type;
	}

	protected static class Channel
	{
		public String title = "";
		public Map<String, Item> latest = new HashMap<String, Item>();
	}

	protected int currentAction = NONE;
	protected Channel currentChannel;
	protected Item currentItem;

	protected Set<String> requestedChannels = new HashSet<String>();
	protected List<LatestVersion> latestVersions = new ArrayList<LatestVersion>();

	/**
	 * Each comma-separated name is trimmed, so "a, b" requests the channels "a" and "b".
	 */
	public RSSParser(String channelsString)
	{
		StringTokenizer tok = new StringTokenizer(channelsString, ",");

		while(tok.hasMoreTokens())
		{
			String channel = tok.nextToken();
			channel = channel.trim();
			this.requestedChannels.add(channel);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if("channel".equals(qName))
		{
			this.currentChannel = new Channel();
			this.currentAction = CHANNEL;
		}

		else if("title".equals(qName) && this.currentAction == CHANNEL)
		{
			this.currentAction = CHANNEL_TITLE;
		}

		else if("item".equals(qName))
		{
			this.currentItem = new Item();
			// The item records the channel title read so far, so a channel's title has to come
			// before its items.
			this.currentItem.stream = this.currentChannel.title;
			this.currentAction = ITEM;
		}

		else if("title".equals(qName) && this.currentAction == ITEM)
		{
			this.currentAction = ITEM_TITLE;
		}

		else if("description".equals(qName) && this.currentAction == ITEM)
		{
			this.currentAction = ITEM_DESCRIPTION;
		}

		else if("enclosure".equals(qName) && this.currentAction == ITEM)
		{
			this.currentItem.url = atts.getValue("url");
			// A missing or non-numeric length attribute throws NumberFormatException.
			this.currentItem.length = Long.parseLong(atts.getValue("length"));
			this.currentItem.type = atts.getValue("type");
		}
	}

	/**
	 * SAX may deliver one text node in several chunks, so the text is appended rather than
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentAction == CHANNEL_TITLE) {
			this.currentChannel.title += new String(ch, start, length);
		}
		else if (currentAction == ITEM_TITLE) {
			this.currentItem.title += new String(ch, start, length);
		}
		else if (currentAction == ITEM_DESCRIPTION) {
			this.currentItem.buildNumberStr += new String(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName)
	{
		if("channel".equals(qName))
		{
			// A channel that was not requested produces no output; its state stays until the next
			// channel element replaces it.
			if(this.requestedChannels.contains(this.currentChannel.title))
			{
				Iterator<Item> itr = this.currentChannel.latest.values().iterator();

				while(itr.hasNext())
				{
					Item i = itr.next();
					this.latestVersions.add(new LatestVersion(i.stream, i.title, i.buildNumber, i.url, i.length , i.type));
				}

				this.currentChannel = null;
				this.currentAction = NONE;
			}

			return;
		}

		else if("title".equals(qName) && this.currentAction == CHANNEL_TITLE)
		{
			this.currentAction = CHANNEL;
		}

		else if("item".equals(qName))
		{
			Item refItem = this.currentChannel.latest.get(this.currentItem.title);

			// Only a strictly higher build replaces the stored item, so among equal builds the
			// first one seen wins; builds 5, 7, 7 for one title keep the first 7.
			if(refItem == null || refItem.buildNumber < this.currentItem.buildNumber)
			{
				this.currentChannel.latest.put(this.currentItem.title, this.currentItem);
			}

			this.currentItem = null;
			this.currentAction = ITEM;
		}

		else if("title".equals(qName) && this.currentAction == ITEM_TITLE)
		{
			this.currentAction = ITEM;
		}

		else if("description".equals(qName) && this.currentAction == ITEM_DESCRIPTION)
		{
			// Parsed only after the whole description has been collected; surrounding whitespace
			// or non-digits make parseInt throw.
			this.currentItem.buildNumber = Integer.parseInt(this.currentItem.buildNumberStr);
			this.currentAction = ITEM;
		}

	}

	/**
	 * Returns the live list; within a channel its order follows HashMap iteration and is not
	 * fixed.
	 */
	public List<LatestVersion> getLatestVersions()
	{
		return this.latestVersions;
	}
}
