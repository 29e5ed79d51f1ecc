/*
 * Mutable pair of a disk name and its space value.
 */
package com.dalvelia.maintenance.internal.client.sys;

public class Filesys {
	public String name;
	public long space;
	
	public Filesys() { /* EMPTY */ };
	public Filesys(String name, long space) {
		this.name = name;
		this.space = space;
	}
}
