/*
 * Reads and writes the tools XML configuration, filling in the mode and target list of a
 * ToolsConfig. As a SAX handler, startElement remembers the current tag, resets the targets when
 * connectivity opens and appends an id and url object for each target element. characters stores
 * the text of a mode element. writeFile produces the same layout from the current values of the
 * config, which is how ToolsConfig creates its default file.
 */
package com.dalvelia.maintenance.internal.client.tools;

import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 <pre>
 &lt;tools&gt;
  &lt;connectivity&gt;
    &lt;mode&gt;ModeMode&lt;/mode&gt;
    &lt;cfg&gt;
      &lt;target url="http://www.target-one.example" id="singlepage"/&gt;
      &lt;target url="https://www.target-one.example" id="ssl"/&gt;
      &lt;target url="https://www.cisco.com" id="flash"/&gt;
    &lt;/cfg&gt;
  &lt;/connectivity&gt;
&lt;/tools&gt;
 </pre>
 */
public class ToolsConfigParser extends DefaultHandler{

	protected static final String TagMode = "mode";
	protected static final String TagCfg = "cfg";
	
	protected static final String TagConnectivity = "connectivity";
	protected static final String TagTarget = "target";
	
	protected ToolsConfig tcfg;
	
	/**
	 * Set once connectivity opens and never cleared, because this handler does not override
	 * endElement.
	 */
	protected String currentTool;
	/**
	 * Name of the most recent start tag; it is cleared after its first text chunk, so later
	 * whitespace is not read as a value.
	 */
	protected String tag;
	
	public ToolsConfigParser(ToolsConfig tcfg) {
		this.tcfg = tcfg;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tag = qName;
		if(tag.equals(TagConnectivity)){
			currentTool = TagConnectivity;
			// Reset so that targets from an earlier read are replaced rather than appended to.
			tcfg.connTargets = new JSONArray();
		}
		if(tag.equals(TagTarget)){
			String id = attributes.getValue("id");
			String url = attributes.getValue("url");
			tcfg.connTargets.put(new JSONObject().put("id", id).put("url", url));
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Only the first text chunk after a start tag is used; the whitespace after the
		// connectivity tag, for example, is dropped.
		if(tag==null) return;
		String value = new String(ch, start, length);
		// The identity comparison matches because currentTool is only ever set to this same
		// constant.
		if(tag.equals(TagMode) && currentTool==TagConnectivity){
			tcfg.connMode = value;
		}
		tag=null;
	}
	
	public void readFile(File cFile) throws Exception {
		Parser.getParser().parse(cFile, this);
	}

	public void writeFile(File cFile) throws IOException {
		FileOutputStream fOut = new FileOutputStream(cFile);
		writeFile(fOut);
		fOut.close();
	}
	/**
	 * Targets are written back as id and url attributes, and the text is encoded with the platform
	 * default charset.
	 */
	public void writeFile(OutputStream fOut) throws IOException {
		StringBuilder buf = new StringBuilder();
		buf.append("<tools>\n");
		buf.append("\t<connectivity>\n");
		buf.append("\t\t<mode>").append(tcfg.connMode).append("</mode>\n");
		buf.append("\t\t<cfg>\n");
		for (int i = 0; i < tcfg.connTargets.length(); i++) {
			JSONObject cT = tcfg.connTargets.getJSONObject(i);
			buf.append("\t\t\t<target id=\"").append(cT.getString("id"))
				.append("\" url=\"").append(cT.getString("url")).append("\" />\n");
		}

		buf.append("\t\t</cfg>\n");
		buf.append("\t</connectivity>\n");
		buf.append("</tools>\n");
		fOut.write(buf.toString().getBytes());
	}
}
