package com.dalvelia.sr.builder.values;

import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.builder.template.Template;
import com.dalvelia.sr.tree.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Źródła danych. Mapa list ValueSource według klucza, który jest identyfikatorem elementu definicji.
 * 
 * Kiedy metody put/del wywołuję na konkretnym elemencie to na jego "rodzicach" dodaję/usuwam źródło "U" (domniemanie)
 *
 */
public class ValueSources {

	protected Map<String,ValueSourceList> sources = new HashMap<String,ValueSourceList> ();

	protected Template tmpl;

	public ValueSources (Template tmpl) {
		this.tmpl = tmpl;
	}

	public void setTemplate (Template tmpl) {
		this.tmpl = tmpl;
	}

	public List<ValueSource> get (String key) {
		ValueSourceList srcs = sources.get(key);

		if (srcs==null) return null;
		return srcs.get();
	}

	/**
	 * Dodaje source. Zastępuje równoważny, jeśli istnieje, czyli o tym samym uid i nazwie pojęcia
	 * @param key
	 * @param value
	 * @return zastąpione źródło lub null
	 */
	public ValueSource put (String key,  ValueSource value) {

		ValueSourceList srcs = sources.get(key);
		if (srcs==null) {
			sources.put(key, srcs = new ValueSourceList());
		}

		// Sources are unique per uid plus concept name. A replacement inherits the old node so the
		// existing tree node is reused.
		ValueSource ret = srcs.put(value.getUid()+"_"+value.getConceptName(),  value);
		if (ret != null) {
			value.setNode(ret.getNode());
		}

		// Only a new addition increments the "U" counters of its ancestors. A replacement leaves
		// them unchanged, so counts stay balanced with del.
		if (ret==null) {
			String parentKey = tmpl.getParentKey(key);
			while (parentKey != null) {

				ValueSourceList pars = sources.get(parentKey);
				if (pars==null) {
					sources.put(parentKey, pars = new ValueSourceList());
				}

				ValueSource par = pars.get("U");
				if (par == null) {
					// Creates the implied "U" source for an ancestor, using the template's default
					// code for that ancestor.
					pars.put("U", par = new ValueSourceDyn(parentKey, "U", tmpl.getDefaultCode(parentKey)));
				}
				par.incRefCounter(); 

				parentKey = tmpl.getParentKey(parentKey);
			}
			return ret;
		}

		return ret;
	}

	/**
	 * Usuwa źródła o danym uid. U rodziców zmniejsza licznik odwołań źródła "U"
	 * i usuwa je, gdy licznik spadnie do 0.
	 * @param key
	 * @param uid
	 * @return węzły do usunięcia
	 */
	public List<Node> del (String key, String uid) {

		ValueSourceList srcs = sources.get(key);
		if (srcs==null) return null;

		List<ValueSource> rets = srcs.del(uid);
		// Returns null, not an empty list, when nothing matched.
		if (rets.isEmpty()) return null;

		List<Node> toDelete = new ArrayList<Node>();

		for (int i=0; i<rets.size(); i++) {
			if (rets.get(i).getNode() != null) toDelete.add(rets.get(i).getNode());
		}

		String parentKey = tmpl.getParentKey(key);
		while (parentKey != null) {

			ValueSourceList pars = sources.get(parentKey);
			if (pars==null) return toDelete;

			ValueSource par = pars.get("U");
			if (par == null) return toDelete;

			// Decremented once per source removed by del, matching put, which
			// incremented once per source added.
			for (int i=0; i<rets.size(); i++) par.decRefCounter();

			if (par.getRefCounter() <= 0) {
				pars.del("U");

				// Removes the ancestor's list once it is empty, so the sources map keeps no empty
				// lists.
				if (pars.isEmpty()) sources.remove(parentKey);
				if (par.getNode() != null) toDelete.add(par.getNode());
			}
			parentKey = tmpl.getParentKey(parentKey);
		}
		return toDelete;
	}

	public String toString () {
		StringBuilder buf = new StringBuilder();

		Iterator<Map.Entry<String, ValueSourceList>> itr = sources.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, ValueSourceList> entry = itr.next();
			buf.append(entry.getKey()+"\n");

			List<ValueSource> list = entry.getValue().get();
			for (int i=0; i<list.size(); i++) {
				buf.append("  "+list.get(i)+"\n");
			}
		}
		return buf.toString();
	}
}
