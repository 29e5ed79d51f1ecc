package com.dalvelia.web.lib.portal.client;

import com.dalvelia.web.lib.portal.client.filter.keys.IMsgKeys;
import com.dalvelia.web.lib.portal.client.filter.pat.IMsgPatient;
import com.dalvelia.web.lib.portal.client.ui.IMsgUi;

/**
 * Holds the translatable texts of the app that uses the portal library; init must run before any
 * widget of the library is built. An app without key filters passes null for the keys texts.
 */
public class CommonApp {

	protected static IMsgUi msgUi;
	protected static IMsgPatient msgPatient;
	protected static IMsgKeys msgKeys;

	public static void init(IMsgUi ui, IMsgPatient patient, IMsgKeys keys) {
		msgUi = ui;
		msgPatient = patient;
		msgKeys = keys;
	}

	public static IMsgUi getMsgUi() {
		return msgUi;
	}

	public static IMsgPatient getMsgPatient() {
		return msgPatient;
	}

	public static IMsgKeys getMsgKeys() {
		return msgKeys;
	}
}
