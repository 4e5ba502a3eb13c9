// Stand-in for the portal server's PUMA user-management API: a portal user.
package com.ibm.portal.um;

public interface User {
}
