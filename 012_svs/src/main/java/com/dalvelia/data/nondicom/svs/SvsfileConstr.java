/*
 * Picks a reader by file extension: names ending in .svs or .ndpi get an SvsfileReader built from
 * the name alone, with the content bytes unused, and any other name, including null, yields null.
 */
package com.dalvelia.data.nondicom.svs;

import com.dalvelia.data.INonDicomConstr;
import com.dalvelia.data.INonDicomReader;

public class SvsfileConstr implements INonDicomConstr
{
	public INonDicomReader createReader(byte[] content, String filename)
	{
		if (filename == null) return null;
		if (filename.endsWith(".svs"))
		{
			return new SvsfileReader(filename);
		}
		if (filename.endsWith(".ndpi"))
		{
			return new SvsfileReader(filename);
		}
		return null;
	}
}
