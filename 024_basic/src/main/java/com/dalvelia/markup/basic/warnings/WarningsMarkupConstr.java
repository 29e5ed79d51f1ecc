/*
 * Builds a WarningsMarkup from the generic parameter array, taking the scope path from index 3 and
 * the initial action payload from index 5.
 */
package com.dalvelia.markup.basic.warnings;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

import org.json.JSONObject;

public class WarningsMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		return new WarningsMarkup(uid, (String)params[3], (JSONObject)params[5]);
	}

}
