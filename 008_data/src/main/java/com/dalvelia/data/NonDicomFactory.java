/*
 * Singleton that collects the non-DICOM reader constructors registered under
 * INonDicomConstr.ExtPt, sorted by their "order" attribute, and returns the first reader any of
 * them creates for the given content.
 */
package com.dalvelia.data;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;

import java.util.List;

/**
 * Construct a non DICOM reader
 *
 */
public class NonDicomFactory {

	protected static class NonDicomOSGIHandler implements IOSGIHandler<Object, OSGISorting<INonDicomConstr>> {
		public OSGISorting<INonDicomConstr> createRuntime(OSGIAccess access) {
			// Each extension's "class" attribute yields the constructor, and its "order" attribute
			// is passed along for sorting.
			INonDicomConstr constr = (INonDicomConstr)access.createExecutable("class");				
			return new OSGISorting<INonDicomConstr>(constr, access.getAttribute("order"));
		}

		public Object getKey(OSGIAccess access) {return null;}
	}
	
	private static final NonDicomFactory instance = new NonDicomFactory();
	public static NonDicomFactory getInstance(){return instance;}
	
	protected List<INonDicomConstr> constrs = OSGIFactory.createSortedExtensionsList(INonDicomConstr.ExtPt, new NonDicomOSGIHandler());

	/**
	 * Tries each constructor in sorted order and returns the first non-null reader; null means no
	 * constructor accepted the content or filename.
	 */
	public INonDicomReader getReader(byte[] content, String filename) {

		for(int i=0; i<constrs.size(); i++){
			INonDicomReader reader = constrs.get(i).createReader(content, filename);
			if(reader!=null) return reader;
		}
		return null;
	}
}
