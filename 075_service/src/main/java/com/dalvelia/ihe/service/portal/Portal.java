package com.dalvelia.ihe.service.portal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The IHE portal: patient ids of other domains from a PIX manager (ITI-45, "ihe.portal.pix"), the
 * documents of a patient from an XDS registry (ITI-18, "ihe.portal.registry") and the documents
 * themselves from an XDS repository (ITI-43, "ihe.portal.repository"), over SOAP 1.2. The patient
 * id domain of the XDS affinity domain is "ihe.portal.xdsDomain". Query results carry the SOAP
 * request and response ("soapReq", "soapRsp").
 */
public class Portal
{
	protected static final String NsV3 = "urn:hl7-org:v3";
	protected static final String NsQuery = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	protected static final String NsRim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	protected static final String NsRs = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	protected static final String NsXdsB = "urn:ihe:iti:xds-b:2007";
	protected static final String NsXop = "http://www.w3.org/2004/08/xop/include";
	protected static final String FormatCodeScheme = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	protected static final String UniqueIdScheme = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	protected static final String StudyUidRef = "urn:ihe:iti:xds:2016:studyInstanceUID";

	protected static final Portal instance = new Portal();

	public static Portal getInstance()
	{
		return instance;
	}

	protected String setting(String key) throws IOException
	{
		IConfig ihe = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("ihe");
		IConfig portal = ihe != null ? ihe.getConfig("portal") : null;
		String value = portal != null ? portal.get(key, null) : null;
		if (value == null) throw new IOException("Not configured: ihe.portal." + key);
		return value;
	}

	// ---------------------------------- PIX query (ITI-45)

	/**
	 * The ids of the patient in all domains: id, domain (id, name), assigner and whether it is the
	 * XDS domain; kept only of the XDS domain, of the given domain ids or of the given assigning
	 * authority names (comma separated) where asked.
	 */
	public JSONObject pixQuery(String patId, String domainId, boolean filterByXdsDomainId, String filterByDomainIds,
			String filterByAssigningAuthorityNames)
	{
		JSONObject res = new JSONObject();
		try
		{
			String xdsDomain = setting("xdsDomain");
			String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String body = "<PRPA_IN201309UV02 xmlns=\"urn:hl7-org:v3\" ITSVersion=\"XML_1.0\">"
					+ "<id root=\"" + UUID.randomUUID() + "\"/><creationTime value=\"" + now + "\"/>"
					+ "<interactionId root=\"2.16.840.1.113883.1.6\" extension=\"PRPA_IN201309UV02\"/>"
					+ "<processingCode code=\"P\"/><processingModeCode code=\"T\"/><acceptAckCode code=\"AL\"/>"
					+ "<receiver typeCode=\"RCV\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id root=\"" + VaUIDUtils.Root + "\"/></device></receiver>"
					+ "<sender typeCode=\"SND\"><device classCode=\"DEV\" determinerCode=\"INSTANCE\"><id root=\"" + VaUIDUtils.Root + "\"/></device></sender>"
					+ "<controlActProcess classCode=\"CACT\" moodCode=\"EVN\"><code code=\"PRPA_TE201309UV02\" codeSystem=\"2.16.840.1.113883.1.6\"/>"
					+ "<queryByParameter><queryId root=\"" + UUID.randomUUID() + "\"/><statusCode code=\"new\"/><responsePriorityCode code=\"I\"/>"
					+ "<parameterList><patientIdentifier><value root=\"" + xml(domainId) + "\" extension=\"" + xml(patId) + "\"/>"
					+ "<semanticsText>Patient.id</semanticsText></patientIdentifier></parameterList></queryByParameter></controlActProcess>"
					+ "</PRPA_IN201309UV02>";
			Document rsp = call(setting("pix"), "urn:hl7-org:v3:PRPA_IN201309UV02", body, res, null);

			for (Element ack : elements(rsp.getDocumentElement(), NsV3, "acknowledgement"))
			{
				Element type = first(ack, NsV3, "typeCode");
				if (type != null && !"AA".equals(type.getAttribute("code")))
				{
					Element text = first(ack, NsV3, "text");
					throw new IOException("PIX query refused: " + (text != null ? text.getTextContent() : type.getAttribute("code")));
				}
			}
			List<String> domainIds = filterByDomainIds != null && !filterByDomainIds.isEmpty() ? Arrays.asList(filterByDomainIds.split(",")) : null;
			List<String> names = filterByAssigningAuthorityNames != null && !filterByAssigningAuthorityNames.isEmpty()
					? Arrays.asList(filterByAssigningAuthorityNames.split(",")) : null;
			JSONArray results = new JSONArray();
			for (Element patient : elements(rsp.getDocumentElement(), NsV3, "patient"))
			{
				for (Element id : elements(patient, NsV3, "id"))
				{
					String parent = id.getParentNode().getLocalName();
					if (!id.hasAttribute("extension") || !("patient".equals(parent) || "asOtherIDs".equals(parent))) continue;
					String root = id.getAttribute("root");
					String assigner = id.getAttribute("assigningAuthorityName");
					if (filterByXdsDomainId && !xdsDomain.equals(root)) continue;
					if (domainIds != null && !domainIds.contains(root)) continue;
					if (names != null && !names.contains(assigner)) continue;
					JSONObject domain = new JSONObject();
					domain.put("id", root);
					domain.put("name", assigner);
					JSONObject result = new JSONObject();
					result.put("id", id.getAttribute("extension"));
					result.put("domain", domain);
					result.put("assigner", assigner);
					result.put("isXds", xdsDomain.equals(root));
					results.put(result);
				}
			}
			res.put("ok", true);
			res.put("results", results);
		}
		catch (Exception e)
		{
			res.put("ok", false);
			res.put("error", e.getMessage());
		}
		return res;
	}

