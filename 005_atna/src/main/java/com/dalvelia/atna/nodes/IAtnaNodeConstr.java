/*
 * Builds an AtnaNode from a destination URL and its configuration settings.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.config.IConfig;

public abstract interface IAtnaNodeConstr 
{
	public abstract AtnaNode create(String url, IConfig cfg);
}
