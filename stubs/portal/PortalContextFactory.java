// Stand-in for the portal server's JNDI: answers the PUMA service, whose current user is set in
// stubs/jndi.properties (portal.user.*), and the CM_JDBC DataSource, an H2 database at CM_JDBC.url.
package portal;

import com.ibm.portal.um.PumaHome;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

public class PortalContextFactory implements InitialContextFactory {
	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		User user = new User() {
		};
		PumaProfile profile = new PumaProfile() {
			public User getCurrentUser() {
				return user;
			}

			// This stub ignores the user argument and reads portal.user.<name> from the JNDI
			// environment, whereas the portal's PumaProfile returns the attributes of the given
			// user.
			public Map<String, Object> getAttributes(User user, List<String> attributeNames) {
				Map<String, Object> attributes = new HashMap<String, Object>();
				for (String name : attributeNames) {
					Object value = env.get("portal.user." + name);
					if (value != null) {
						attributes.put(name, value);
					}
				}
				return attributes;
			}
		};
		return new InitialContext(true) {
			public Object lookup(String name) throws NamingException {
				if (name.equals("portal:service/usermanagement/Puma")) {
					return (PumaHome) () -> profile;
				}
				if (name.equals("CM_JDBC")) {
					JdbcDataSource dataSource = new JdbcDataSource();
					dataSource.setURL((String) env.get("CM_JDBC.url"));
					return dataSource;
				}
				throw new NameNotFoundException(name);
			}
		};
	}
}
