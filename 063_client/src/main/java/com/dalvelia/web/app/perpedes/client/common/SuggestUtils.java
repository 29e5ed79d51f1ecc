/*
 * Supplies suggestions for scheduled descriptions from the protocol meanings in the server
 * configuration. createSchedDesc returns an oracle at once; if the protocols are already loaded it
 * is filled immediately, otherwise a handler registered with ServerConfig fills it when the
 * configuration arrives. getDefault reads the same list and offers its first entry.
 */
package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.dalvelia.web.app.perpedes.client.cfg.IServerConfigHandler;
import com.dalvelia.web.app.perpedes.client.cfg.Protocols;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;

import java.util.List;

public class SuggestUtils
{
    
    public static MultiWordSuggestOracle createSchedDesc()
    {
        final MultiWordSuggestOracle oracle = new MultiWordSuggestOracle();
        final Protocols prots = ServerConfig.getInstance().getProtocols();
        if(prots!=null)         // protocols already available
            fillOracle(oracle, prots);
        else                    // wait for protocols to be available
            ServerConfig.getInstance().registerHandler(new SuggestBoxHandler(oracle));
        return oracle;
    }//createSchedDesc
    
    
    
    /**
     * Each meaning becomes a suggestion, and the full list is also set as the default suggestions,
     * which the oracle shows for empty input.
     */
    protected static void fillOracle(final MultiWordSuggestOracle oracle, final Protocols prots)
    {
        final List<String> texts = prots.getMeanings();
        for(int i=0; i<texts.size(); ++i)
            oracle.add(texts.get(i));
        oracle.setDefaultSuggestionsFromText(texts);
    }//fillOracle
    
    
    
    /**
     * Returns null when protocols are not loaded yet or have no meanings, otherwise the first
     * meaning.
     */
    public static String getDefault()
    {
        final Protocols prots = ServerConfig.getInstance().getProtocols();
        if(prots==null)
            return null;
        final List<String> meanings = prots.getMeanings();
        if(meanings==null)
            return null;
        if(meanings.isEmpty())
            return null;
        return meanings.get(0);
    }//getDefault
    
    
    
    
    /**
     * Keeps the oracle so the delayed fill reaches the same object that createSchedDesc already
     * returned.
     */
    protected static class SuggestBoxHandler implements IServerConfigHandler
    {
        protected MultiWordSuggestOracle oracle;
        
        
        
        public SuggestBoxHandler(final MultiWordSuggestOracle oracle)
        {
            this.oracle = oracle;
        }//SuggestBoxHandler


        
        @Override
        public void serverConfigAvailable()
        {
            final Protocols prots = ServerConfig.getInstance().getProtocols();
            fillOracle(oracle, prots);
        }//serverConfigAvailable
        
        
        
    }//class SuggestBoxHandler
    
    

}//class SuggestUtils
