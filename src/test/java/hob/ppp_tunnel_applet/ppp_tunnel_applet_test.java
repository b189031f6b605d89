/*
 * Tests ppp_tunnel_applet's two ways to start, and its install page. The Java Web Start path runs
 * the class's main in a child JVM with positional arguments. The applet path runs init and start
 * in this JVM, with a stub that reads parameters from dsc_params and a context that records
 * showDocument calls in dsc_documents. Both starts end in a package that
 * test_helper.m_read_package picks up under home/.hob/ppptunnel.
 */
package hob.ppp_tunnel_applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The two starts and the install page, as the host runs them.
public class ppp_tunnel_applet_test {
	private static final String PASSTICKET = "0123456789ABCDEF0123456789ABCDEF";
	/**
	 * The cookie is base64 of the passticket followed by "user/DOMAIN".
	 */
	private static final String COOKIE = Base64.getEncoder().encodeToString((PASSTICKET + "user/DOMAIN").getBytes());

	@Rule
	public TemporaryFolder dsc_folder = new TemporaryFolder();
	private File dsc_home;	// with a space, as an install folder may have
	private final Map<String, String> dsc_params = new HashMap<>();
	private final List<String> dsc_documents = new ArrayList<>();

	@Before
	public void m_reset() throws Exception {
		dsc_home = dsc_folder.newFolder("user home");
		// The PPP_Attributes fields are static, so without this reset a start in one test would
		// carry over to the next.
		PPP_Attributes.strl_server_entry_name = null;
		PPP_Attributes.strl_www_folder = null;
		System.setProperty("user.home", dsc_home.getPath());
	}

