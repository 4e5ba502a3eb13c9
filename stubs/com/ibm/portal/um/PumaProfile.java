// Stand-in for the portal server's PUMA user-management API: only the members this project calls.
package com.ibm.portal.um;

import java.util.List;
import java.util.Map;

public interface PumaProfile {
	User getCurrentUser();

	Map<String, Object> getAttributes(User user, List<String> attributeNames);
}
