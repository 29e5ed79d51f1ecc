package com.dalvelia.event;

import java.util.Map;
import java.util.Set;

/**
 * The results the handlers of one event put, by key.
 */
public interface IResultInfo {

	public Object put(String key, Object value);

	public Object get(String key);

	public Set<Map.Entry<String, Object>> entrySet();
}
