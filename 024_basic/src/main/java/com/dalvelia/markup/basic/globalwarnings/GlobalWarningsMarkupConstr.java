/*
 * Builds a GlobalWarningsMarkup from the generic parameter array, reading the scope path from
 * index 3 and the initial JSON payload from index 5.
 */
package com.dalvelia.markup.basic.globalwarnings;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

import org.json.JSONObject;

public class GlobalWarningsMarkupConstr implements IMarkupConstr {

	public GlobalWarningsMarkupConstr() {
	}

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {

		String scopePath = (String)params[3];
		JSONObject cont = (JSONObject)params[5];

		return new GlobalWarningsMarkup(uid, scopePath, cont);
	}
}
