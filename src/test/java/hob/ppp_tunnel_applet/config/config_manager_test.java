/*
 * Tests how config_manager builds the package handed to the tunnel client, and the parts it uses:
 * tunnel_client_package, hobsocks_package and netwatch_config. Before each test, user.home points
 * at a new temporary folder whose .hob subfolder holds the command template, so files looked up
 * from the home folder or the base path are only those the test writes there. The local portal
 * server from test_helper.m_portal_url serves the files the manager fetches.
 * test_helper.m_segments splits each package back into a map from tag to data.
 */
package hob.ppp_tunnel_applet.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.ppp_tunnel_applet.os_helper;
import hob.ppp_tunnel_applet.ppp_tunnel_applet;
import hob.ppp_tunnel_applet.test_helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The configuration package and the rules of its parts.
public class config_manager_test {
	/**
	 * TemporaryFolder gives each test a new root and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder dsc_home = new TemporaryFolder();
	private File dsc_base;

	/**
	 * Runs before each test, so every test starts from a home folder that holds only .hob/command.
	 */
	@Before
	public void m_base() throws Exception {
		System.setProperty("user.home", dsc_home.getRoot().getPath());
		dsc_base = dsc_home.newFolder(".hob");
		// The template has the placeholders %TEXT:wsp_userid; and %TEXT:wsp_password;, which the
		// manager fills in, as segment 5 shows.
		Files.writeString(new File(dsc_base, "command").toPath(), "call x user %TEXT:wsp_userid; password %TEXT:wsp_password;");
	}

	private config_manager m_manager(String str_host, boolean bol_original_password) throws Exception {
		return new config_manager(str_host, "DOMAIN\\user", "ticket", "ppp-server", dsc_base.getPath(), os_helper.dsd_os.LINUX,
				new netwatch_config(true, true, false, (short)300, "198.51.100.7:443", null), bol_original_password);
	}

	@Test
	public void m_package_holds_host_login_command_certificates_and_netwatch() throws Exception {
		final String str_portal = test_helper.m_portal_url();
		final Map<Character, byte[]> dsl_segments = test_helper.m_segments(m_manager(str_portal, false).m_create_package(null));
		// The keys come back in package order because m_segments fills a LinkedHashMap.
		assertEquals("[1, 3, 5, A, C, N]", dsl_segments.keySet().toString());
		assertEquals(str_portal.replaceAll("http://|/", ""), new String(dsl_segments.get('1')));
		// ISO-8859-1 maps each byte to one char, so the closing bytes 0x83 and 0x84 compare
		// exactly.
		assertEquals("\5\0HOB-PPP-T1\0userid=DOMAIN\\user\0password=ticket\0server=ppp-server\0\0\3\0\u0083\u0084",
				new String(dsl_segments.get('3'), StandardCharsets.ISO_8859_1));
		// The user placeholder becomes the part after the backslash, the password placeholder
		// becomes the password the portal serves, and a zero byte ends the command.
		assertEquals("call x user user password ppp-secret\0", new String(dsl_segments.get('5')));
		assertTrue(new String(dsl_segments.get('C')).startsWith("stand-in SSL configuration password"));
		assertArrayEquals(new byte[] {1, 44, 1, 0, 6, (byte)198, 51, 100, 7, 1, (byte)187}, dsl_segments.get('N'));

		// With bol_original_password set, the login carries the portal's password instead of the
		// ticket.
		final String str_login = new String(test_helper.m_segments(m_manager(str_portal, true).m_create_package(null)).get('3'));
		assertTrue(str_login, str_login.contains("password=ppp-secret\0"));
	}

	@Test
	public void m_certificates_the_portal_lacks_come_from_the_base_path_then_hob_jportal() throws Exception {
		// hclient.cfg in the base path fills segment A when the portal path does not have it.
		Files.writeString(new File(dsc_base, "hclient.cfg").toPath(), "local configuration");
		// hclient.pwd exists only under home/hob_jportal, the second place searched.
		final File dsl_jportal = dsc_home.newFolder("hob_jportal");
		Files.writeString(new File(dsl_jportal, "hclient.pwd").toPath(), "jportal password");
		final Map<Character, byte[]> dsl_segments = test_helper.m_segments(
				m_manager(test_helper.m_portal_url() + "missing/", false).m_create_package(null));
		assertEquals("local configuration", new String(dsl_segments.get('A')));
		assertEquals("jportal password", new String(dsl_segments.get('C')));
		// Under the missing portal path, the command password comes out as "aaa".
		assertEquals("call x user user password aaa\0", new String(dsl_segments.get('5')));
	}

	@Test
	public void m_prompted_password_goes_through_gpd_and_cancel_gives_no_package() throws Exception {
		Files.writeString(new File(dsc_base, "hclient.cfg").toPath(), "local configuration");
		// No hclient.pwd exists anywhere, so the password must be asked for through the applet's
		// dialog.
		final config_manager dsl_manager = m_manager(test_helper.m_portal_url() + "missing/", false);
		final ppp_tunnel_applet dsl_applet = new ppp_tunnel_applet();

		// The answerer polls for the dialog on another thread, so it is started before the call
		// that shows the dialog.
		Future<String> dsl_dialog = test_helper.m_answer_dialog("ssl-secret", "OK");
		final byte[] arr_bt_pwd = test_helper.m_segments(dsl_manager.m_create_package(dsl_applet)).get('C');
		dsl_dialog.get();
		// Segment C is an 8-byte salt followed by SHA-256 over the salt and the password, as
		// hsslglib.GPD builds it; the check recomputes the digest from those first 8 bytes.
		final MessageDigest dsl_sha = MessageDigest.getInstance("SHA-256");
		dsl_sha.update(arr_bt_pwd, 0, 8);
		assertArrayEquals(dsl_sha.digest("ssl-secret".getBytes()), Arrays.copyOfRange(arr_bt_pwd, 8, arr_bt_pwd.length));

		// Pressing Cancel makes m_create_package return null instead of a package.
		dsl_dialog = test_helper.m_answer_dialog(null, "Cancel");
		assertNull(dsl_manager.m_create_package(dsl_applet));
		dsl_dialog.get();
	}

