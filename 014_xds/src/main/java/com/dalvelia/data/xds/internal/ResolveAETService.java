/*
 * Resolves an AE title and a retrieve location to a service URL by querying a configured HTTP
 * endpoint that answers with JSON. resolveAETitle adds the query parameters and reads isTls,
 * wadoUrl and xdsiUrl from the answer. It hands a WADO URL to resolveDicom or an XDS-I URL to
 * resolveWebService, and WADO takes precedence. Any failure is reported as a DataLoadingException.
 */
package com.dalvelia.data.xds.internal;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.util.HttpsLoadingUtils;
import com.dalvelia.dicom.reference.IResolveAETSource;
import com.dalvelia.event.EventManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Internal utility class to resolve an AE title to a service URL via an HTTP JSON service.
 * 
 */
public class ResolveAETService implements IResolveAETSource {
    protected String aetRes;

    public ResolveAETService(String aetRes) {
        this.aetRes = aetRes;
    }

    public String resolveAETitle(String aet, String loc) {
        try {
            String del = aetRes.indexOf('?') < 0 ? "?" : "&";
            String u = aetRes;
            if (aet != null) {

                u += del + "AET=" + aet;
                del = "&";
            }
            if (loc != null) {
                u += del + "RetrieveLocationUID=" + loc;
            }
            URL url = new URL(u);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            HttpsLoadingUtils.checkSuppress(conn, "dicom.xds.doSSLvalidation");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            JSONObject resp = new JSONObject(new JSONTokener(new InputStreamReader(in)));
            // Only the exact string "true" counts as TLS. getString throws when the key is
            // missing, which ends in the DataLoadingException below.
            boolean isTls = "true".equals(resp.getString("isTls"));
            String wadoUrl = resp.optString("wadoUrl", null);
            if (wadoUrl != null) {
                System.out.println("{" + EventManager.getInstance().getSessionId() + "} Resolving WADO " + aet + "/" + loc + " on " + aetRes + " to "
                        + wadoUrl);
                return resolveDicom(wadoUrl, isTls);
            }
            String xdsiUrl = resp.optString("xdsiUrl", null);
            if (xdsiUrl != null) {
                System.out.println("{" + EventManager.getInstance().getSessionId() + "} Resolving XDSI " + aet + "/" + loc + " on " + aetRes + " to "
                        + xdsiUrl);
                return resolveWebService(xdsiUrl, isTls);
            }

            return "unknown://" + wadoUrl;
        } catch (Throwable th) {
            th.printStackTrace();
            throw new DataLoadingException("standard", "Connection to AET resolution Service failed.", aetRes + "&AET=" + aet, th.getMessage());
        }

    }

    protected String resolveDicom(String url, boolean secure) {
        int idx = url.indexOf("?url=");
        if (idx >= 0) {
            url = url.substring(idx + "?url=".length());
        }
        if (url.startsWith("http://")) {
            url = "wado://" + url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = "wado://" + url.substring("https://".length());
            // An https source forces the secure scheme even when isTls was false.
            secure = true;
        }
        if (url.startsWith("wado://")) {
            url = correctUrl(url, secure, "wado:");
        } else if (url.startsWith("rad69://")) {
            url = correctUrl(url, secure, "rad69:");
        }
        return url;
    }

    private String correctUrl(String url, boolean secure, String prot) {
        StringBuilder buf = new StringBuilder(url.length() + ":https".length());
        buf.append(prot);
        buf.append(secure ? "https:" : "http:");
        buf.append(url.substring(prot.length()));
        return buf.toString();
    }

    /**
     * Returns the XDS-I URL unchanged; subclasses can override it.
     */
    protected String resolveWebService(String url, boolean secure) {
        return url;
    }

}