	// ---------------------------------- XDS registry stored query (ITI-18)

	/**
	 * The approved and deprecated documents of the patient, each with its metadata and its
	 * registry entry ("soap").
	 */
	public JSONObject xdsQuery(String patId, String domainId)
	{
		JSONObject res = new JSONObject();
		try
		{
			String body = "<query:AdhocQueryRequest xmlns:query=\"" + NsQuery + "\" xmlns:rim=\"" + NsRim + "\">"
					+ "<query:ResponseOption returnComposedObjects=\"true\" returnType=\"LeafClass\"/>"
					+ "<rim:AdhocQuery id=\"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d\">"
					+ "<rim:Slot name=\"$XDSDocumentEntryPatientId\"><rim:ValueList><rim:Value>'" + xml(patId) + "^^^&amp;" + xml(domainId) + "&amp;ISO'</rim:Value></rim:ValueList></rim:Slot>"
					+ "<rim:Slot name=\"$XDSDocumentEntryStatus\"><rim:ValueList><rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved',"
					+ "'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')</rim:Value></rim:ValueList></rim:Slot>"
					+ "</rim:AdhocQuery></query:AdhocQueryRequest>";
			Document rsp = call(setting("registry"), "urn:ihe:iti:2007:RegistryStoredQuery", body, res, null);

			Element queryRsp = first(rsp.getDocumentElement(), NsQuery, "AdhocQueryResponse");
			String status = queryRsp != null ? queryRsp.getAttribute("status") : "";
			if (status.endsWith(":Failure"))
			{
				List<Element> errors = elements(rsp.getDocumentElement(), NsRs, "RegistryError");
				throw new IOException("XDS query failed: " + (errors.isEmpty() ? status : errors.get(0).getAttribute("codeContext")));
			}
			JSONArray results = new JSONArray();
			for (Element eo : elements(rsp.getDocumentElement(), NsRim, "ExtrinsicObject"))
			{
				JSONObject result = new JSONObject();
				String mimeType = eo.getAttribute("mimeType");
				result.put("type", mimeType.substring(mimeType.indexOf('/') + 1).toUpperCase());
				result.put("mimetype", mimeType);
				result.put("status", eo.getAttribute("status").substring(eo.getAttribute("status").lastIndexOf(':') + 1));
				result.put("title", localized(eo, "Name"));
				result.put("description", localized(eo, "Description"));
				result.put("submission", slot(eo, "submissionTime"));
				result.put("creation", slot(eo, "creationTime"));
				result.put("lang", slot(eo, "languageCode"));
				result.put("repUid", slot(eo, "repositoryUniqueId"));
				Element version = first(eo, NsRim, "VersionInfo");
				result.put("version", version != null ? version.getAttribute("versionName") : "");
				for (Element ref : elements(eo, NsRim, "Value"))
					if (ref.getTextContent().endsWith(StudyUidRef)) result.put("styInstUid", ref.getTextContent().substring(0, ref.getTextContent().indexOf('^')));
				for (Element cl : elements(eo, NsRim, "Classification"))
					if (FormatCodeScheme.equals(cl.getAttribute("classificationScheme")))
					{
						result.put("fmtCode", cl.getAttribute("nodeRepresentation"));
						result.put("fmtScheme", slot(cl, "codingScheme"));
						result.put("fmtName", localized(cl, "Name"));
					}
				for (Element ei : elements(eo, NsRim, "ExternalIdentifier"))
					if (UniqueIdScheme.equals(ei.getAttribute("identificationScheme"))) result.put("docUid", ei.getAttribute("value"));
				result.put("soap", serialize(eo));
				results.put(result);
			}
			res.put("ok", true);
			res.put("results", results);
		}
		catch (Exception e)
		{
			res.put("ok", false);
			res.put("error", e.getMessage());
		}
		return res;
	}

	// ---------------------------------- XDS retrieve document set (ITI-43)

