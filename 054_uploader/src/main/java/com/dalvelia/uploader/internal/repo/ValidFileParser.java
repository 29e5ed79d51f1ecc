package com.dalvelia.uploader.internal.repo;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads valid.xml into an Account and writes an Account back in the same layout:
 * <pre>
 * &lt;valid&gt;
 *   &lt;creation&gt;ms&lt;/creation&gt;
 *   &lt;datadate&gt;ms&lt;/datadate&gt;
 *   &lt;paydate&gt;ms&lt;/paydate&gt;
 *   &lt;paymethod&gt;..&lt;/paymethod&gt;
 *   &lt;payinfo&gt;..&lt;/payinfo&gt;
 *   &lt;offer&gt;..&lt;/offer&gt;
 *   &lt;prepaid&gt;..&lt;/prepaid&gt;
 *   &lt;until&gt;ms&lt;/until&gt;
 *   &lt;token&gt;..&lt;/token&gt;
 * &lt;/valid&gt;
 * </pre>
 * Text values that are not set are left out.
 */
public class ValidFileParser extends DefaultHandler {

	protected Account acc;
	protected String tag;
	protected StringBuilder value = new StringBuilder();

	public ValidFileParser(Account acc) {
		this.acc = acc;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
		value.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tag != null) {
			value.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (tag == null) {
			return;
		}
		String v = value.toString().trim();
		if (tag.equals("creation")) {
			acc.creation = Long.parseLong(v);
		} else if (tag.equals("datadate")) {
			acc.dataDate = Long.parseLong(v);
		} else if (tag.equals("paydate")) {
			acc.payDate = Long.parseLong(v);
		} else if (tag.equals("paymethod")) {
			acc.payMethod = v;
		} else if (tag.equals("payinfo")) {
			acc.info = v;
		} else if (tag.equals("offer")) {
			acc.offer = v;
		} else if (tag.equals("prepaid")) {
			acc.prepaid = v;
		} else if (tag.equals("until")) {
			acc.expireDate = Long.parseLong(v);
		} else if (tag.equals("token")) {
			acc.secToken = v;
		}
		tag = null;
	}

	public void writeFile(OutputStream out) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append("<valid>\n");
		b.append("  <creation>").append(acc.creation).append("</creation>\n");
		b.append("  <datadate>").append(acc.dataDate).append("</datadate>\n");
		b.append("  <paydate>").append(acc.payDate).append("</paydate>\n");
		append(b, "paymethod", acc.payMethod);
		append(b, "payinfo", acc.info);
		append(b, "offer", acc.offer);
		append(b, "prepaid", acc.prepaid);
		b.append("  <until>").append(acc.expireDate).append("</until>\n");
		append(b, "token", acc.secToken);
		b.append("</valid>\n");
		out.write(b.toString().getBytes("UTF-8"));
	}

	protected static void append(StringBuilder b, String tag, String value) {
		if (value == null) {
			return;
		}
		String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		b.append("  <").append(tag).append(">").append(v).append("</").append(tag).append(">\n");
	}
}
