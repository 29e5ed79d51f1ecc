package com.dalvelia.web.lib.portal.client.ui;

/** \brief Texts of the shared UI widgets; implemented by the app's translatable constants */
public interface IMsgUi {

	/** Confirms the question of a FlexButton. */
	String Yes();

	/** Declines the question of a FlexButton. */
	String No();
}
