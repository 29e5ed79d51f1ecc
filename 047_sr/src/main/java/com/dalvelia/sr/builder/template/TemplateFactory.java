/*
 * Holds one shared factory whose template descriptors are parsed from /templates.xml when it is
 * built. getTemplate creates Template objects lazily and caches them by id.
 */
package com.dalvelia.sr.builder.template;

import java.util.HashMap;
import java.util.Map;

/**
 * Fabryka szablonów opisanych w pliku templates.xml
 *
 */
public class TemplateFactory {

	static protected TemplateFactory instance = new TemplateFactory();
	
	static public TemplateFactory getInstance () {
		return instance;
	}
	
	static public class TemplateDescr {
		
		public String tid;
		public Map<String,String> defaults = new HashMap<String,String>();
		
		public TemplateDescr(String tid) {
			this.tid = tid;
		}
	}
	
	/**
	 * This is parsed during construction of the static instance, before any getTemplate call.
	 */
	protected Map<String,TemplateDescr> available = new TemplateParser().read(TemplateFactory.class.getResourceAsStream("/templates.xml"));
	
	protected Map<String,Template> templates = new HashMap<String,Template>();

	
	public TemplateFactory () {
	}
	
	public Template getTemplate (String tid) {
		Template template = templates.get(tid);
		if (template == null) {
			// For an unknown id, createTemplate returns null and null is stored, so each later
			// call repeats the lookup and returns null again.
			templates.put(tid, template = createTemplate(tid));
		}
		return template;
	}
	
	protected Template createTemplate (String tid) {
		TemplateDescr descr = available.get(tid);
		if (descr == null) return null;
		
		return new Template(descr);
	}
}
