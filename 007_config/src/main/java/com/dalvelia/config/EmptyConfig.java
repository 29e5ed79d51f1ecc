/*
 * Implements IConfig as a node with no content. Every lookup returns null, false, an empty result
 * or the caller's default. Every write or structural change is a no-op, so nothing put in can be
 * read back. childrenNames, valueNames, getConfigsByClass, get(key) and getAttributes give null
 * rather than empty collections, while getChildren and getValueKeys give empty iterators.
 */
package com.dalvelia.config;

import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmptyConfig implements IConfig {

	@Override
	public IConfig getConfig(String key) {
		return null;
	}

	@Override
	public Iterator<? extends IConfig> getChildren() {
		// An empty iterator rather than null, so loops over the children need no null check.
		return Collections.emptyIterator();
	}

	@Override
	public <T extends ICfgNode> List<T> getConfigsByClass(String cls) {
		return null;
	}

	@Override
	public Iterator<String> getValueKeys() {
		return Collections.emptyIterator();
	}

	@Override
	public boolean hasKey(String key) {
		return false;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getString(String key) {
		return null;
	}

	@Override
	public void putString(String key, String value) {

	}

	@Override
	public String toJSONString() {
		// Serializes as an empty JSON object, while toString(prefix) gives an empty string.
		return "{}";
	}

	@Override
	public void put(String key, ICfgNode val) {

	}

	@Override
	public void put(String key, ICfgValue val) {

	}

	@Override
	public String[] childrenNames() {
		// Null rather than an empty array, so callers iterating names must check for null;
		// valueNames behaves the same.
		return null;
	}

	@Override
	public String[] valueNames() {
		return null;
	}

	@Override
	public boolean nodeExists(String key) {
		return false;
	}

	@Override
	public ICfgNode node(String key) {
		return null;
	}

	@Override
	public ICfgNode resolve(String link) {
		return null;
	}

	@Override
	public ICfgNode parent() {
		return null;
	}

	@Override
	public String get(String key, String def) {
		// Returns the supplied default, since no key is ever present.
		return def;
	}

	@Override
	public String get(String key, String def, boolean hierarchical) {
		// The hierarchical flag makes no difference here.
		return get(key, def);
	}

	@Override
	public int getInt(String key, int def) {
		// Returns the supplied default here and below.
		return def;
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		return def;
	}

	@Override
	public byte[] getByteArray(String key, byte[] def) {
		// The default array is handed back as the same reference.
		return def;
	}

	@Override
	public void put(String key, String val) {

	}

	@Override
	public void putInt(String key, int val) {

	}

	@Override
	public void putBoolean(String key, boolean val) {

	}

	@Override
	public void putByteArray(String key, byte[] val) {

	}

	@Override
	public void removeNode() {

	}

	@Override
	public void remove(String key) {

	}

	@Override
	public void sync() {

	}

	@Override
	public void flush() {

	}

	@Override
	public List<ICfgValue> get(String key) {
		return null;
	}

	@Override
	public String getCls() {
		return null;
	}

	@Override
	public String toString(String prefix) {
		return "";
	}

	@Override
	public void setAttributes(Map<String, String> attributes) {
	}

	@Override
	public Map<String, String> getAttributes() {
		// setAttributes discards its input, so this stays null even after a call to it.
		return null;
	}
}
