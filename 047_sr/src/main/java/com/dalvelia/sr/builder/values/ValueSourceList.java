package com.dalvelia.sr.builder.values;

import com.dalvelia.sr.ValueSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Klasa pomocnicza do przechowywania źródeł wartości (ValueSource). 
 * Wykorzystywana do przechowywania danych dla konkretnego elementu szablonu
 *
 */
public class ValueSourceList {

	/**
	 * Both collections hold the same sources. ordered keeps insertion order and lookup indexes by
	 * uid.
	 */
	protected List<ValueSource> ordered = new ArrayList<ValueSource> ();
	protected Map<String,ValueSource> lookup  = new HashMap<String,ValueSource> ();

	public ValueSourceList () {
	}

	/**
	 * Zwraca źródła w kolejności dodania
	 */
	public List<ValueSource> get () {
		return ordered;
	}

	public ValueSource get (String uid) {
		return lookup.get(uid);
	}

	/**
	 * Dodaje źródło pod danym uid lub zastępuje istniejące na tej samej pozycji.
	 * Zwraca zastąpione źródło lub null
	 */
	public ValueSource put (String uid, ValueSource value) {
		ValueSource ret = lookup.put(uid, value);
		if (ret != null) {
			// A replacement takes the old source's position in ordered rather than moving to the
			// end.
			ordered.set(ordered.indexOf(ret), value);
			return ret;
		}
		// Redundant put: the map already holds the value from the put above.
		lookup.put(uid, value);
		ordered.add(value);
		return null;
	}
	
	/**
	 * Removes the exact uid and every key of that uid with a concept name (uid + "_"). For example
	 * "a" also removes "a_x", but not "ab_x". Returns all removed sources.
	 */
	public List<ValueSource> del (String uid) {

		List<ValueSource> rets = new ArrayList<ValueSource>();
		
		ValueSource ret = lookup.remove(uid);
		if (ret != null) {
			ordered.remove(ret);
			rets.add(ret);
		}
		
		Iterator<Map.Entry<String, ValueSource>> itr = lookup.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ValueSource> entry = itr.next();
			if (entry.getKey().startsWith(uid + "_")) {
				itr.remove();
				if (entry.getValue() != null) {
					ordered.remove(entry.getValue());
					rets.add(entry.getValue());
				}
			}
		}
		return rets;
	}
	
	public boolean isEmpty () {
		return ordered.isEmpty();
	}

}