	/**
	 * Writes the documents (docIds[i] of repository repIds[i]) as zip, an entry per document
	 * named by its unique id.
	 */
	public void xdsDownload(String[] docIds, String[] repIds, OutputStream out) throws Exception
	{
		StringBuilder body = new StringBuilder("<xdsb:RetrieveDocumentSetRequest xmlns:xdsb=\"" + NsXdsB + "\">");
		for (int i = 0; i < docIds.length; i++)
			body.append("<xdsb:DocumentRequest><xdsb:RepositoryUniqueId>").append(xml(repIds[i]))
					.append("</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>").append(xml(docIds[i]))
					.append("</xdsb:DocumentUniqueId></xdsb:DocumentRequest>");
		body.append("</xdsb:RetrieveDocumentSetRequest>");
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Document rsp = call(setting("repository"), "urn:ihe:iti:2007:RetrieveDocumentSet", body.toString(), null, parts);

		ZipOutputStream zip = new ZipOutputStream(out);
		for (Element doc : elements(rsp.getDocumentElement(), NsXdsB, "DocumentResponse"))
		{
			Element content = first(doc, NsXdsB, "Document");
			Element include = content != null ? first(content, NsXop, "Include") : null;
			byte[] data = include != null
					? parts.get(URLDecoder.decode(include.getAttribute("href").substring("cid:".length()), "UTF-8"))
					: content != null ? Base64.getMimeDecoder().decode(content.getTextContent()) : null;
			if (data == null) throw new IOException("Document missing in the response: " + first(doc, NsXdsB, "DocumentUniqueId").getTextContent());
			zip.putNextEntry(new ZipEntry(first(doc, NsXdsB, "DocumentUniqueId").getTextContent()));
			zip.write(data);
			zip.closeEntry();
		}
		zip.finish();
	}

	// ---------------------------------- SOAP

	/**
	 * Posts the body in a SOAP 1.2 envelope with WS-Addressing and returns the response envelope.
	 * Into soaps (if given) go the request and response ("soapReq", "soapRsp"), into parts (if
	 * given) the parts of a multipart (MTOM) response by Content-ID.
	 */
	protected Document call(String url, String action, String body, JSONObject soaps, Map<String, byte[]> parts) throws Exception
	{
		String soap = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<soap:Header><wsa:Action soap:mustUnderstand=\"1\">" + action + "</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
				+ "<wsa:ReplyTo><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>"
				+ "<wsa:To soap:mustUnderstand=\"1\">" + xml(url) + "</wsa:To></soap:Header>"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		if (soaps != null) soaps.put("soapReq", soap);

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"");
		con.getOutputStream().write(soap.getBytes(StandardCharsets.UTF_8));
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		byte[] data = in != null ? FileUtils.readFile(in) : new byte[0];
		String contentType = con.getContentType() != null ? con.getContentType() : "";

		byte[] envelope = data;
		int b = contentType.indexOf("boundary=");
		if (contentType.startsWith("multipart/") && b >= 0)
		{
			String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
			envelope = null;
			for (byte[] part : split(data, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1)))
			{
				int h = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
				if (h < 0) continue;
				String headers = new String(part, 0, h, StandardCharsets.ISO_8859_1);
				byte[] content = Arrays.copyOfRange(part, h + 4, part.length);
				if (envelope == null) envelope = content;
				for (String header : headers.split("\r\n"))
					if (header.toLowerCase().startsWith("content-id:") && parts != null)
						parts.put(header.substring("content-id:".length()).trim().replaceAll("^<|>$", ""), content);
			}
		}
		if (soaps != null) soaps.put("soapRsp", new String(data, StandardCharsets.UTF_8));
		if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(envelope));
	}

	/**
	 * The parts between the delimiters, without the line break before each delimiter.
	 */
	protected static List<byte[]> split(byte[] data, byte[] delimiter)
	{
		List<byte[]> parts = new ArrayList<byte[]>();
		int from = indexOf(data, delimiter, 0);
		while (from >= 0)
		{
			int start = from + delimiter.length + 2;
			int next = indexOf(data, delimiter, start);
			if (next < 0) break;
			parts.add(Arrays.copyOfRange(data, start, next - 2));
			from = next;
		}
		return parts;
	}

	protected static int indexOf(byte[] data, byte[] what, int from)
	{
		outer: for (int i = from; i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------- XML

	protected static List<Element> elements(Element parent, String ns, String name)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS(ns, name);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	protected static Element first(Element parent, String ns, String name)
	{
		List<Element> list = elements(parent, ns, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The first value of the element's own slot of that name, else "".
	 */
	protected static String slot(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Slot".equals(n.getLocalName()) && name.equals(((Element) n).getAttribute("name")))
			{
				Element value = first((Element) n, NsRim, "Value");
				return value != null ? value.getTextContent() : "";
			}
		return "";
	}

	/**
	 * The localized string of the element's own Name or Description, else "".
	 */
	protected static String localized(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
			{
				Element str = first((Element) n, NsRim, "LocalizedString");
				return str != null ? str.getAttribute("value") : "";
			}
		return "";
	}

	protected static String serialize(Element e) throws Exception
	{
		StringWriter w = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	protected static String xml(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
