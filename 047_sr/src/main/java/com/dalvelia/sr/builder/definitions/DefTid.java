package com.dalvelia.sr.builder.definitions;

/**
 * A template: a direct child of the document element of tids.xml. It adds no node, so its
 * children attach to the node it is applied to (none for the top template, whose top container
 * then stands for the report root). A tid element inside a template refers to it by id (DefRef).
 */
public class DefTid extends Definition {
	public DefTid(String id, String rel) {
		super(id, rel);
	}
}
