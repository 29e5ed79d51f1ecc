/*
 * Lets a widget write its edited content into a given DcmObj.
 */
package com.dalvelia.web.app.dcm.client.hp;

import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;

public interface IHPContentProvider {
	public void apply(DcmObj hp);
}
