package hob.ppp_tunnel_applet.lib;

import java.util.Base64;

///
/// Decodes base64 data.
///
/// Methods:
///    - public static byte[] decode(String)
/// - Business: Decodes a base64 string (cookie, Content-MD5 header).
/// - Parameter: base64 string.
/// - Return value: decoded bytes.
/// - Special feature: Throws on null or invalid data.
///
///    - public static byte[] decode(byte[])
/// - Business: Decodes base64 bytes (content of a file).
/// - Parameter: base64 bytes, line breaks allowed.
/// - Return value: decoded bytes.
/// - Special feature: Throws on null.
///
public class base64 {
	public static byte[] decode(String p_str_data) {
		// The basic decoder throws IllegalArgumentException on line breaks or on any character
		// outside the base64 alphabet.
		return Base64.getDecoder().decode(p_str_data);
	}

	public static byte[] decode(byte[] p_arr_bt_data) {
		// The MIME decoder skips line breaks and any other characters outside the alphabet.
		return Base64.getMimeDecoder().decode(p_arr_bt_data);
	}
}
