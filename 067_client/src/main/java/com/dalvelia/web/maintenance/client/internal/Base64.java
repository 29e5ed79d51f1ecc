package com.dalvelia.web.maintenance.client.internal;

/**
 * Wraps the browser's btoa and atob. btoa throws on characters outside Latin-1.
 */
public class Base64 {

   /*******
   * Encode data to base64
   *****/
   public static native String toBase64( String data ) /*-{
      return window.btoa( data );
   }-*/;

   
   /*******
   * Decode data from base64
   *****/
   public static native String fromBase64( String encodedData ) /*-{
      return window.atob( encodedData );
  }-*/;
}
