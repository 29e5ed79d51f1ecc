package com.dalvelia.config.internal;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.IConfigSource;
import com.dalvelia.config.variables.ConfigVariables;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the config tree from cfg.xml. An element's tag is the node class, its "key" attribute the
 * key (the class when missing) and its other attributes the node attributes; an element holding
 * only text is a string value of its parent, keyed by its "key" attribute or else its tag.
 */
public class XmlConfigSource implements IConfigSource {

	public static final String CfgFileName = "cfg.xml";

	protected String location;

	@Override
	public synchronized IConfig getRoot() {
		File file = location == null ? ConfigResolver.detectConfig(CfgFileName) : ConfigResolver.detectConfig(CfgFileName, null, location);
		if (file == null) throw new RuntimeException("Configuration not found at " + location);
		// the location is the folder whose config sub folder holds the file
		if (location == null) location = file.getAbsoluteFile().getParentFile().getParent();
		try {
			Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			ConfigNode root = new ConfigNode(null, doc.getTagName(), null, attributes(doc));
			read(doc, root);
			ConfigVariables.getInstance().resolveVariables(root);
			return root;
		} catch (Exception e) {
			throw new RuntimeException("Configuration " + file + " can not be read", e);
		}
	}

	protected void read(Element element, ConfigNode node) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element child = (Element) n;
			if (isValue(child)) {
				node.putString(child.hasAttribute("key") ? child.getAttribute("key") : child.getTagName(), child.getTextContent());
			} else {
				Map<String, String> attributes = attributes(child);
				ConfigNode c = new ConfigNode(node, child.getTagName(), attributes.get("key"), attributes);
				read(child, c);
				node.put(c.getKey(), c);
			}
		}
	}

	protected boolean isValue(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return false;
		}
		return element.hasChildNodes();
	}

	protected Map<String, String> attributes(Element element) {
		NamedNodeMap map = element.getAttributes();
		Map<String, String> attributes = new HashMap<String, String>(map.getLength());
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}

	@Override
	public synchronized void setLocation(String location) {
		this.location = location;
	}

	@Override
	public synchronized String getLocation() {
		if (location == null) location = ConfigResolver.detectConfig(CfgFileName).getAbsoluteFile().getParentFile().getParent();
		return location;
	}
}
