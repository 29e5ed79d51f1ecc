/*
 * Adjusts HTTPS connections according to configuration. checkSuppress reads a per-key flag and,
 * when validation is off, installs a trust-all socket factory and host name verifier. doSuppress
 * does the same without checking configuration. checkCertificate loads a client keystore named in
 * the configuration and sets its socket factory on the connection. All three leave non-HTTPS
 * connections untouched. Results of both configuration lookups are cached in static maps keyed by
 * the configuration name, so each key is read from ConfigAccess at most once.
 */
package com.dalvelia.data.util;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsLoadingUtils {
    
    /**
     * A holder is cached even when its factory stays null. This lets a missing or failed keystore
     * be remembered instead of being looked up again.
     */
    protected static class SSLSocFac{
        public SSLSocketFactory sslFac;
    }
    
    /**
     * Caches the validation flag per configuration key.
     */
    protected static Map<String,Boolean> doSSLvalidations = new HashMap<>();
    /**
     * Caches the keystore holder per location key.
     */
    protected static Map<String,SSLSocFac> clientSSLstores = new HashMap<>();
    /**
     * Checks with the conigurations if the connection shall be flagged to suppress 
     * * the security (ssl) warnings
     * @param conn
     * @param cfg
     */
    public static void checkSuppress(HttpURLConnection conn,String cfg){
        if(!(conn instanceof HttpsURLConnection))return;
        Boolean doSSLvalidation = doSSLvalidations.get(cfg);
        if(doSSLvalidation==null){
            String doVal = "true";
             try{
                 doVal = ConfigAccess.getConfig().getString(cfg);
             }catch(Throwable th){System.out.println("{"+EventManager.getInstance().getSessionId()+"} WARN SSL validation not configured at \""+cfg+"\"! using \"true\" by default. ");}// just ignore -> set true by default 
             // A missing value or exactly "true" keeps validation on. Any other string disables
             // it, including "TRUE", since the comparison is case-sensitive.
             doSSLvalidations.put(cfg,doSSLvalidation=(doVal==null||"true".equals(doVal)));
        }
        if(doSSLvalidation)return;
        suppress(conn);
    }
    /**
     * Suppresses the ssl warnings
     * @param conn
     */
    public static void doSuppress(HttpURLConnection conn){
        if(!(conn instanceof HttpsURLConnection))return;
        suppress(conn);
    }
    
    protected static void suppress(HttpURLConnection conn){
        HttpsURLConnection cons = (HttpsURLConnection)conn;
        try{
            // Each call creates a fresh trust-all factory and verifier for this connection only.
            cons.setSSLSocketFactory(HttpsUtils.createTrustAllFactory());
            cons.setHostnameVerifier(HttpsUtils.createTrustallVerifyer());
        }catch(Throwable th){System.out.println("{"+EventManager.getInstance().getSessionId()+"} ERROR: can not bypass security check: "+th.getMessage());
                th.printStackTrace();
        }
    }
    
    
    /**
     * Checks if ssl keystore should be used for client authentication
     * @param conn
     * @param cfgLoc
     * @param cfgPwd
     */
    public static void checkCertificate(HttpURLConnection conn,String cfgLoc,String cfgPwd){
        if(!(conn instanceof HttpsURLConnection))return;
        SSLSocFac clientSSLstore = clientSSLstores.get(cfgLoc);
        if(clientSSLstore==null){
            // The holder is cached before loading, so a failure below is not retried on later
            // calls with the same key.
            clientSSLstores.put(cfgLoc, clientSSLstore=new SSLSocFac());
            String loc="";
            String pwd="";
             try{
                 loc = ConfigAccess.getConfig().getString(cfgLoc);
                 if(!loc.isEmpty())
                    pwd = ConfigAccess.getConfig().getString(cfgPwd);
             }catch(Throwable th){System.out.println("{"+EventManager.getInstance().getSessionId()+"} WARN SSL validation not configured at \""+cfgLoc+"\"! using \"false\" by default. ");}// just ignore -> no keystore by default 
             
             try{
                 // An empty location leaves sslFac null, and the connection then keeps its default
                 // socket factory.
                 if(!"".equals(loc))
                     clientSSLstore.sslFac=HttpsUtils.createFactory(new File(loc), pwd);     
             }catch(Throwable th){System.out.println("{"+EventManager.getInstance().getSessionId()+"} ERROR: Unable to use keystore: "+loc+" -> "+th);th.printStackTrace();}
             
        }
        if(clientSSLstore.sslFac==null)return;
        HttpsURLConnection cons = (HttpsURLConnection) conn;
        cons.setSSLSocketFactory(clientSSLstore.sslFac);
    }
}
