package com.dalvelia.web.lib.portal.client.ui;

/**
 * Page behind a Controls bar: the controls ask it to query again or to redisplay what it has.
 */
public interface IControlHandler {

	void triggerRequest();

	void refresh();
}
