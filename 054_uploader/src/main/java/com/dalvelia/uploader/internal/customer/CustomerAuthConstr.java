/*
 * Factory that ignores the URL and configuration and returns a new CustomerAuth on every call.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.IAuthenticationConstr;
import com.dalvelia.config.IConfig;

public class CustomerAuthConstr implements IAuthenticationConstr {

	@Override
	public IAuthentication createAuth(String url, IConfig config) throws Exception {
		return new CustomerAuth();
	}

}
