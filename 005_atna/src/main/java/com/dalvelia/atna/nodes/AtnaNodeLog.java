/*
 * Handles the "log" scheme by printing each message to standard output; it ignores the URL, the
 * config and the event.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.atna.message.Event;
import com.dalvelia.config.IConfig;

public class AtnaNodeLog extends AtnaNode 
{
	public static class Constr implements IAtnaNodeConstr
	{
		@Override public AtnaNode create(String url, IConfig cfg) {return new AtnaNodeLog();}
	}
	
	public AtnaNodeLog()
	{
	}
	@Override
	public void publish(Event eve, String msg)
	{
		System.out.println(msg);
	}
}
