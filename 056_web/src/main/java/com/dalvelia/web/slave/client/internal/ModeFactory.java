package com.dalvelia.web.slave.client.internal;

/**
 * Mode factory.
 * 
 * *Mode* classes represent load generation sequences.
 */
public class ModeFactory {
	private static final ModeFactory instance = new ModeFactory();
	/**
	 * Instance getter.
	 * 
	 * @return The singleton instance.
	 */
	public static ModeFactory getInstance() {
		return instance;
	}

	/**
	 * Mode factory method.
	 * 
	 * @param mod Mode identifier.
	 * @param host Hostname (e.g. 'http://localhost:8888').
	 * @param sId The session ID.
	 * @return Mode instance, or null for an unknown identifier.
	 */
	public Mode createMode(String mod, String host, String sId) {
		// "zoom" is the only identifier recognised; any other value, including null, falls through
		// to null.
		if ("zoom".equals(mod)) {
			return new ModeZoom(host, sId);
		}		
	
		// Callers get no mode and so run no iterations for an unknown identifier.
		return null;
	}
}