	private String m_run_jws() throws Exception {
		// The home folder goes in as a property, since the child JVM does not see this JVM's
		// user.home.
		final Process dsl_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + dsc_home, "-cp", "target/classes", "hob.ppp_tunnel_applet.ppp_tunnel_applet",
				"false", "true", "false", "install.htm", "DOMAIN\\user", "user-password", test_helper.m_portal_url(), "ppp-server")
				.redirectErrorStream(true).start();
		// Reads all output before waiting; merged error output appears in the assertion messages.
		final String str_output = new String(dsl_process.getInputStream().readAllBytes());
		assertTrue(dsl_process.waitFor(60, TimeUnit.SECONDS));
		// The output serves as the failure message for both checks.
		assertEquals(str_output, 0, dsl_process.exitValue());
		assertTrue(str_output, str_output.contains("Tunnel is up and running..."));
		return str_output;
	}

	@Test
	public void m_jws_start_hands_the_package_to_the_tunnel_client() throws Exception {
		// A new home folder has no cached client, so the first run downloads it.
		assertTrue(m_run_jws().contains("Downloading file..."));
		final File dsl_base = new File(dsc_home, ".hob/ppptunnel");
		final Map<Character, byte[]> dsl_segments = test_helper.m_segments(test_helper.m_read_package(dsl_base));
		final String str_login = new String(dsl_segments.get('3'));
		assertTrue(str_login, str_login.contains("userid=DOMAIN\\user\0password=user-password\0server=ppp-server\0"));
		assertEquals("call hobppptunnel user user password ppp-secret\0", new String(dsl_segments.get('5')));
		assertTrue(new String(dsl_segments.get('A')).startsWith("stand-in SSL client configuration"));
		// No netwatch arguments were given, so there is no N segment.
		assertNull(dsl_segments.get('N'));

		// Deletes the first package so m_read_package waits for the second run's package, built
		// with the cached client.
		new File(dsl_base, "package.bin").delete();
		assertTrue(m_run_jws().contains("Using cached file..."));
		test_helper.m_read_package(dsl_base);
	}

	private ppp_tunnel_applet m_applet() {
		final AppletContext dsl_context = (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
					if(method.getName().equals("showDocument")) {
						dsc_documents.add(args[0] + (args.length > 1 ? " " + args[1] : ""));
					}
					return null;
				});
		final ppp_tunnel_applet dsl_applet = new ppp_tunnel_applet();
		// Both base URLs are null. Parameters are looked up in dsc_params at call time, so a test
		// fills them in before init.
		dsl_applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return dsc_params.get(name); }
			public AppletContext getAppletContext() { return dsl_context; }
			public void appletResize(int width, int height) { }
		});
		return dsl_applet;
	}

	@Test
	public void m_applet_start_sends_cookie_login_and_netwatch_then_closes_the_page() throws Exception {
		// Sets the portal folder, the cookie and the server entry, and turns netwatch on with one
		// allowed address and probe interval 30.
		dsc_params.put("www-folder", test_helper.m_portal_url());
		dsc_params.put("cookie", COOKIE);
		dsc_params.put("server-entry-name", "ppp-server");
		dsc_params.put("netwatch-enabled", "true");
		dsc_params.put("allow-ineta-port", "198.51.100.7:443");
		dsc_params.put("interval-probe", "30");
		final ppp_tunnel_applet dsl_applet = m_applet();
		dsl_applet.init();
		dsl_applet.start();

		final Map<Character, byte[]> dsl_segments = test_helper.m_segments(
				test_helper.m_read_package(new File(dsc_home, ".hob/ppptunnel")));
		// No user parameter is given, so both the user and the passticket come from the cookie.
		assertTrue(new String(dsl_segments.get('3')).contains("userid=DOMAIN\\user\0password=" + PASSTICKET + "\0"));
		assertArrayEquals(new byte[] {0, 30, 0, 0, 6, (byte)198, 51, 100, 7, 1, (byte)187}, dsl_segments.get('N'));
		// After the start, the only document shown is the javascript: URL that closes the page.
		assertEquals(List.of("javascript:self.close()"), dsc_documents);
	}

	@Test
	public void m_passticket_comes_from_the_cookie_only_when_it_decodes() {
		final ppp_tunnel_applet dsl_applet = m_applet();
		// The method returns the whole decoded text, user part included; text that does not
		// decode, or null, gives null.
		assertEquals(PASSTICKET + "user/DOMAIN", dsl_applet.m_get_passticket_from_cookie(COOKIE));
		assertNull(dsl_applet.m_get_passticket_from_cookie("not base64!"));
		assertNull(dsl_applet.m_get_passticket_from_cookie(null));
	}

	@Test
	public void m_install_page_replaces_the_portal_page_or_is_named_in_a_dialog() throws Exception {
		final String str_page = test_helper.m_portal_url() + "protected/portlets/ppptunnel/install/ppptunnel/install.htm";
		// The method is private, so it is called through reflection.
		final Method dsl_open = ppp_tunnel_applet.class.getDeclaredMethod("m_open_install_page");
		dsl_open.setAccessible(true);

		dsc_params.put("www-folder", test_helper.m_portal_url());
		dsc_params.put("server-entry-name", "ppp-server");
		final ppp_tunnel_applet dsl_applet = m_applet();
		dsl_applet.init();
		dsl_open.invoke(dsl_applet);
		// With www-folder set, the page under protected/portlets/ppptunnel/install/ppptunnel/
		// opens in the same frame (_self).
		assertEquals(List.of(str_page + " _self"), dsc_documents);

		// The rest of the test runs only where Desktop browsing is unavailable, the case in which
		// the dialog is expected.
		Assume.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		dsc_params.clear();
		// The folder, given without its trailing slash, must still produce the same page URL.
		PPP_Attributes.strl_www_folder = test_helper.m_portal_url().replaceFirst("/$", "");
		final Applet dsl_jws = m_applet();
		dsl_jws.init();
		// Started before the call that shows the dialog; it presses OK and returns the dialog's
		// text.
		final Future<String> dsl_dialog = test_helper.m_answer_dialog(null, "OK");
		dsl_open.invoke(dsl_jws);
		assertTrue(dsl_dialog.get().contains("Please open " + str_page + " manually."));
	}
}
