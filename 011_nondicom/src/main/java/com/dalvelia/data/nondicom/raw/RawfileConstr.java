/*
 * Chooses a RawfileReader for names ending in .mhd or .raw, and returns null for a null name or
 * any other suffix; the content bytes are not examined.
 */
package com.dalvelia.data.nondicom.raw;

import com.dalvelia.data.INonDicomConstr;
import com.dalvelia.data.INonDicomReader;

public class RawfileConstr implements INonDicomConstr {
	
	public INonDicomReader createReader(byte[] content, String filename) {
        if(filename == null)
        	return null;
		if (filename.endsWith(".mhd"))
			return new RawfileReader(filename);
		if (filename.endsWith(".raw"))
			return new RawfileReader(filename);
        return null;
    }

}
