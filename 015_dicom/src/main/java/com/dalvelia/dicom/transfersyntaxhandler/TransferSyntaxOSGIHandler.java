package com.dalvelia.dicom.transfersyntaxhandler;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class TransferSyntaxOSGIHandler implements
		IOSGIHandler<String, ITransferSyntaxHandler> {

	public ITransferSyntaxHandler createRuntime(OSGIAccess access) {
		// The "class" attribute of the extension names the implementation to instantiate.
		ITransferSyntaxHandler ret = (ITransferSyntaxHandler) access.createExecutable("class");
		return ret;
	}

	public String getKey(OSGIAccess access) {
		// The "tsuid" attribute becomes the factory map key.
		String ret = access.getAttribute("tsuid");
		return ret;
	}
	
}
