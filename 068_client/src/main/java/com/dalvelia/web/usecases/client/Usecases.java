package com.dalvelia.web.usecases.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;

/**
 * Website Usecases entry point
 */
public class Usecases implements EntryPoint {
	public static final UsecasesMsg Msg = GWT.create(UsecasesMsg.class);

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
	}
}
