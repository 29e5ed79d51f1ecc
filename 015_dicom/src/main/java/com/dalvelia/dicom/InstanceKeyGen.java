/*
 * Folds the hash codes of instance keys into four ints by XOR, with instance i going to slot i mod
 * 4, and joins their unpadded hex forms, so an empty list gives 0000.
 */
package com.dalvelia.dicom;

import java.util.List;

public class InstanceKeyGen 
{
	public static String createKey(List<IInstance> instances)
	{
		int[] key = new int[4];
        for (int i=0; i<instances.size(); i++)
		{
			key[i % key.length] ^= instances.get(i).getKey().hashCode();
		}
        
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<key.length; i++)
        {
        	builder.append(Integer.toHexString(key[i]));
        }
        return builder.toString();
	}
}
