package com.dalvelia.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class ResultInfo implements IResultInfo {

	protected final Map<String, Object> results = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	public Object put(String key, Object value) {
		return results.put(key, value);
	}

	public Object get(String key) {
		return results.get(key);
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return results.entrySet();
	}

	@Override
	public String toString() {
		return results.toString();
	}
}
