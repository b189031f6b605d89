package hob.ppp_tunnel_applet.jar;

import hob.ppp_tunnel_applet.lib.base64;
import hob.ppp_tunnel_applet.lib.http_helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

///
/// Checks for new version of the JAR file.
///
/// Methods:
///    - public boolean m_is_up_to_date()
/// - Business: Checks locally existing file against remote file. Checksum is uses.
/// - Parameter: Path to local file.
///              URL to remote file which has to be in the HTTP request header the correct MD5 checksum in string represenation (base64)
/// - Return value: TRUE if up to date, otherwise FALSE.
/// - Special feature: none.
///
///    - private byte[] m_calculate_checksum()
/// - Business: Calculates MD5-checksum of a file.
/// - Parameter: File-object.
/// - Return value: MD5 checksum as byte-array.
/// - Special feature: none.
///  
///    - private byte[] m_retrieve_checksum()
/// - Business: Retrieve remote MD5 checksum via HTTP.
/// - Parameter: URL to file (with file name and extension).
/// - Return value: MD5 checksum as byte-array.
/// - Special feature: Uses HTTP header to get the remote checksum.
///
public class version_checker {
	/**
	 * FALSE covers both "different" and "could not tell". That includes null or empty arguments, a
	 * missing local file, a missing or undecodable header, and read errors.
	 */
	public boolean m_is_up_to_date(String p_str_local, String p_str_remote) {
		// Initialize local variables.
		File dsc_local;
		byte[] bt_local;
		byte[] bt_remote;

		// Check for errors
		if ((p_str_local == null) || (p_str_remote == null) || p_str_local.isEmpty() || p_str_remote.isEmpty()) {
			return false;
		}

		// Create file-pointer
		dsc_local = new File(p_str_local);

		// Local file exists?
		if (!dsc_local.exists()) {
			return false;
		}

		// Everything OK. Get data...
		bt_remote = m_retrieve_checksum(p_str_remote);
		bt_local = m_calculate_checksum(dsc_local);

		// Check for errors...
		if ((bt_remote == null) || (bt_local == null)) {
			return false;
		}

		// Defensive programming
		if (bt_remote.length != bt_local.length) {
			System.err.println("Checksums have different lenghts...");
			return false;
		}

		// Compare bytes.
		for (int int_cnt = 0; int_cnt < bt_remote.length; int_cnt++) {
			if (bt_remote[int_cnt] != bt_local[int_cnt]) {
				System.err.println("Checksums differ...");
				return false;
			}
		}

		// Seems like everything went OK. Local and remote are same.
		return true;
	}

	private byte[] m_calculate_checksum(File p_dsc_local) {
		// Initialize variables.
		InputStream dss_input_stream;
		MessageDigest dss_md5;
		byte[] arr_bt_result;
		byte[] arr_bt_buffer;

		// Initialize buffer.
		arr_bt_buffer = new byte[1024];

		// MD5-object and input-stream.
		try {
			// Open reader and (hopefully) MD5 by default :-)
			dss_input_stream = new FileInputStream(p_dsc_local);
			// Every Java platform must support MD5, so the missing-algorithm case only ends in the
			// catch below.
			dss_md5 = MessageDigest.getInstance("MD5");

			// Read data in little chunks
			int int_read = 0;
			// With a 1024-byte buffer, read() returns at least one byte or -1 at end of file.
			do {
				// Fill buffer
				int_read = dss_input_stream.read(arr_bt_buffer);

				// Update hash...
				if (int_read > 0) {
					dss_md5.update(arr_bt_buffer, 0, int_read);
				}

				// Every thing read?
			} while (int_read != -1);

			// ... close stream.
			dss_input_stream.close();

			// Result as byte-array.
			arr_bt_result = dss_md5.digest();
		} catch (Exception exc_e) {
			// Error...
			System.err.println("Couldn't calculate checksum:");

			// Error...
			exc_e.printStackTrace();
			return null;
		}

		// Return result.
		return arr_bt_result;
	}

	private byte[] m_retrieve_checksum(String p_str_remote) {
		// Initialize variables.
		HttpURLConnection dss_con;
		String str_checksum;
		byte[] bt_temp;

		// Open head request.
		dss_con = http_helper.m_send_head_request(p_str_remote);

		// Defensive programming!
		if (dss_con == null) {
			return null;
		}

		// Get (hopefully) checksum into HTTP header...
		str_checksum = dss_con.getHeaderField("Content-MD5");

		// Defensive programming!
		if (str_checksum == null) {
			System.err.println("No checksum in HTTP header...");
			return null;
		}

		// Try for conversion...
		try {
			// Any failure of the decoder, including unchecked ones, yields null.
			bt_temp = base64.decode(str_checksum);
		} catch (Throwable exc_b64) {
			// Error.
			System.err.println("Invalid checksum received...");
			return null;
		}

		// Great: Checksum decoded.
		return bt_temp;
	}
}
