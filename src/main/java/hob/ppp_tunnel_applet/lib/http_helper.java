package hob.ppp_tunnel_applet.lib;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

///
/// Handle HTTP communication.
///
/// Methods:
///  - public HttpURLConnection m_send_head_request()
/// - * Send head-request only and returns the connection object as reference.
/// - * Parameter: URI as String
/// - * Return value: Reference to connection object.
/// - * Special features: none.
///  
///  - public byte[] m_send_get_request()
/// - * Send get-request and returns the data as byte-array.
/// - * Parameter: URI as String
/// - * Return value: byte-array. Should be NULL if anything failed.
/// - * Special features: none.
///  
///  - private boolean m_url_is_valid()
/// - * Check if the incoming (string) URI is valid.
/// - * Parmeter: URI as String
/// - * Return value: TRUE if valid, otherwise FALSE.
/// - * Special features: none.
///
public class http_helper {
	/**
	 * Returns null for invalid URLs and for non-HTTP schemes like file:, whose connection fails
	 * the cast.
	 */
	public static HttpURLConnection m_send_head_request(String p_str_uri) {
		// Initialize variables.
		URL dsd_url;
		HttpURLConnection dss_con;

		// Invalid URL's
		if (!m_url_is_valid(p_str_uri)) {
			return null;
		}

		// Start processing...
		try {
			// Extract URL.
			dsd_url = new URL(p_str_uri);

			// Open a http connection
			dss_con = (HttpURLConnection) dsd_url.openConnection();
			dss_con.setRequestMethod("HEAD");
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Follow redirects, if exists.
		dss_con.setInstanceFollowRedirects(true);

		// Get output
		dss_con.setDoOutput(true);

		// Disconnect
		dss_con.disconnect();

		// Return the connection.
		return dss_con;
	}

	/**
	 * An empty body gives a zero-length array, not null. Null means an invalid URL or a failed
	 * read.
	 */
	public static byte[] m_send_get_request(String p_str_uri) {
		// Initialize variables.
		List<Byte> arr_byt_tmp = new ArrayList<Byte>();
		byte[] arr_byt_file;
		InputStream dss_in;

		// Invalid URL
		if (!m_url_is_valid(p_str_uri)) {
			return null;
		}

		// Connect and get data
		int c;
		try {
			// Reader
			dss_in = (new URL(p_str_uri)).openStream();

			// Get data...
			while ((c = dss_in.read()) >= 0) {
				// read() returns 0..255, and the cast keeps the bit pattern, e.g. 200 becomes -56.
				arr_byt_tmp.add((byte) c);
			}
			dss_in.close();
		} catch (Exception e) {
			System.err.println("Invalid source: " + p_str_uri);
			return null;
		}

		// Conversion ...
		arr_byt_file = new byte[arr_byt_tmp.size()];
		for (int int_cnt = 0; int_cnt < arr_byt_tmp.size(); int_cnt++) {
			arr_byt_file[int_cnt] = arr_byt_tmp.get(int_cnt);
		}

		// ... return result.
		return arr_byt_file;
	}

	private static boolean m_url_is_valid(String p_str_uri) {
		// Defensive programming.
		if (p_str_uri == null) {
			System.err.println("URL is null...");
			return false;
		}

		if (p_str_uri.isEmpty()) {
			System.err.println("URL is empty...");
			return false;
		}

		// Valid URL?
		try {
			new URL(p_str_uri);
		}
		catch (MalformedURLException exc_e) {
			System.err.println("Invalid URL: " + p_str_uri);
			return false;
		}

		// URL seems fine.
		return true;
	}
}
