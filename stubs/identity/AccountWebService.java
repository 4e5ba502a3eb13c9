// Stand-in for the outside identity server's accounts web service, on the localhost port and path of
// webServiceURL in AppLink.properties: GET ?eruid=NAME answers {"service":[NAME's accounts]} as
// stubs/accounts.properties lists them, read at each request, or {"service":null} for a name it does not list.
package identity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.ResourceBundle;

public class AccountWebService {
	public static HttpServer start() throws IOException {
		URI uri = URI.create(ResourceBundle.getBundle("AppLink").getString("webServiceURL"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String name = query == null ? "" : query.replaceFirst("^eruid=", "");
			Properties data = new Properties();
			try (Reader reader = Files.newBufferedReader(Paths.get("stubs/accounts.properties"))) {
				data.load(reader);
			}
			String accounts = data.getProperty(name);
			String service = accounts == null ? "null" : "[\"" + String.join("\",\"", accounts.split("\\s*,\\s*")) + "\"]";
			byte[] body = ("{\"service\":" + service + "}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Accounts web service stand-in started on localhost");
	}
}
