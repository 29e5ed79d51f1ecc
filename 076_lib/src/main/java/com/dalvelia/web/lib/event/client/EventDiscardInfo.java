package com.dalvelia.web.lib.event.client;

/**
 * Tells the server which pending events of a sequence may be dropped for newer ones (the names are
 * those the event servlet reads from <code>eDiscard</code>).
 */
public enum EventDiscardInfo {
	Single, Start, Progress, End
}
