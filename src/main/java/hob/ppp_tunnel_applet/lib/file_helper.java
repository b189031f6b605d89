package hob.ppp_tunnel_applet.lib;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

///
/// Helps to write to an Output-Stream.
///
/// Methods:
///    - public boolean m_write()
/// - Bussiness: Reads from Input-Stream and(!) writes the to an Output-Stream.
/// - Parameter: Input-Stream and output-Stream.
/// - Return value: TRUE if success, otherwise FALSE.
/// - Special feature: none
///
public class file_helper {
	/**
	 * Copies byte by byte until end of stream and closes both streams on success, so callers hand
	 * over both streams.
	 */
	public static boolean m_write(InputStream p_dss_input, OutputStream p_dss_output) {
		// Initialize local variables.
		int int_read;

		// Start reading-writing... (hopefully no endless loop),
		try {
			while ((int_read = p_dss_input.read()) != -1) {
				p_dss_output.write(int_read);
			}

			// ... close streams.
			p_dss_input.close();
			p_dss_output.close();
		} catch (Exception exc_e) {
			System.err.println("Couldn't write to stream:");
			exc_e.printStackTrace();
			return false;
		}

		// Reading-writing succeeded.
		return true;
	}

	/**
	 * Same as above, with a buffer of p_lng_size bytes, e.g. a JAR entry size. A size of -1 makes
	 * the allocation throw, which is caught and reported as FALSE.
	 */
	public static boolean m_write(InputStream p_dss_input, OutputStream p_dss_output, long p_lng_size) {
		// Initialize local variables.
		int int_read;
		byte[] arr_bt_buffer;
		// A zero-length buffer would never reach the end of the stream.
		int int_size = p_lng_size == 0 ? 1 : (int) p_lng_size;

		// Start reading-writing... (hopefully no endless loop),
		try {
			// Start loop
			arr_bt_buffer = new byte[int_size];
			while ((int_read = p_dss_input.read(arr_bt_buffer)) != -1) {
				p_dss_output.write(arr_bt_buffer, 0, int_read);
				arr_bt_buffer = new byte[int_size];
			}

			// ... close streams.
			p_dss_input.close();
			p_dss_output.close();
		} catch (Exception exc_e) {
			System.err.println("Couldn't write to stream:");
			exc_e.printStackTrace();
			return false;
		}

		// Reading-writing succeeded.
		return true;
	}

	/**
	 * Creates the folder if missing and tries to grant read and write permission. FALSE if any
	 * step fails.
	 */
	public static boolean m_check_path(String p_str_target) {
		// Initialize local variables.
		File dsd_path;

		// Defensive programming!
		if (p_str_target == null) {
			System.err.println("Path is null...");
			return false;
		}

		// Get path...
		dsd_path = new File(p_str_target);

		// Does it exist? If not, try to create it.
		if (!dsd_path.exists() && !dsd_path.mkdirs()) {
			System.err.println("Couldn't create folder: " + p_str_target);
			return false;
		}

		// Is it a directory?
		if (!dsd_path.isDirectory()) {
			System.err.println("Is not a folder: " + p_str_target);
			return false;
		}

		// Check "read-permissions".
		if (!dsd_path.canRead() && !dsd_path.setReadable(true)) {
			System.err.println("No read permission on: " + p_str_target);
			return false;
		}

		// Check "write-permissions".
		if (!dsd_path.canWrite() && !dsd_path.setWritable(true)) {
			System.err.println("No write permission on: " + p_str_target);
			return false;
		}

		// Folder is there and we are allowed to read from and write to it.
		return true;
	}
}
