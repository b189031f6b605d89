package hob.ppp_tunnel_applet.jar;

import hob.ppp_tunnel_applet.lib.file_helper;
import hob.ppp_tunnel_applet.lib.http_helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

///
/// Downloads a file from URL.
/// 
/// Methods:
///    - public downloader()
/// - Business: ctor method.
/// - Parameter: Local folder without ending-slash.
/// - Return value: downloader-instance.
/// - Special feature: Exception in case of improper directory-name.
///  
///    - public boolean m_download()
/// - Business: Download from internet.
/// - Parameter: fully qualified URI.
/// - Return value: TRUE if download succeeded, otherwise FALSE.
/// - Special feature: none.
///  
///    - private String m_get_filename()
/// - Business: Extract file-name from URI.
/// - Parameter: URI.
/// - Return value: last part of URI.
/// - Special feature: none.
/// 
public class downloader {
	// Const. variable.
	private final String strc_target_folder;
	
	/**
	 * Creates the folder if it is missing, and throws instead of leaving an instance without a
	 * usable target.
	 */
	public downloader(String p_str_target_folder) throws IOException {
		// Check for errors
		if (!file_helper.m_check_path(p_str_target_folder)) {
			throw new IOException("Invalid Target folder: " + p_str_target_folder);
		}
		
		// Save target directory.
		strc_target_folder = p_str_target_folder;
	}
	
	/**
	 * The whole body is held in memory before writing, and an existing file of the same name is
	 * overwritten. FALSE on download or file errors.
	 */
	public boolean m_download(String p_str_uri) {
		// Initialize variables.
		FileOutputStream dss_out;
		String str_target;
		
		// Download...
		byte[] arr_bt_data = http_helper.m_send_get_request(p_str_uri);
		
		// Invalid data?
		if (arr_bt_data == null) {
			System.err.println("Couldn't get data from: " + p_str_uri);
			return false;
		}
		
		// Get target-file-name.
		str_target = strc_target_folder + File.separator + m_get_filename(p_str_uri);
		
		// Check again and open output-stream...
		try {
			dss_out = new FileOutputStream(new File(str_target));
		} catch (FileNotFoundException exc_io) {
			System.err.println("Invalid target: " + str_target);
			
			// Invalid target: Error.
			return false;
		}
		
		// ... write to disk. Return result.
		return file_helper.m_write(new ByteArrayInputStream(arr_bt_data), dss_out);
	}
	
	private String m_get_filename(String p_str_uri) {
		// Initialize variables..
		int int_pos;
		
		// Get last possible slash.
		int_pos = p_str_uri.lastIndexOf("/");

		// Check for errors.
		if (int_pos == -1) {
		    return p_str_uri;
		}
		
		// Seems like everything went fine: Parse string.
		return p_str_uri.substring(int_pos);
	}
}
