// Stand-in for the portal at www-folder: serves a folder over HTTP on 127.0.0.1 for GET and HEAD,
// with Content-MD5 (base64 of the file's MD5) on each file and 404 for what is missing.
// Start: java stubs/portal_server.java PORT FOLDER (the build fills target/portal)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

public class portal_server {
	public static void main(String[] args) throws IOException {
		final Path dsl_root = Paths.get(args[1]).toAbsolutePath().normalize();
		final HttpServer dsl_server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		dsl_server.createContext("/", dsp_exchange -> m_serve(dsl_root, dsp_exchange));
		dsl_server.start();
		System.out.println("Portal stand-in on http://127.0.0.1:" + args[0] + "/ serving " + dsl_root);
	}

	private static void m_serve(Path dsp_root, HttpExchange dsp_exchange) throws IOException {
		final String str_path = dsp_exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		final Path dsl_file = dsp_root.resolve(str_path).normalize();
		final boolean bol_head = dsp_exchange.getRequestMethod().equals("HEAD");

		System.out.println(dsp_exchange.getRequestMethod() + " /" + str_path);
		if(!dsl_file.startsWith(dsp_root) || !Files.isRegularFile(dsl_file)) {
			dsp_exchange.sendResponseHeaders(404, -1);
			dsp_exchange.close();
			return;
		}

		final byte[] arr_bt_data = Files.readAllBytes(dsl_file);
		try {
			dsp_exchange.getResponseHeaders().set("Content-MD5",
					Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(arr_bt_data)));
		} catch(Exception e) {
			throw new IOException(e);
		}
		if(str_path.endsWith(".jnlp")) {
			dsp_exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
		}
		dsp_exchange.sendResponseHeaders(200, bol_head ? -1 : arr_bt_data.length);
		if(!bol_head) {
			dsp_exchange.getResponseBody().write(arr_bt_data);
		}
		dsp_exchange.close();
	}
}
