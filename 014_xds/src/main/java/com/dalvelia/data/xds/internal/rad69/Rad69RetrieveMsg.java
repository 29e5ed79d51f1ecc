/*
 * Builds the SOAP body of a retrieve request that names documents by study and series. Callers
 * fill it through add, one document per call, and getRequest then fills a template resource by
 * replacing placeholder tokens. The tokens are replaced with the URL, the composed study requests,
 * the supported transfer syntaxes, the security header and a message id. The template and the
 * transfer-syntax list are cached after the first call. The study requests are rebuilt on every
 * call, so documents added later are included.
 */
package com.dalvelia.data.xds.internal.rad69;

import com.dalvelia.data.xds.internal.IRetrieveMsg;
import com.dalvelia.dicom.transfersyntaxhandler.TransferSyntaxHandlerFactory;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rad69RetrieveMsg implements IRetrieveMsg {

	private static final Logger Log = LoggerFactory.getLogger(Rad69RetrieveMsg.class);
	
	/**
	 * These tokens are used as regex patterns by replaceAll, and every match in the template is
	 * replaced.
	 */
	protected static final String TagUrl = "VA_Url";
	protected static final String TagStudyRequest = "VA_StudyRequest";
	protected static final String TagTransferSyntax = "VA_TransferSyntax";
	protected static final String TagAssert = "VA_Assertion";
	protected static final String TagMsgId = "VA_MsgId";
	
	protected String url;
	protected String dest;

	protected String assertion;
	protected String msgId;

	protected String template;
	protected String transferSyntaxes;

	/**
	 * One requested document. rep and hcu may be null, and the request then leaves out their
	 * elements.
	 */
	protected static class Doc {
		public String uid;
		public String rep;
		public String hcu;
		public Doc(String uid, String rep, String hcu) {
			this.uid = uid;
			this.rep = rep;
			this.hcu = hcu;
		}
	}
	
	/**
	 * Maps study UID to series UID to documents. Study and series order in the request follows
	 * HashMap order, while documents keep their insertion order within a series.
	 */
	protected Map<String, Map<String, List<Doc>>> studies = new HashMap<String, Map<String, List<Doc>>>();
	
	public Rad69RetrieveMsg(String url, String dest, String assertion) {
		this.url = url;
		this.dest = dest;
		// Fixed per object, so repeated getRequest calls reuse the same message id.
		this.msgId = "urn:uuid:" + UUID.randomUUID().toString();
		try {
			this.assertion = assertion != null ? Base64.decodeString(assertion) : "";
			// Drops the XML declaration and keeps the text after the first "?>", so the assertion
			// can sit inside the envelope.
			if (this.assertion.startsWith("<?xml")) {
				this.assertion = this.assertion.substring(
					this.assertion.indexOf("?>") + "?>".length()
				);
			}
			// An empty or null assertion produces no Security element at all.
			if (!this.assertion.isEmpty())
				this.assertion = "<wsse:Security>" + this.assertion + "</wsse:Security>";
		} catch (Throwable th) {
			Log.error("Can not decode Assertion");
			this.assertion = "";
		}
	}
	
	/**
	 * Entries are never merged: adding the same document twice lists it twice.
	 */
	public void add(Map<String, String> params) {
		String sty = params.get("sty");
		String ser = params.get("ser");
		String ins = params.get("ins");
		String rep = params.get("rep");
		String hcu = params.get("hcu");
		
		Map<String, List<Doc>> study = studies.get(sty);
		if (study == null)
			studies.put(sty, study = new HashMap<String, List<Doc>>());
		List<Doc> series = study.get(ser);
		if (series == null)
			study.put(ser, series = new LinkedList<Doc>());
		series.add(new Doc(ins, rep, hcu));
	}

	/**
	 * For each study and series, emits nested StudyRequest and SeriesRequest elements, with one
	 * DocumentRequest per document. Every value passes through escapeXml first.
	 */
	protected String composeRequests() {
		StringBuilder buf = new StringBuilder();
		Iterator<Map.Entry<String, Map<String, List<Doc>>>> styItr = studies.entrySet().iterator();
		while (styItr.hasNext()) {
			Map.Entry<String, Map<String, List<Doc>>> styEnt = styItr.next();
			buf.append("   <iherad:StudyRequest studyInstanceUID=\"" + escapeXml(styEnt.getKey()) + "\">\n");
			Iterator<Map.Entry<String, List<Doc>>> serItr = styEnt.getValue().entrySet().iterator();
			while (serItr.hasNext()) {
				Map.Entry<String, List<Doc>> serEnt = serItr.next();
				List<Doc> insts = serEnt.getValue();
				buf.append("      <iherad:SeriesRequest seriesInstanceUID=\"" + escapeXml(serEnt.getKey()) + "\">\n");
				for (int i = 0; i < insts.size(); i++) {
					buf.append("         <ihe:DocumentRequest>\n");
					// HomeCommunityId and RepositoryUniqueId are written only when set, but
					// DocumentUniqueId is always written.
					if (insts.get(i).hcu != null)
						buf.append("            <ihe:HomeCommunityId>" + escapeXml(insts.get(i).hcu) + "</ihe:HomeCommunityId>\n");
					if (insts.get(i).rep != null)
						buf.append("            <ihe:RepositoryUniqueId>" + escapeXml(insts.get(i).rep) + "</ihe:RepositoryUniqueId>\n");
					buf.append("            <ihe:DocumentUniqueId>" + escapeXml(insts.get(i).uid) + "</ihe:DocumentUniqueId>\n");
					buf.append("         </ihe:DocumentRequest>\n");
				}
				buf.append("      </iherad:SeriesRequest>\n");
			}
			buf.append("   </iherad:StudyRequest>\n");
		}
		return buf.toString();
	}	

	/**
	 * Escapes the five XML special characters for both text and attribute values; for example a&b
	 * becomes a&amp;b.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Wraps each supported transfer-syntax UID from the factory in its own element, in the order
	 * the factory returns them.
	 */
	public String collectTransfers() {
		final String[] tsUids = TransferSyntaxHandlerFactory.getInstance().getSupportedTsuids();
		final StringBuilder buf = new StringBuilder();
		buf.append("   <iherad:TransferSyntaxUIDList>\n");
		for (int i = 0; i < tsUids.length; i++) {
			buf.append("      <iherad:TransferSyntaxUID>" + tsUids[i] + "</iherad:TransferSyntaxUID>\n");
		}
		buf.append("   </iherad:TransferSyntaxUIDList>\n");
		return buf.toString();
	}
	
	@Override
	public String getRequest() {
		// Loaded once per object from the resource next to this class.
		if(template == null)
			template = new String(FileUtils.readFile(getClass().getResourceAsStream("Rad69RetrieveTemplate.xml")));
		
		if(transferSyntaxes == null)
			transferSyntaxes = collectTransfers();
		// quoteReplacement makes any '$' or '\' in the composed text insert literally instead of
		// acting as a group reference.
		String studyRequests = composeRequests();
		return template
				.replaceAll(TagUrl, url)
				.replaceAll(TagStudyRequest, Matcher.quoteReplacement(studyRequests))
				.replaceAll(TagTransferSyntax, transferSyntaxes)
				.replaceAll(TagAssert, assertion)
				.replaceAll(TagMsgId, msgId);
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getDest() {
		return dest;
	}
}
