/*
 * Renders the requesting user as an ActiveParticipant XML element, escaping the id and name and
 * always marking the user as requestor.
 */
package com.dalvelia.atna.message;

public class ActiveParticipant {
	protected String userId;
	protected String userName;
	
	public ActiveParticipant(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}
	
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("  <ActiveParticipant UserID=\""+ Code.escape(userId) +"\" UserName=\"" + Code.escape(userName) + "\" UserIsRequestor=\"true\">\n");
		buf.append("  </ActiveParticipant>\n");
		return buf.toString();
	}

}
