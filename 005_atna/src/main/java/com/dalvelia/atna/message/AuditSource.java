/*
 * Emits a fixed AuditSourceIdentification element naming the WEBVIEWER source.
 */
package com.dalvelia.atna.message;

public class AuditSource {
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("  <AuditSourceIdentification AuditSourceID=\"WEBVIEWER\">\n");
		buf.append("  </AuditSourceIdentification>\n");
		return buf.toString();
	}

}
