/*
 * Checks credentials against the stored customer files.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.UserInfo;

public class CustomerAuth implements IAuthentication {

	@Override
	public boolean authenticate(String usr, String pwd, String action, UserInfo usrInfo) {
		Customer cus = CustomerUtil.getCustomer(usr);
		if (cus == null) {
			return false;
		}
		// usrInfo is filled with the stored user name before the password check, so it is set even
		// when the check fails.
		usrInfo.set(cus.usr, cus.usr);
		return cus.checkPwd(pwd);
	}

}
