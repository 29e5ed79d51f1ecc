/*
 * Turns a map of short request parameters and an optional Base64 assertion into a
 * document-retrieve request. The constructor decodes and normalises every input once into fields,
 * including the target URL, document identifiers, patient name parts and a parsed date. getRequest
 * then fills a bundled XML template with those fields. The remaining getters expose the parsed
 * values, with getPatName and getKey building composite strings from them.
 */
package com.dalvelia.data.xds.internal.xds;

import com.dalvelia.data.xds.internal.IRetrieveMsg;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.url.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class XDSRetrieveMsg implements IRetrieveMsg {

    /**
     * Each Tag constant is a placeholder string in XdsRetrieveTemplate.xml that getRequest
     * replaces with the matching field.
     */
    protected final static String TagUrl = "VA_Url";

    protected final static String TagHomeId = "VA_HomeCommunityId";

    protected final static String TagDocuId = "VA_DocumentUniqueId";

    protected final static String TagRepoId = "VA_RepositoryUniqueId";

    protected final static String TagAssert = "VA_Assertion";

    protected final static String TagMsgId = "VA_MsgId";

    /**
     * Chooses a pattern by input length only; any unlisted length falls back to the 14-character
     * pattern, which then usually fails to parse.
     */
    private static String getDateTimeParseFormat(final String dt) {
        switch (dt.length()) {
        case 8:
            return "yyyyMMdd";
        case 14:
            return "yyyyMMddHHmmss";
        case 4:
            return "yyyy";
        case 6:
            return "yyyyMM";
        case 10:
            return "yyyyMMddHH";
        case 12:
            return "yyyyMMddHHmm";
        default:
            return "yyyyMMddHHmmss";
        }
    }

    /**
     * Used only for date values that contain a space.
     */
    protected SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");

    protected String url;

    protected String homeCommId;

    protected String docuUId;

    protected String repoUId;

    protected String dcmURL;

    protected String aetURL;

    protected String assertion;

    protected String msgId;

    /**
     * Cached raw template, loaded on the first getRequest call and reused by later calls on this
     * instance.
     */
    protected String template;

    protected String title;

    protected String description;

    protected Date date;

    protected String patFamilyName;

    protected String patGivenName;

    protected String patDegree;

    protected String patSex;

    public XDSRetrieveMsg(final String url, final Map<String, String> params, final String assertion) {
        this.url = url;
        // Generated once per instance, so repeated getRequest calls carry the same message id.
        msgId = "uuid:" + UUID.randomUUID().toString();
        docuUId = params.get("dUid");
        repoUId = params.get("rUid");
        homeCommId = params.get("cUid");
        // An empty string keeps the home community replacement in getRequest from receiving null.
        if (homeCommId == null) {
            homeCommId = "";
        }
        String dest = params.get("dest");
        if (dest != null) {
            dest = UrlUtil.dec(dest);
        }

        // A decoded dest value overrides the url given to the constructor.
        if (dest != null) {
            this.url = dest;
        }
        dcmURL = params.get("dUrl");
        aetURL = params.get("aetr");
        if (dcmURL != null) {
            dcmURL = UrlUtil.dec(dcmURL);
        }
        if (aetURL != null) {
            aetURL = UrlUtil.dec(aetURL);
        }
        if ((aetURL != null) && aetURL.startsWith("http//")) {
            aetURL = "http://" + aetURL.substring("http//".length());
        }
        title = params.get("titl");
        description = params.get("desc");
        patFamilyName = params.get("pnfa");
        patGivenName = params.get("pngv");
        patDegree = params.get("pdeg");
        patSex = params.get("psex");
        final String dt = params.get("date");
        if (dt != null) {
            try {
                // A space selects the long text format, 13 characters are read as epoch
                // milliseconds, and any other value uses the length-based pattern in GMT+2. For
                // example, an 8-digit value parses as yyyyMMdd.
                if (dt.indexOf(' ') > 0) {
                    date = format.parse(dt);
                } else if (dt.length() == 13) {
                    // 13 digits: epoch milliseconds
                    date = new Date(Long.parseLong(dt));
                } else {
                    final SimpleDateFormat dF = new SimpleDateFormat(getDateTimeParseFormat(dt));
                    dF.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                    date = dF.parse(dt);
                }
            } catch (final Throwable th) {
                // On a parse failure the date stays null and construction continues.
                th.printStackTrace();
                System.out.println("Can not parse date field: " + dt);
            }
        }
        try {
            this.assertion = assertion != null ? Base64.decodeString(assertion) : "";
            // Drops the XML declaration so the assertion can be embedded inside the envelope.
            if (this.assertion.startsWith("<?xml")) {
                this.assertion = this.assertion.substring(this.assertion.indexOf("?>") + "?>".length());
            }

            if (!assertion.isEmpty()) {
                this.assertion = "<wsse:Security>" + this.assertion + "</wsse:Security>";
            }
        } catch (final Throwable th) {
            System.out.println("Can not decode Assertion:");
            System.out.println("--------------------------------------");
            System.out.println(assertion);
            System.out.println("--------------------------------------");
            // Any decoding failure leaves an empty assertion, so the request is built without a
            // security header.
            this.assertion = "";
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDest() {
        return dcmURL;
    }

    public String getAETResolver() {
        return aetURL;
    }

    @Override
    public String getRequest() {
        if (template == null) {
            template = new String(FileUtils.readFile(getClass().getResourceAsStream("XdsRetrieveTemplate.xml")));
        }
        // replaceAll treats each placeholder as a regex and each value as a replacement string, so
        // a $ or backslash in a value has special meaning.
        return template.replaceAll(TagUrl, url).replaceAll(TagHomeId, homeCommId).replaceAll(TagDocuId, docuUId).replaceAll(TagRepoId, repoUId)
                .replaceAll(TagAssert, assertion).replaceAll(TagMsgId, msgId);
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public String getRepoUid() {
        return repoUId;
    }

    public String getDocuUid() {
        return docuUId;
    }

    public String getHomeCommunityUid() {
        return homeCommId;
    }

    /**
     * Joins the parts with carets. For example, family F, given G and degree D give "F^G^^^D", and
     * F with D alone gives "F^^^^D", keeping the degree in the same position.
     */
    public String getPatName() {
        if ((patFamilyName == null) && (patGivenName == null) && (patDegree == null)) {
            return null;
        }
        final StringBuffer buff = new StringBuffer();
        if (patFamilyName != null) {
            buff.append(patFamilyName);
        }
        if (patGivenName != null) {
            buff.append("^");
            buff.append(patGivenName);
        }
        if (patDegree != null) {
            if (patGivenName == null) {
                buff.append("^");
            }
            buff.append("^^^");
            buff.append(patDegree);
        }
        return buff.toString();
    }

    public String getPatSex() {
        return patSex;
    }

    /**
     * A null identifier appears as the text "null" in the key.
     */
    public String getKey() {
        return repoUId + "_" + docuUId;
    }

}
