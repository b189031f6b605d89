package hob.ppp_tunnel_applet.jar;

import hob.ppp_tunnel_applet.lib.file_helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

///
/// Extracts the plugin out of the JAR file.
///
/// Methods:
///    - public extractor()
/// - Business: ctor method.
/// - Parameter: none
/// - Return value: none
/// - Special feature: none
///  
///    - public boolean m_extract()
/// - Business: Extracts the jar file.
/// - Parameter: Full qualified path for jar-file. Application extracts into the folder of the jar-file.
/// - Return value: TRUE if success, otherwise FALSE
/// - Special feature: none
///  
///    - private boolean m_jar_file_is_valid()
/// - Business: Checks if JAR file is valid.
/// - Parameter: Full qualified path for JAR file.
/// - Return value: TRUE if valid, otherwise FALSE.
/// - Special feature: none.
///  
///    - private JarFile m_open_jar()
/// - Business: Loads the JAR file into JarFile instance.
/// - Parameter: File-reference
/// - Return value: JarFile-object with reference to the opened file. NULL if no valid jar file or error.
/// - Special feature: none
/// 
public class extractor {
	/**
	 * Extracts into the folder that holds the JAR. Stops at the first failing entry, and entries
	 * already written stay on disk.
	 */
	public boolean m_extract(String p_str_jar_path) {
		// Initialize variables.
		File dsc_jar_file;
		JarFile dsc_jar;
		Enumeration<JarEntry> jar_entry;
		JarEntry dsc_file;
		File dsc_output_file;
		InputStream jar_input_stream;
		FileOutputStream dss_output_stream;
		String str_root_folder;

		// Check file path...
		if (!m_jar_file_is_valid(p_str_jar_path)) {
			// Invalid file path.
			return false;
		}

		// Open file and jar.
		dsc_jar_file = new File(p_str_jar_path);
		dsc_jar = m_open_jar(dsc_jar_file);
		if (dsc_jar == null) {
			return false;
		}

		// Get target folder.
		str_root_folder = dsc_jar_file.getParent();

		// Loop through files.
		jar_entry = dsc_jar.entries();
		while (jar_entry.hasMoreElements()) {
			// Get entry-object.
			dsc_file = jar_entry.nextElement();
			
			// Output-file created from target-folder and name.
			dsc_output_file = new File(str_root_folder + File.separator + dsc_file.getName());

			// Output-file has to stay inside the target folder.
			if (!m_is_inside_folder(str_root_folder, dsc_output_file)) {
				System.err.println("Invalid entry in jar file: " + dsc_file.getName());

				// Error
				return false;
			}
			
			//
			// *** ESPECIALLY FOR MANIFEST ***
			//
			if (dsc_output_file.getPath().contains("META-INF")){
				// Skip, because otherwise we get a "cannot create file META_INF..." Error
				continue;
			}
			
			// Is it a new folder?
			if (dsc_file.isDirectory()) {
				// A file entry is only written if its folder exists. If no folder exists for it,
				// FileOutputStream throws and extraction ends with FALSE.
				dsc_output_file.mkdirs();
				continue;
			}

			// No folder: Write out a file.
			try {
				jar_input_stream = dsc_jar.getInputStream(dsc_file);
				dss_output_stream = new FileOutputStream(dsc_output_file);

				// Copy files.
				if (!file_helper.m_write(jar_input_stream, dss_output_stream, dsc_file.getSize())) {
					throw new IOException("Couldn't copy: " + dsc_file.getName());
				}
			} catch (IOException exc_io1) {
				System.err.println("Couldn't save the file to disk: " + dsc_output_file.getPath());

				// Error
				return false;
			}
		}
		
		// Success: Extracted jar file to disk.
		return true;
	}

	private boolean m_jar_file_is_valid(String p_str_jar_path) {
		// Defensive programming
		if (p_str_jar_path == null) {
			System.err.println("File-path is null.");
			return false;
		}
		
		// Check for file
		File dsc_file = new File(p_str_jar_path);
		// An unreadable file passes only if read permission can be granted here.
		if (!dsc_file.exists() || !dsc_file.isFile() || (!dsc_file.canRead() && !dsc_file.setReadable(true))) {
			// No JAR file, return error state.
			System.err.println("Invalid jar file: " + p_str_jar_path);
			return false;
		}
		
		// Valid JAR file found.
		return true;
	}
	
	private boolean m_is_inside_folder(String p_str_root_folder, File p_dsc_output_file) {
		try {
			String str_base = new File(p_str_root_folder + File.separator).getCanonicalPath();
			String str_target = p_dsc_output_file.getCanonicalPath();
			// The trailing separator keeps a sibling like /data/rootX from matching the base
			// /data/root.
			String str_prefix = str_base.endsWith(File.separator) ? str_base : str_base + File.separator;
			return str_target.equals(str_base) || str_target.startsWith(str_prefix);
		} catch (IOException exc_io) {
			return false;
		}
	}

	/**
	 * Returns null instead of throwing, so the caller only has to return FALSE.
	 */
	private JarFile m_open_jar(File dsc_file) {
		JarFile dsc_jar;

		// Try to open jar-file.
		try {
			dsc_jar = new JarFile(dsc_file);
		} catch (IOException exc_io) {
			// Couldn't open file.
			System.err.println("Invalid jar-file: " + dsc_file.getPath());
			exc_io.printStackTrace();
			dsc_jar = null;
		}

		// Return file.
		return dsc_jar;
	}
}
