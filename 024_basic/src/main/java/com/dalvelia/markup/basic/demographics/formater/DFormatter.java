/*
 * Shares three static formatters (date-time, date and time) that subclasses lock on around each
 * use, since SimpleDateFormat keeps mutable state.
 */
package com.dalvelia.markup.basic.demographics.formater;

import java.text.SimpleDateFormat;

public class DFormatter{
	protected static SimpleDateFormat dtf = new SimpleDateFormat("d.M.yyyy HH:mm:ss");
	protected static SimpleDateFormat daf = new SimpleDateFormat("d.M.yyyy");
	protected static SimpleDateFormat tmf = new SimpleDateFormat("HH:mm:ss");
}
