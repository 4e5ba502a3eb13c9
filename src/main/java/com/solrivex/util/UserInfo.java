/*
 * Returns the current portal user's uid, fetched from the PUMA user-management service that is
 * found through JNDI.
 */
package com.solrivex.util;

import com.ibm.portal.um.PumaHome;
import com.ibm.portal.um.PumaProfile;

import java.util.Arrays;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

public class UserInfo {
	public String getLoginName() {
		try {
			Context ctx = new InitialContext();
			PumaHome pumaHome = (PumaHome) ctx.lookup("portal:service/usermanagement/Puma");
			PumaProfile profile = pumaHome.getProfile();
			Map<String, Object> userMap = profile.getAttributes(profile.getCurrentUser(), Arrays.asList("uid"));
			return (String) userMap.get("uid");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
