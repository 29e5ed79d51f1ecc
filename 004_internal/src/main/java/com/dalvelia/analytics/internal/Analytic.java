package com.dalvelia.analytics.internal;

import com.dalvelia.event.EventManager;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * What one session did: its attributes (user, start and end in ms, ...), a counter per event by
 * phase and four performance metrics. AnalyticsStorage stores it as key.xml; read loads such a file.
 */
public class Analytic {
    
    /**
     * How often one event was sent as a single event and as start, progress and end of a longer one.
     */
    public static class EventCounter {
        
        public int eventId;
        public long single;
        public long start;
        public long progress;
        public long end;
        
        public EventCounter(int eventId) {
            this.eventId = eventId;
        }
        
        public String getEventName() {
            return EventManager.getEventName(eventId);
        }
    }
    
    /**
     * Times in ms of one kind: their sum, count, minimum (-1 while none) and maximum.
     */
    public static class Metric {
        
        protected String type;
        public long time;
        public long count;
        public long min = -1;
        public long max;
        
        public Metric(String type) {
            this.type = type;
        }
        
        public String getType() {
            return type;
        }
    }
    
    protected String key;
    protected Map<String, String> attrs = new LinkedHashMap<String, String>();
    protected Map<Integer, EventCounter> events = new LinkedHashMap<Integer, EventCounter>();
    protected Metric rendition = new Metric("rendition");
    protected Metric roundTrip = new Metric("roundtrip");
    protected Metric response = new Metric("response");
    protected Metric requestBeforeResponse = new Metric("reqbefresp");
    
    public Analytic(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getAttr(String name) {
        return attrs.get(name);
    }
    
    public Iterator<Map.Entry<String, String>> getAttrs() {
        return attrs.entrySet().iterator();
    }
    
    public Iterator<EventCounter> getEvents() {
        return events.values().iterator();
    }
    
    public Metric getRendition() {
        return rendition;
    }
    
    public Metric getRoundTrip() {
        return roundTrip;
    }
    
    public Metric getResponse() {
        return response;
    }
    
    public Metric getRequestBeforeResponse() {
        return requestBeforeResponse;
    }
    
    /**
     * Loads an analytic as AnalyticsStorage wrote it; its key is the file name without ".xml".
     */
    public static Analytic read(File file) throws Exception {
        String name = file.getName();
        final Analytic a = new Analytic(name.substring(0, name.length() - ".xml".length()));
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        spf.newSAXParser().parse(file, new DefaultHandler() {
            
            protected int depth;
            protected String attr;
            protected StringBuilder value = new StringBuilder();
            
            @Override
            public void startElement(String uri, String localName, String qName, Attributes at) {
                depth++;
                attr = depth == 2 && !qName.equals("events") && !qName.equals("performances") ? qName : null;
                value.setLength(0);
                if (qName.equals("event")) {
                    EventCounter c = new EventCounter(EventManager.getEventId(at.getValue("eId")));
                    c.single = Long.parseLong(at.getValue("si"));
                    c.start = Long.parseLong(at.getValue("st"));
                    c.progress = Long.parseLong(at.getValue("pr"));
                    c.end = Long.parseLong(at.getValue("ed"));
                    a.events.put(c.eventId, c);
                } else if (qName.equals("performance")) {
                    String type = at.getValue("type");
                    Metric m = type.equals("rendition") ? a.rendition : type.equals("roundtrip") ? a.roundTrip
                            : type.equals("response") ? a.response : a.requestBeforeResponse;
                    m.time = Long.parseLong(at.getValue("tm"));
                    m.count = Long.parseLong(at.getValue("ct"));
                    m.min = Long.parseLong(at.getValue("mn"));
                    m.max = Long.parseLong(at.getValue("mx"));
                }
            }
            
            @Override
            public void characters(char[] ch, int start, int length) {
                value.append(ch, start, length);
            }
            
            @Override
            public void endElement(String uri, String localName, String qName) {
                if (attr != null) {
                    a.attrs.put(attr, value.toString());
                    attr = null;
                }
                depth--;
            }
        });
        return a;
    }

}