	@Test
	public void m_missing_command_ends_the_start_with_the_tag_error() throws Exception {
		// Without the command file, the manager ends the process with status 1.
		new File(dsc_base, "command").delete();
		// checkPermission allows everything, so only System.exit is intercepted; checkExit turns
		// the exit into a SecurityException that this test can catch.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission dsp_permission) {
			}

			@Override
			public void checkExit(int int_status) {
				throw new SecurityException("exit " + int_status);
			}
		});
		try {
			m_manager(test_helper.m_portal_url(), false).m_create_package(null);
			throw new AssertionError("package created without a command");
		} catch(SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Removes the manager, so exits in later tests and in the JVM itself are no longer
			// intercepted.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void m_segments_encode_their_length_and_refuse_empty_data_but_for_tag_b() {
		// Data that is empty, only whitespace or all zero bytes is refused, and so is the blank
		// tag; only tag B accepts empty data.
		final tunnel_client_package dsl_package = new tunnel_client_package();
		assertFalse(dsl_package.m_add(new byte[0], 'A'));
		assertFalse(dsl_package.m_add(" \n".getBytes(), 'A'));
		assertFalse(dsl_package.m_add(new byte[2], 'A'));
		assertFalse(dsl_package.m_add("x".getBytes(), ' '));
		assertTrue(dsl_package.m_add(new byte[0], 'B'));
		final byte[] arr_bt_long = new byte[200];
		Arrays.fill(arr_bt_long, (byte)'x');
		assertTrue(dsl_package.m_add(arr_bt_long, 'A'));
		final byte[] arr_bt_package = dsl_package.m_get_package();
		// B with empty data has length 1, the tag alone. A with 200 bytes has length 201, written
		// as 0x81 0x49, since (1 << 7) | 0x49 = 201.
		assertArrayEquals(new byte[] {1, 'B', (byte)0x81, 0x49, 'A'}, Arrays.copyOf(arr_bt_package, 5));
		// Length check: 2 bytes for B, 3 for A's length and tag, plus 200 data bytes = 5 + 200.
		assertEquals(5 + 200, arr_bt_package.length);
	}

	@Test
	public void m_hobsocks_entries_are_zero_terminated_and_empty_ones_left_out() {
		final hobsocks_package dsl_package = new hobsocks_package();
		dsl_package.m_add("a=1");
		// The null and empty entries add nothing, so only "a=1" and its zero byte sit between the
		// fixed leading and trailing bytes.
		dsl_package.m_add((String)null);
		dsl_package.m_add("");
		assertArrayEquals(new byte[] {5, 0, 'a', '=', '1', 0, 0, 3, 0, (byte)131, (byte)132}, dsl_package.m_get_package());
	}

	@Test
	public void m_command_gets_user_password_percent_and_phonebook() throws Exception {
		final config_manager dsl_manager = m_manager("http://127.0.0.1/", false);
		// PHONEBOOK: gets the base path put in front and is quoted, %% becomes %, and the password
		// "p%w" goes in unchanged, its % not read as a placeholder.
		assertEquals("rasdial PHONEBOOK:\"" + dsc_base + File.separator + "HOB-PPP-T1-01.pbk\" user 100% p%w\0",
				dsl_manager.m_parse_command("rasdial PHONEBOOK:HOB-PPP-T1-01.pbk %TEXT:wsp_userid; 100%% %TEXT:wsp_password;", "p%w"));
		// A command that already ends in a zero byte does not get a second one.
		assertEquals("x\0", dsl_manager.m_parse_command("x\0", "p"));
		// An empty password gives null, and so does a blank command.
		assertNull(dsl_manager.m_parse_command("x", ""));
		assertNull(dsl_manager.m_parse_command(" \n", "p"));
	}

	@Test
	public void m_netwatch_packet_holds_ipv4_and_ipv6_ports_and_ranges_without_invalid_entries() {
		final byte[] arr_bt_packet = new netwatch_config(true, false, true, (short)10,
				"198.51.100.7:443,198.51.100.8,[2001:db8::1]:80", "192.0.2.0/24,2001:db8::/32").m_create_netwatch_packet();
		final byte[] arr_bt_ipv6 = {0x20, 0x01, 0x0d, (byte)0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		final byte[] arr_bt_expected = new byte[4 + 7 + 19 + 6 + 18];
		int int_pos = 0;
		for(byte[] arr_bt_part : new byte[][] {{0, 10, 0, 1}, {6, (byte)198, 51, 100, 7, 1, (byte)187}, {18}, arr_bt_ipv6, {0, 80},
				{0x45, (byte)192, 0, 2, 0, 24}, {0x51}, arr_bt_ipv6, {32}}) {
			System.arraycopy(arr_bt_part, 0, arr_bt_expected, int_pos, arr_bt_part.length);
			int_pos += arr_bt_part.length;
		}
		// Index 27 = 4 + 7 + 1 + 15 is the last byte of the first address copy, so only the port
		// entry ends in 1 and the range keeps 2001:db8::.
		arr_bt_expected[4 + 7 + 16] = 1;	// ::1
		assertArrayEquals(arr_bt_expected, arr_bt_packet);
		// With the first flag off, no packet is built.
		assertNull(new netwatch_config(false, false, false, (short)10, "198.51.100.7:443", null).m_create_netwatch_packet());
	}
}
