// Stand-in for the portal server's PUMA user-management API: only the members this project calls.
package com.ibm.portal.um;

public interface PumaHome {
	PumaProfile getProfile();
}
