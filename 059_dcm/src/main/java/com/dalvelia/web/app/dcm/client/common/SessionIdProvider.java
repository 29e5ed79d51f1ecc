/*
 * Builds session ids from a fixed prefix, the current milliseconds, a dash and a random int; study
 * ids also append "-sy-" and a static counter.
 */
package com.dalvelia.web.app.dcm.client.common;

import com.google.gwt.user.client.Random;

public class SessionIdProvider
{
	protected static int unique = 0;
	
	protected static String createSessionId()
	{		
		return new StringBuilder("VA")
					.append(System.currentTimeMillis())
					.append( '-' )
					.append(Random.nextInt()).toString();
	}
	
	public static String createStudySessionId()
	{
		// Post-increment, so the first study id ends in 0 and each later call ends in the next
		// number.
		return new StringBuilder(createSessionId())
						.append("-sy-")
						.append(unique++).toString();
	}
}
