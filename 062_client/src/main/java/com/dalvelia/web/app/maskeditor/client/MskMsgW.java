package com.dalvelia.web.app.maskeditor.client;

public class MskMsgW 
{
    /**
     * @return string name, which is getting through lookup mechanism
     */
    public static String getString(String key)
    {
        // Any lookup failure, a null key, or a key with "[:" but no ":]" falls back to returning
        // the raw key.
        try
        {
            // simple and obvious
            if (!key.contains("[:"))
                return MaskEditor.Msg.getString(key);

            // preformated lookup key in form: <<pre[:displayPart:]post>>
            String pre = key.substring(0, key.indexOf("[:"));
            // For "A [:v hull:] B", pre is "A ", lookupKey is "v hull" and post is " B".
            String lookupKey = key.substring(pre.length() + "[:".length(), key.indexOf(":]"));
            String post = key.substring(key.indexOf(":]") + ":]".length());

            // "v hull" becomes "v_hull", which is the MskMsg method name.
            lookupKey = lookupKey.replace(' ', '_').replace('/', '_')
                .replace('(', '_').replace(')', '_').replace('-', '_');

            return pre + MaskEditor.Msg.getString(lookupKey) + post;
        }
        catch (Throwable t)
        {
            return key;
        }
    }
}
