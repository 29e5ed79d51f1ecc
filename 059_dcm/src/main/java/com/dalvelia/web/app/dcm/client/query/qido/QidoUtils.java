/*
 * Groups a JSON array of study objects into lists keyed by Patient ID, keeping each patient's
 * studies in array order.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QidoUtils {

	private static int unique = 0;

	public static Map<String, List<JSONObject>> groupStudies(JSONArray stys) {
		Map<String, List<JSONObject>> pats = new HashMap<String, List<JSONObject>>();
		for (int i = 0; i < stys.size(); ++i) {
			JSONObject sty = stys.get(i).isObject();
			// 00100020 = Patient ID
			String patId = Tag.getString(sty, "00100020");
			// A missing ID gets its own key from the static counter (NONE_0, NONE_1, ...), never
			// reused across calls, so such studies are never grouped together.
			if (patId == null)
				patId = "NONE_" + unique++;
			List<JSONObject> patStys = pats.get(patId);
			if (patStys == null)
				pats.put(patId, patStys = new ArrayList<JSONObject>());
			patStys.add(sty);
		}
		return pats;
	}

}
