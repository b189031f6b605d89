/*
 * Derives the per-user folder for the tunnel client archive and native binary from user.home and
 * the platform. It builds the paths to the archive and the binary, and checks the system files
 * that a non-Windows install must have. The base path is fixed at construction, so every getter
 * reflects the OS passed in.
 */
package hob.ppp_tunnel_applet;

import hob.ppp_tunnel_applet.lib.file_helper;

import java.io.File;

class path_manager {
	private final String strc_filename;
	private final String strc_basepath;
	private final os_helper.dsd_os dsc_os;

	path_manager(final os_helper.dsd_os dsc_os) {
		strc_filename = "tunnelclient.jar";
		this.dsc_os = dsc_os;

		// Must run after dsc_os is assigned, because m_init_basepath reads it.
		this.strc_basepath = m_init_basepath();
	}

	String m_get_filename() {
		return strc_filename;
	}

	String m_get_client_jar_path() {
		return strc_basepath + File.separator + strc_filename;
	}

	String m_get_basepath() {
		return strc_basepath;
	}

	/**
	 * Appends the platform's binary name to the base path; for an OS not listed, the result is the
	 * base path with a trailing separator.
	 */
	String m_get_binary_path() {
		String binary_path = strc_basepath + File.separator;

		switch(dsc_os) {
		case WINDOWS:
			binary_path += "ibhpppt1.exe";
			break;
		case MAC:
			binary_path += "nbhpppt2.app/Contents/MacOS/nbhpppt2";
			break;
		case LINUX:
		case BSD:
		case SOLARIS:
			binary_path += "nbhpppt2";
			break;
		default:
			break;
		}

		return binary_path;
	}

	boolean m_basepath_valid() {
		if(!file_helper.m_check_path(strc_basepath)) {
			System.err.println("Invalid basepath: " + strc_basepath);
			return false;
		}

		return true;
	}
	
	/**
	 * A non-Windows install counts as done only if the peers file exists and, on macOS, the
	 * nbpppon helper also exists; otherwise start opens the install page.
	 */
	boolean m_non_windows_tunnel_config_done() {
		boolean config_done = new File("/etc/ppp/peers/hobppptunnel").exists();
		
		if(config_done && dsc_os == os_helper.dsd_os.MAC) {
			config_done = config_done && new File("/opt/HOB/ppptunnel/bin/nbpppon").exists();
		}
		
		return config_done;
	}

	private String m_init_basepath() {
		String basepath = System.getProperty("user.home");

		if(dsc_os == os_helper.dsd_os.WINDOWS) {
			basepath += "\\AppData\\Local\\HOB\\ppptunnel";
		} else {
			basepath += "/.hob/ppptunnel";
		}

		return basepath;
	}
}
