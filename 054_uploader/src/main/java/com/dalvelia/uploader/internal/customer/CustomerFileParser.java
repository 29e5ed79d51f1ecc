/*
 * Works in both directions on a customer's XML file. As a SAX handler it copies the usr, pwd and
 * audience element texts into the given Customer, and writeFile serialises that Customer back into
 * the same element layout. Only elements whose text directly follows their start tag are kept;
 * enclosing elements such as customer and audiences are ignored.
 */
package com.dalvelia.uploader.internal.customer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomerFileParser extends DefaultHandler {

	protected static final String TagUsr = "usr";
	protected static final String TagPwd = "pwd";
	protected static final String TagAud = "audience";
	
	protected static final String TagStartUsr = "<usr>";
	protected static final String TagStartPwd = "<pwd>";
	protected static final String TagStartAud = "<audience>";
	
	protected static final String TagEndUsr = "</usr>";
	protected static final String TagEndPwd = "</pwd>";
	protected static final String TagEndAud = "</audience>";

	
	protected Customer cus;
	/**
	 * Name of the element whose text is being collected, or null once that element has ended.
	 * startElement resets text, so whitespace between outer tags never reaches a value.
	 */
	protected String tag;
	protected StringBuilder text = new StringBuilder();

	public CustomerFileParser(Customer cus) {
		this.cus = cus;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// the parser may hand one text in several pieces (e.g. around an escaped '&')
		if (tag != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Closing tags of enclosing elements arrive with tag already null. Empty elements are
		// skipped, so <audience></audience> adds no entry.
		if (tag == null || text.length() == 0) {
			tag = null;
			return;
		}
		String value = text.toString();
		if (tag.equals(TagUsr)) {
			cus.usr = value;
		} else if (tag.equals(TagPwd)) {
			cus.pwd = value;
		} else if (tag.equals("audience")) {
			// The list is created on the first audience, which is what makes
			// Customer.mayChooseAudience true.
			if (cus.audiences == null) {
				cus.audiences = new ArrayList<String>();
			}
			cus.audiences.add(value);
		}
		tag = null;
	}
	
	public void writeFile(OutputStream cusFile) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append("<customer>");
		b.append("\n");
		b.append("  ").append(TagStartUsr).append(escape(cus.usr)).append(TagEndUsr);
		b.append("\n");
		b.append("  ").append(TagStartPwd).append(escape(cus.pwd)).append(TagEndPwd);
		b.append("\n");
		if (cus.audiences != null) {
			b.append("  ").append("<audiences>").append("\n");
			for (int i = 0; i < cus.audiences.size(); i++) {
				b.append("    ").append(TagStartAud).append(escape(cus.audiences.get(i))).append(TagEndAud);
			}
			b.append("  ").append("</audiences>").append("\n");
		}
		b.append("</customer>");
		b.append("\n");
		// getBytes uses the platform default charset.
		cusFile.write(b.toString().getBytes());
	}

	private static String escape(String value) {
		// String.valueOf turns a null field into the text "null". '&' is replaced first so the
		// entities added afterwards are not escaped again; for example, "a<b&c" becomes
		// "a&lt;b&amp;c".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
