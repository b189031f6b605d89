/*
 * Shared helpers for the tests: one local portal server per run, the package that reaches the
 * tunnel client read back from disk and split into segments, and Swing dialogs answered from a
 * background thread. The portal URL is cached in a static field, so all tests in one JVM use the
 * same server process.
 */
package hob.ppp_tunnel_applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

// Test helper: the portal stand-in on target/portal, the packages that reach the tunnel client, and dialogs.
public class test_helper {
	private static String strs_url;

	// Starts the portal stand-in once for the whole run and gives its URL.
	public static synchronized String m_portal_url() throws Exception {
		if(strs_url == null) {
			int int_port;
			// Binding port 0 lets the system pick a free port, which is closed again so the server
			// can bind it.
			try(ServerSocket dsl_socket = new ServerSocket(0)) {
				int_port = dsl_socket.getLocalPort();
			}
			// Runs the server's source file directly with the java launcher, serving
			// target/portal.
			final Process dsl_portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/portal_server.java", Integer.toString(int_port), "target/portal").redirectErrorStream(true).start();
			// The server process is destroyed when this JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(dsl_portal::destroy));
			final BufferedReader dsl_out = new BufferedReader(new InputStreamReader(dsl_portal.getInputStream()));
			// The server prints this line only after it starts, so reading it waits until it
			// listens.
			final String str_line = dsl_out.readLine();
			if(str_line == null || !str_line.startsWith("Portal stand-in")) {
				throw new IOException("Portal stand-in did not start: " + str_line);
			}
			// Drains the rest of the output so the server never blocks on a full pipe.
			new Thread(() -> {
				try {
					while(dsl_out.readLine() != null);
				} catch(IOException e) {
				}
			}).start();
			strs_url = "http://127.0.0.1:" + int_port + "/";
		}
		return strs_url;
	}

	// Waits until the tunnel client stand-in has written the whole package beside itself.
	public static byte[] m_read_package(File dsp_base) throws Exception {
		final File dsl_file = new File(dsp_base, "package.bin");
		// Polls every 200 ms, up to 100 times (about 20 seconds). The file counts as complete once
		// it is nonempty and its length is unchanged since the last poll; a missing file has
		// length 0.
		long lng_last = -1;
		for(int int_try = 0; int_try < 100; int_try++) {
			Thread.sleep(200);
			if(dsl_file.length() > 0 && dsl_file.length() == lng_last) {
				return Files.readAllBytes(dsl_file.toPath());
			}
			lng_last = dsl_file.length();
		}
		throw new IOException("No package reached the tunnel client");
	}

	// Tag to data of each segment; a segment's length (tag included) comes first, 7 bits a byte, high bit on all but the last.
	public static Map<Character, byte[]> m_segments(byte[] arr_bt_package) {
		final Map<Character, byte[]> dsl_segments = new LinkedHashMap<>();
		int int_pos = 0;
		// Example: the bytes 0x81 0x49 'A' give length (1 << 7) | 0x49 = 201, the tag plus 200
		// data bytes. A later segment with the same tag replaces the earlier one.
		while(int_pos < arr_bt_package.length) {
			int int_len = 0;
			byte bt_len;
			do {
				bt_len = arr_bt_package[int_pos++];
				int_len = (int_len << 7) | (bt_len & 0x7F);
			} while((bt_len & 0x80) != 0);
			// int_pos now points at the tag, which counts toward the length, so the data runs from
			// int_pos + 1 to int_pos + int_len.
			final char ch_tag = (char)arr_bt_package[int_pos];
			dsl_segments.put(ch_tag, Arrays.copyOfRange(arr_bt_package, int_pos + 1, int_pos + int_len));
			int_pos += int_len;
		}
		return dsl_segments;
	}

	// Answers the next dialog: types the password (if any), presses the button and gives the dialog's texts.
	public static Future<String> m_answer_dialog(final String str_password, final String str_button) {
		return CompletableFuture.supplyAsync(() -> {
			// Looks for a showing JDialog up to 100 times, 100 ms apart (about 10 seconds), and
			// answers the first one found.
			for(int int_try = 0; int_try < 100; int_try++) {
				for(Window dsl_window : Window.getWindows()) {
					if(dsl_window instanceof JDialog && dsl_window.isShowing()) {
						final StringBuilder dsl_text = new StringBuilder();
						final AbstractButton[] adsl_button = new AbstractButton[1];
						m_walk(dsl_window, str_password, str_button, dsl_text, adsl_button);
						try {
							// The click runs on the event dispatch thread, and this call waits
							// until it is done.
							EventQueue.invokeAndWait(adsl_button[0]::doClick);
						} catch(Exception e) {
							throw new IllegalStateException(e);
						}
						return dsl_text.toString();
					}
				}
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					break;
				}
			}
			throw new IllegalStateException("No dialog shown");
		});
	}

	/**
	 * Walks every component depth first; buttons are containers too and are walked as well. A
	 * password field is filled only when str_password is given; otherwise its text is collected
	 * with the other text components. The last button whose text equals str_button is kept.
	 */
	private static void m_walk(Container dsp_container, String str_password, String str_button,
			StringBuilder dsp_text, AbstractButton[] adsp_button) {
		for(Component dsl_child : dsp_container.getComponents()) {
			if(dsl_child instanceof JPasswordField && str_password != null) {
				((JPasswordField)dsl_child).setText(str_password);
			} else if(dsl_child instanceof JTextComponent) {
				dsp_text.append(((JTextComponent)dsl_child).getText());
			} else if(dsl_child instanceof AbstractButton && str_button.equals(((AbstractButton)dsl_child).getText())) {
				adsp_button[0] = (AbstractButton)dsl_child;
			}
			if(dsl_child instanceof Container) {
				m_walk((Container)dsl_child, str_password, str_button, dsp_text, adsp_button);
			}
		}
	}
}
