/*
 * Declares a config tree node that holds child nodes and value lists under keys, string attributes
 * and a parent link, with typed getters, putters, path lookup and JSON output.
 */
package com.dalvelia.config.nodes;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Basic interface for config nodes
 */
public interface ICfgNode extends ICfg {

	public String getKey();

	public String getCls();

	public boolean hasKey(String key);

	public Iterator<String> getValueKeys();

	public <T extends ICfgNode> T getConfig(String qName);

	public <T extends ICfgNode> List<T> getConfigsByClass(String cls);

	public String getString(String key);

	public void put(String key, ICfgNode value);

	public void put(String key, ICfgValue value);

	public String[] childrenNames();

	public String[] valueNames();

	public boolean nodeExists(String pathName);

	public ICfgNode node(String pathName);

	public ICfgNode resolve(String qName);

	public ICfgNode parent();

	public void setAttributes(Map<String, String> attrs);

	public Map<String, String> getAttributes();

	/**
	 * Variable resolution writes resolved clones back into the returned list with set, so they
	 * take effect only if it is the node's own list.
	 */
	public List<ICfgValue> get(String key);

	public String get(String key, String def);

	/**
	 * Variable resolution calls this with a null default to detect an unknown variable, passing
	 * its hierarchical flag as searchHierarchy.
	 */
	public String get(String key, String def, boolean searchHierarchy);

	public int getInt(String key, int def);

	public boolean getBoolean(String key, boolean def);

	public byte[] getByteArray(String key, byte[] def);

	public void put(String key, String value);

	public void putInt(String key, int value);

	public void putBoolean(String key, boolean value);

	public void putByteArray(String key, byte[] value);

	public void removeNode();

	public void remove(String key);

	public void sync();

	public void flush();

	public String toJSONString();

}
