/*
 * Builds a LocalizerMarkup from positional parameters: params[1] is the display set number,
 * params[2] the frame of reference and params[3] the channel, while params[0] and the layer are
 * not used.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

/**
 * Component: localizer
 * 
 */
public class LocalizerMarkupConstr implements IMarkupConstr {
	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		return new LocalizerMarkup(uid, (Integer) params[1], (String) params[2], (String) params[3]);
	}
}
