/*
 * Starts the tunnel client, either as an applet in a browser or from main with positional
 * arguments. init gathers settings into PPP_Attributes, normalises the server address into
 * strc_host, and picks the OS and path manager. start checks the install, then m_start_tunnel
 * downloads or reuses the client archive, extracts it, builds a configuration package from the
 * credentials and netwatch settings, and hands it to tunnel_starter. Afterwards the browser tab is
 * closed or the process exits. en_started_in is set in several places and decides between these
 * two endings.
 */
package hob.ppp_tunnel_applet;

import hob.ppp_tunnel_applet.config.config_manager;
import hob.ppp_tunnel_applet.config.netwatch_config;
import hob.ppp_tunnel_applet.jar.downloader;
import hob.ppp_tunnel_applet.jar.extractor;
import hob.ppp_tunnel_applet.jar.version_checker;
import hob.ppp_tunnel_applet.lib.base64;

import java.applet.Applet;
import java.awt.Desktop;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ppp_tunnel_applet extends Applet {
	private String strc_host;
	private path_manager dsc_path;
	private os_helper.dsd_os dsc_os;
	/**
	 * initAttributes sets this on every init, and m_create_config_package overwrites it depending
	 * on whether a cookie passticket was found.
	 */
	private StartedInEnum en_started_in = null;
	private String str_displayText = "Starting PPP Tunnel.";
	
	public ppp_tunnel_applet() {
	}

	/**
	 * Reads eight positional arguments in order: progress bar, start-in-JWS flag, box message,
	 * install page, user id, password, www folder, server entry name. If fewer are given, the ones
	 * already read stay set, the rest stay null, and the launcher still runs.
	 */
	public static void main(String[] args) {
		try {			
			PPP_Attributes.strl_progressbar = args[0];
			PPP_Attributes.strl_start_in_jws = args[1];
			PPP_Attributes.strl_boxmessage = args[2];
			PPP_Attributes.strl_install_html = args[3];

			PPP_Attributes.strl_user_id = args[4];
			PPP_Attributes.strl_password = args[5];
			PPP_Attributes.strl_www_folder = args[6];
			PPP_Attributes.strl_server_entry_name = args[7];
		} catch(ArrayIndexOutOfBoundsException e) {
			System.out.println("Failed at getting attributes.");
			e.printStackTrace();
		}
		
		ppp_tunnel_applet applet = new ppp_tunnel_applet();
		
		// init must run before start, because start uses dsc_path and dsc_os, which init creates.
		applet.init();
		applet.start();
	}
	
	/**
	 * Reads applet parameters only when main has not set a server entry name and the page supplies
	 * one; this choice separates a browser launch from a command-line launch. Otherwise every
	 * attribute keeps what main stored.
	 */
	private void initAttributes() {
		if(PPP_Attributes.strl_server_entry_name == null && getParameter("server-entry-name") != null){
			PPP_Attributes.strl_www_folder = getParameter("www-folder");
			PPP_Attributes.strl_cookie = getParameter("cookie");
			PPP_Attributes.strl_password = getParameter("password");
			PPP_Attributes.strl_user_id = getParameter("user-id");
			PPP_Attributes.strl_nw_ip_range = getParameter("allow-ineta-range");
			PPP_Attributes.strl_nw_ip_port = getParameter("allow-ineta-port");
			PPP_Attributes.strl_nw_interval = getParameter("interval-probe");
			PPP_Attributes.strl_nw_allow_private = getParameter("allow-private-inetas");
			PPP_Attributes.strl_nw_check_firewall = getParameter("check-windows-firewall");
			PPP_Attributes.strl_nw_enabled = getParameter("netwatch-enabled");
			PPP_Attributes.strl_password_instead_passticket = getParameter("use-original-password");
			PPP_Attributes.strl_server_entry_name = getParameter("server-entry-name");
			en_started_in = StartedInEnum.Applet;
		} else {
			en_started_in = StartedInEnum.JWS;
		}
	}
	
	@Override
	public void init() {
		initAttributes();
		System.out.println("Version: 1.2-7489M\n" +
				"Build date: 2017-06-30 11:47 AM\n");
		
		strc_host = PPP_Attributes.strl_www_folder;
		
		// An empty or missing www folder falls back to the code base authority, such as
		// "host:8443/".
		if(strc_host == null || strc_host.isEmpty()) {
			System.out.println("No address applet-parameter set, getting the host from the browser.");
			strc_host = getCodeBase().getAuthority() + "/";
		}
		if(!strc_host.contains("://")) {
			strc_host = getCodeBase().getProtocol() + "://" + strc_host;
		}
		// The trailing slash is required because later paths such as "public/lib/ppptunnel/" are
		// appended directly.
		if(!strc_host.endsWith("/")) {
			strc_host = strc_host + "/";
		}
		
		dsc_os = os_helper.m_get_os();
		
		// Exits at once, since an unknown OS has no binary name and no download folder.
		if(dsc_os == os_helper.dsd_os.UNKNOWN) {
			System.err.println("Unknown operating system: " + System.getProperty("os.name"));
			System.exit(1);
		}

		dsc_path = new path_manager(dsc_os);
	}
	
	@Override
	public void paint(Graphics g){
        super.paint(g);
    
        Graphics2D g2 = (Graphics2D) g;
        FontMetrics fm = g2.getFontMetrics();
        
        Rectangle bounds = g2.getFont().createGlyphVector(fm.getFontRenderContext(), str_displayText).getVisualBounds().getBounds();
        
        int x = (int)((getWidth() / 2) - (bounds.getWidth() / 2));
        int y = (int)((getHeight() / 2) + (bounds.getHeight() / 2));

        g2.drawString(str_displayText, x, y);
    }

	@Override
	public void start() {
		if(!dsc_path.m_basepath_valid()) {
			System.exit(1);
		}

		if(dsc_os != os_helper.dsd_os.WINDOWS && !dsc_path
                .m_non_windows_tunnel_config_done()) {
			System.err.println("Installation has to be done...");
			m_open_install_page();
			System.exit(0);
		}

		// A failed tunnel start is only logged, so the closing branch below runs either way.
		m_start_tunnel();
		
		// In a browser the tab is closed and the JVM is left to the browser; otherwise the process
		// waits half a second and then exits.
		if(m_get_started_in() == StartedInEnum.Applet) { //Starting in browser
			m_close_tab();
		}
		else { // JWS launcher
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				System.out.println("MENJA BUDIT?!!!");
				e.printStackTrace();
			}
			System.exit(0);
		}
	}

	/**
	 * Each step runs only when the previous one succeeded; failures are logged and are not
	 * reported to the caller.
	 */
	private void m_start_tunnel() {
		if(!m_prepare_tunnel()) {
			System.err.println("Unable to prepare the tunnel files...");
			return;
		}

		byte[] package_bytes = m_create_config_package();

		if(package_bytes == null) {
			System.err.println("Unable to start the tunnel...");
			return;
		}

		tunnel_starter starter = new tunnel_starter(dsc_os, dsc_path.m_get_binary_path());

		if(!starter.m_start(package_bytes)) {
			System.err.println("Unable to start the tunnel...");
		} else {
			System.out.println("Tunnel is up and running...");
		}

	}

	/**
	 * Both branches open the same install.htm under strc_host. In a browser it replaces the
	 * current page; otherwise the desktop browser is used, and if that fails or is unsupported, a
	 * dialog shows the URL to open by hand.
	 */
	private void m_open_install_page() {
		if(m_get_started_in() == StartedInEnum.Applet) {
			try {
				getAppletContext().showDocument(new URL(strc_host +
						"protected/portlets/ppptunnel/install/ppptunnel/install.htm"), "_self");
			} catch (MalformedURLException e) {
				System.out.println("Couldn't open installation page...");
			}
		}
		else {
			final String install_page_path = (strc_host + 
					"protected/portlets/ppptunnel/install/ppptunnel/install.htm");
			
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				try {
					Desktop.getDesktop().browse(URI.create(install_page_path));
			    } catch (IOException e) {
			        JLabel label = new JLabel();
			        JTextArea textArea = new JTextArea(
			            "PPP Tunnel installation page could not be opened in the default browser: IOException.\n\n" +
			            "This can either mean that the user default browser is not found, or it fails to be launched,\n" +
			            "or the default handler application failed to be launched.\n\n" +
			            "Please open " + install_page_path + " manually.");
			        textArea.setEditable(false);
			        // The background and font copied from a fresh JLabel make the read-only text
			        // area look like plain dialog text, while the URL can still be selected and
			        // copied.
			        textArea.setBackground(label.getBackground());
			        textArea.setFont(label.getFont());
			       
			        JOptionPane.showMessageDialog(null,textArea, "Error", JOptionPane.ERROR_MESSAGE);
			    }
			}
			else {
				 JLabel label = new JLabel();
			     JTextArea textArea = new JTextArea(
			         "Automatic launch of PPP Tunnel installation page with java.awt.Desktop not supported.\n\n" +
			         "Please open " + install_page_path + " manually.");
			     textArea.setEditable(false);
			     textArea.setBackground(label.getBackground());
			     textArea.setFont(label.getFont());
			       
			     JOptionPane.showMessageDialog(null,textArea, "Error", JOptionPane.ERROR_MESSAGE);
			}		
		}

	}
	
	/**
	 * Asks the browser to run self.close() on the page; any failure is ignored, because the tunnel
	 * start has already been attempted by then.
	 */
	private void m_close_tab() {
		try {
			// A "javascript" URL has no protocol handler outside the browser: it carries its own, never opened.
			getAppletContext().showDocument(new URL(null, "javascript:self.close()", new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) {
					return null;
				}
			}));
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the credentials from the cookie passticket if there is one, or else from the password
	 * and user id. It then parses the netwatch settings with defaults and returns the package from
	 * config_manager, or null on any missing or invalid input.
	 */
	private byte[] m_create_config_package() {
		final String passticket = m_get_passticket_from_cookie(PPP_Attributes.strl_cookie);
	    String password;
	    String username;
		config_manager manager;

		// The decoded cookie holds the 32-character passticket followed by the user name
		if(passticket != null) {
	    	password = passticket.substring(0, 32);
	    	username = passticket.substring(32);
	    	// Also resets en_started_in: a cookie means the browser path and no cookie means JWS,
	    	// which start then uses to choose between closing the tab and exiting.
	    	en_started_in = StartedInEnum.Applet;
	    } else {
	    	password = PPP_Attributes.strl_password;
	    	username = m_turn_username(PPP_Attributes.strl_user_id);
	    	en_started_in = StartedInEnum.JWS;
	    }
	    
	    if(password == null || password.isEmpty() || username == null || username.isEmpty()) {
	    	System.err.println("was not able to get username or password");
	    	return null;
	    }

		final String strl_server_entry_name = PPP_Attributes.strl_server_entry_name; 
		final String strl_nw_ip_range = PPP_Attributes.strl_nw_ip_range;
		final String strl_nw_ip_port = PPP_Attributes.strl_nw_ip_port;
		final String strl_nw_interval = PPP_Attributes.strl_nw_interval;
		final String strl_nw_allow_private = PPP_Attributes.strl_nw_allow_private;
		final String strl_nw_check_firewall = PPP_Attributes.strl_nw_check_firewall;
		final String strl_nw_enabled = PPP_Attributes.strl_nw_enabled;
		final String strl_password_instead_passticket = PPP_Attributes.strl_password_instead_passticket;
		
		// Defaults used when a parameter is missing: an interval of 10, with all flags off.
		short interval = 10;
		boolean allow_private = false;
		boolean check_firewall = false;
		boolean netwatch_enabled = false;
		boolean password_instead_passticket = false;
		String true_value = "TRUE";
		
		try {
			if(strl_nw_interval != null) {
				// A value outside the short range, such as "40000", or non-numeric text is logged,
				// and the default of 10 is kept.
				interval = Short.parseShort(strl_nw_interval);
			}
		} catch(NumberFormatException e) {
			System.out.println("interval-probe value invalid.");
			e.printStackTrace();
		}
		// Calling equalsIgnoreCase on the constant makes a null parameter count as false; "true"
		// and "TRUE" both enable the flag.
		if(true_value.equalsIgnoreCase(strl_nw_allow_private)) {
			allow_private = true;
		}
		if(true_value.equalsIgnoreCase(strl_nw_check_firewall)){
			check_firewall = true;
		}
		if(true_value.equalsIgnoreCase(strl_nw_enabled)){
			netwatch_enabled = true;
		}
		if(true_value.equalsIgnoreCase(strl_password_instead_passticket)){
			password_instead_passticket = true;
		}
				
		if(strl_server_entry_name != null && !strl_server_entry_name.isEmpty()) {
			String[] user_parts = username.split("/");

			if(user_parts.length != 2) {
				System.err.println("Invalid username: " + username);
				return null;
			}

			netwatch_config netwatch_config = new netwatch_config(netwatch_enabled, check_firewall,
					allow_private, interval, strl_nw_ip_port, strl_nw_ip_range);

			try {
				manager = new config_manager(strc_host, user_parts[1] + "\\" + user_parts[0], password, strl_server_entry_name,
						dsc_path.m_get_basepath(), dsc_os, netwatch_config, password_instead_passticket);
				
				// Any exception while building the package is logged, and null is returned.
				return manager.m_create_package(this);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("Couldn't create package: " + e.getMessage());
			}
		} else {
			System.err.println("No server-name applet-parameter set.");
		}

		return null;
	}

	// Turns "domain\\user" into "user/domain"
	private String m_turn_username(String username) {
		if(username == null || username.isEmpty()) {
			return null;
		}

		if(!username.contains("\\")) {
			return null;
		}

		// Only the first backslash splits the name, so "a\b\c" gives "b\c/a"; a name with no
		// backslash gives null.
		int index = username.indexOf("\\");

		return username.substring(index + 1) + "/" + username.substring(0, index);
	}

	/**
	 * Base64-decodes the cookie using the platform default charset; returns null for a null
	 * cookie, an empty decoding or a decode exception.
	 */
	String m_get_passticket_from_cookie(String cookie) {
		if(cookie == null) {
			return null;
		}

		try {
			final String decoded = new String(base64.decode(cookie));

			if(decoded.length() > 0) {
				return decoded;
			}
		} catch(Exception e) {
			System.err.println("Couldn't get passticket from cookie.");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the download URL from the host, platform and architecture; 64-bit Linux gives
	 * strc_host + "public/lib/ppptunnel/lin_em64t/tunnelclient.jar". An OS not listed leaves the
	 * platform part empty.
	 */
	private String m_get_remote_file(boolean is_64_bit) {
		String remote_file = strc_host + "public/lib/ppptunnel/";

		switch(dsc_os) {
		case WINDOWS:
			remote_file += "win";
			break;
		case MAC:
			remote_file += "mac";
			break;
		case LINUX:
			remote_file += "lin";
			break;
		case BSD:
			remote_file += "bsd";
			break;
		case SOLARIS:
			remote_file += "sol";
			break;
		default:
			break;
		}

		remote_file += "_";

		if(is_64_bit) {
			remote_file += "em64t";
		} else {
			remote_file += "x86";
		}

		remote_file += "/" + dsc_path.m_get_filename();

		return remote_file;
	}

	/**
	 * Reuses the local archive when version_checker reports it current, otherwise downloads it,
	 * and in both cases extracts the archive at jar_path. Returns false if the download or the
	 * extraction fails.
	 */
	private boolean m_prepare_tunnel() {
		final String jar_path = dsc_path.m_get_client_jar_path();
		final String remote_file = m_get_remote_file(os_helper.m_is_64_bit());

		if(new version_checker().m_is_up_to_date(jar_path, remote_file)) {
			System.out.println("Using cached file...");
		} else {
			if(!m_download_tunnelclient(remote_file)) {
				System.err.println("Unable to download: " + remote_file);
				return false;
			}
		}

		extractor file_extractor = new extractor();

		return file_extractor.m_extract(jar_path);
	}

	private boolean m_download_tunnelclient(String remote_file) {
		downloader file_downloader;

		try {
			// Creating the downloader may throw, so it is guarded separately from the download
			// itself.
			file_downloader = new downloader(dsc_path.m_get_basepath());
		} catch(Exception e) {
			System.err.println("Couldn't initialize Downloader:");
			e.printStackTrace();

			return false;
		}

		System.out.println("Downloading file...");

		if(!file_downloader.m_download(remote_file)) {
			System.err.println("Couldn't download client archive...");
			return false;
		}

		return true;
	}


	/**
	 * Returns the stored mode. While that is null, a missing strl_start_in_jws gives JWS without
	 * storing it; any other value is stored, with "true" in any case meaning JWS and anything else
	 * meaning Applet.
	 */
	public StartedInEnum m_get_started_in() {
		if(en_started_in == null) {
			String is_jws_str = PPP_Attributes.strl_start_in_jws;
			
			if(is_jws_str == null) {
				return StartedInEnum.JWS;
			}
			
			if("true".equalsIgnoreCase(is_jws_str)) {
	    		en_started_in = StartedInEnum.JWS;
	    	}
	    	else {
	    		en_started_in = StartedInEnum.Applet;
	    	}
	    }
		
		return en_started_in;
	}
}
