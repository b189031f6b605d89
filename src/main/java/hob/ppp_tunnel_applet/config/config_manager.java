/*
 * Builds the tagged configuration package for the tunnel client from settings that the constructor
 * validates. m_create_package collects data from several sources in a fixed order: proxies from
 * the default ProxySelector, the resolved gateway address, a command template read from the base
 * path, and a credential block. It also adds certificate and password files fetched by HTTP GET
 * relative to strc_host, falling back to local files, and the optional netwatch packet. Each piece
 * goes through m_add into a tunnel_client_package under a one-character tag. Any piece that is
 * rejected ends the process.
 */
package hob.ppp_tunnel_applet.config;

import hob.ppp_tunnel_applet.lib.base64;
import hob.ppp_tunnel_applet.lib.http_helper;
import hob.ppp_tunnel_applet.os_helper;
import hob.ppp_tunnel_applet.ppp_tunnel_applet;
import hob.ssl.hsslglib;
import hob.ssl.rn2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class config_manager {
	private final String strc_base_path;
	private final String strc_host;
	private final String strc_username;
	private final String strc_passticket;
	private final String strc_server_entry_name;
	private final netwatch_config adsc_nw_config;
	private final os_helper.dsd_os dsc_os;
	private final boolean boc_password_instead_passticket;
	
	public config_manager(String ap_host,
			String ap_username,
			String ap_passticket,
			String ap_server_entry_name,
			String ap_base_path,
			os_helper.dsd_os ap_os,
			netwatch_config ap_nw_config, boolean ap_pw_inst_pt) throws Exception {
		
		// Each required string must be non-null and not blank, or an Exception is thrown. Later
		// code relies on this: m_parse_command calls substring on the username and
		// m_create_hobsocks_data calls isEmpty without null checks.
		this.m_check_validity("hostname", ap_host);
		strc_host = ap_host;
		this.m_check_validity("username", ap_username);
		strc_username = ap_username;
		this.m_check_validity("passticket", ap_passticket);
		strc_passticket 		= ap_passticket;
		this.m_check_validity("server-entry-name", ap_server_entry_name);
		strc_server_entry_name	= ap_server_entry_name;
		this.m_check_validity("base-path", ap_base_path);
		strc_base_path = ap_base_path;
		
		// m_create_package only compares the OS with WINDOWS, so every other known value takes the
		// non-Windows tag layout.
		if(ap_os == null || ap_os == os_helper.dsd_os.UNKNOWN)throw new Exception("OS null or unknown.");
		dsc_os = ap_os;

		// May be null; m_create_package then writes no 'N' segment.
		adsc_nw_config = ap_nw_config;
		
		// Chooses whether the password= entry of tag '3' carries the server-fetched password
		// (true) or the passticket (false).
		boc_password_instead_passticket = ap_pw_inst_pt;
	}
	
	/**
	 * Returns null only when the host cannot be resolved or the password prompt is cancelled; a
	 * segment rejected by m_add ends the process instead. Segment order is '0', '1', then '2'
	 * (Windows only), '3', then '4' (Windows) or '5' (others), then 'A', 'B', 'C' and 'N'.
	 */
	public byte[] m_create_package(ppp_tunnel_applet apc_tunnel_applet){		
		tunnel_client_package	lsc_tunnel_package 	= new tunnel_client_package();
		String[] 				lac_proxies 		= m_get_proxies();
		byte[]					lac_proxie_data;
		String					lsc_host;
		byte[]					lac_hobsocks_data;
		byte[]					lac_certificate;
		byte[]					lac_netwatch;
		byte[]					lac_pwd;
		
		// m_get_proxies returns null for a DIRECT connection or a bad URI, and then no '0' segment
		// is written.
		if(lac_proxies != null){
			lac_proxie_data 	= this.m_format_proxies(lac_proxies);
			this.m_add(lsc_tunnel_package, lac_proxie_data, '0');
		}
		
		lsc_host 	= m_get_host_address(strc_host);
		if(lsc_host == null)return null;
		this.m_add(lsc_tunnel_package, lsc_host.getBytes(), '1');
		
		// The same command text goes under '2' before the credentials on Windows and under '5'
		// after them elsewhere. A missing or empty command file yields null, which m_add turns
		// into an exit.
		if(dsc_os == os_helper.dsd_os.WINDOWS){
			this.m_add(lsc_tunnel_package, this.m_get_command(), '2');
		}
		
		lac_hobsocks_data 	= this.m_create_hobsocks_data();
		this.m_add(lsc_tunnel_package, lac_hobsocks_data, '3');
		
		if(dsc_os == os_helper.dsd_os.WINDOWS)this.m_add(lsc_tunnel_package, "127.0.0.2", '4');
		else{
			this.m_add(lsc_tunnel_package, this.m_get_command(), '5');
		}
		
		System.out.println("write security certificates to tunnel pipe");
		
		// 'A' is required: if neither the download nor the local files supply data, the empty
		// array is rejected and the process exits.
		lac_certificate = this.m_get_certificate("cfg");
		this.m_add(lsc_tunnel_package, lac_certificate, 'A');

		lac_certificate = this.m_get_certificate("cdb");
		// 'B' is the only tag tunnel_client_package accepts empty, but it is still skipped here
		// when empty.
		if(lac_certificate.length != 0)this.m_add(lsc_tunnel_package, lac_certificate, 'B');
		
		lac_pwd	= this.m_get_certificate("pwd");
		if(lac_pwd.length != 0)this.m_add(lsc_tunnel_package, lac_pwd, 'C');
		else{
			System.out.println("hclient.pwd not found...");
			String 		lsc_pwd 	= m_request_password(apc_tunnel_applet);
			if(lsc_pwd == null)return null;
			byte[] 		lac_pwd2	= lsc_pwd.getBytes();
			byte[][]	lac_output	= new byte[1][1] ;
			int[]		lac_olen	= new int[1];
			int			lloc_rc		= 0;
			
			rn2.SecDrbgInit();
			lloc_rc = hsslglib.GPD(lac_pwd2, 0, lac_pwd2.length, 0, 8, lac_output, lac_olen);
			
			// A nonzero return code is only logged; whatever lac_output[0] then holds is still
			// added as 'C'.
			if(lloc_rc != 0)System.out.println("hsslglib.GPD returncode: " + lloc_rc);
			
			this.m_add(lsc_tunnel_package, lac_output[0], 'C');
		}
		
		System.out.println("Netwatch packet check");
		if(this.adsc_nw_config == null)System.out.println("config = null");
		if(this.adsc_nw_config != null && this.adsc_nw_config.m_is_enabled()) System.out.println("netwatch enabled");
		if(this.adsc_nw_config != null && this.adsc_nw_config.m_is_enabled()){
			System.out.println("writing netwatch packet");
			lac_netwatch = this.adsc_nw_config.m_create_netwatch_packet();
			this.m_add(lsc_tunnel_package, lac_netwatch, 'N');
		}
		
		return lsc_tunnel_package.m_get_package();
	}

	/**
	 * A null package, or any segment that tunnel_client_package refuses, exits with status 1.
	 * Refused segments are null, empty, whitespace-only or all-zero data, except that 'B' may be
	 * empty.
	 */
	public void m_add(tunnel_client_package apc_hob, byte[] apc_data, char apc_tag){
		if(apc_hob == null){
			System.err.println("Package not initialized...");
			System.exit(1);
		}
		if(apc_hob.m_add(apc_data, apc_tag) == false){
			System.err.println("Couldn't add tag '" + apc_tag + "' to package...");
			System.exit(1);
		}
	}
	
	public void m_add(tunnel_client_package apc_hob, String asc_data, char apc_tag){
		// A null string is passed on as null, so it also leads to the exit above.
		this.m_add(apc_hob, asc_data == null ? null : asc_data.getBytes(), apc_tag);
	}
	
	private String m_get_command(){
		String 	lsc_command;
		String 	lsc_password;
		
		// Reads the file named "command" in the base path; returns null when the file is missing
		// or empty.
		lsc_command 	= this.m_string_from_file(strc_base_path + File.separator + "command");
		
		if(lsc_command != null && lsc_command.isEmpty() == false){
			lsc_password = this.m_get_password();
			lsc_command = this.m_parse_command(lsc_command, lsc_password);
			return lsc_command;
		} 
		
		return null;
	}
	
	/**
	 * Returns null for a blank command or an empty password. Example: user "DOM\alice" and "x
	 * %TEXT:wsp_userid; y %TEXT:wsp_password;" with password "p" gives "x alice y p" plus a
	 * trailing NUL. A placeholder at the very start of the string, or right after '%', is not
	 * replaced, because the pattern needs one non-'%' character before it.
	 */
	String m_parse_command(String asc_command, String asc_password){
		if(asc_password == null || asc_password.isEmpty() ||
				asc_command == null || asc_command.matches("^\\s*$"))return null;

		asc_command = this.m_precomp_value(asc_command, "wsp_userid", strc_username.substring(strc_username.lastIndexOf('\\') + 1));
		asc_command = this.m_precomp_value(asc_command, "wsp_password", asc_password);

		// Points the phonebook file at the base path, in quotes, before "%%" is folded to "%". The
		// result ends with exactly one NUL.
		asc_command = asc_command.replace("PHONEBOOK:HOB-PPP-T1-01.pbk", "PHONEBOOK:\"" + strc_base_path + File.separator + "HOB-PPP-T1-01.pbk\"");
		asc_command = asc_command.replace("%%", "%");
		if(asc_command.endsWith("\0"))return asc_command;
		
		return asc_command + '\0';
	}
	
	/**
	 * Every value except the password has each '%' quadrupled, so "50%" becomes "50%%%%" and,
	 * after the later "%%" folding, "50%%". quoteReplacement keeps '$' and '\' in the value
	 * literal.
	 */
	private String m_precomp_value(String asc_in, String asc_key, String asc_value){
		String lsc_value = asc_value;
		
		if(asc_key.equals("wsp_password") == false)
			lsc_value = asc_value.replace("%", "%%%%");
		return asc_in.replaceAll("([^%])%TEXT:" + asc_key + ";", "$1" + Matcher.quoteReplacement(lsc_value));
	}
	
	/**
	 * Each proxy is rendered as "host:port". The first proxy with no address (DIRECT) makes the
	 * whole result null.
	 */
	private String[] m_get_proxies(){
		List<Proxy>  			proxy;
		List<String> 			snc_proxies		= new ArrayList<String>();
		InetSocketAddress 		proxy1;
		
		try {
			proxy = ProxySelector.getDefault().select(new URI(this.strc_host));
		} catch (URISyntaxException e) {
			System.err.println("Unable to find Proxies for: " + strc_host);
			e.printStackTrace();
			return null;
		}            
		  for(Proxy p : proxy){
		   
		        proxy1 = (InetSocketAddress)p.address();
		        if(proxy1 == null){
		            System.out.println("No proxies found...");
		            return null;
		        }
		        snc_proxies.add(proxy1.getHostName() + ":" + proxy1.getPort());
		    }
		
		return snc_proxies.toArray(new String[0]);		
	}
	
	/**
	 * Layout: proxy count, the byte 1, then for each proxy a length byte, the address bytes, and
	 * the port digits as text with no length or separator. For example ["px.lan:8080"] gives 1, 1,
	 * 6, "px.lan", "8080". Count and lengths are written with write(int), so only their low 8 bits
	 * are kept.
	 */
	private byte[] m_format_proxies(String[] proxies){
		if(proxies == null || proxies.length == 0){
			System.err.println("No proxies given...");
			return null;
		}
		ByteArrayOutputStream lsc_stream 	= new ByteArrayOutputStream();
		String				  lsc_address	= null;
		String				  lsc_port		= null;
		int 				  lloc_pos		= 0;
		lsc_stream.write(proxies.length);
		lsc_stream.write(1);

		for(String p : proxies){
			
			lloc_pos		= p.indexOf(":");
			lsc_address		= p.substring(0, lloc_pos);
			lsc_port		= p.substring(lloc_pos + 1);
			
			System.out.println("Found Proxy \"" + lsc_address + ":" + lsc_port + "\"");
			
			lsc_stream.write(lsc_address.getBytes().length);
			try {
				lsc_stream.write(lsc_address.getBytes());
				lsc_stream.write(lsc_port.getBytes());
			} catch (IOException e) {
				System.err.println("unable to write proxy data...");
				return null;			
			}
			
		}
		
		return lsc_stream.toByteArray();
	}
	
	/**
	 * Entries are the fixed name, userid=, password= and server=. An empty username or passticket
	 * returns null, which m_add turns into an exit, even when the password mode is used.
	 */
	private byte[] m_create_hobsocks_data(){
		hobsocks_package lsc_hobsocks = new hobsocks_package();
		
		lsc_hobsocks.m_add("HOB-PPP-T1");
		
		if(strc_username.isEmpty()){
			System.err.println("Username may not be empty.");
			return null;			
		}
		lsc_hobsocks.m_add("userid=" + strc_username);
		
		
		if(strc_passticket.isEmpty()){
			System.err.println("Passticket may not be empty.");
			return null;
		}
		if(boc_password_instead_passticket)lsc_hobsocks.m_add("password=" + this.m_get_password());
		else lsc_hobsocks.m_add("password=" + strc_passticket);
		lsc_hobsocks.m_add("server=" + this.strc_server_entry_name);
		
		return lsc_hobsocks.m_get_package();		
	}
	
	/**
	 * With no port in the URL, a host string starting with "https" gets 443 and anything else gets
	 * 80. A malformed URL or a failed lookup returns null.
	 */
	private String m_get_host_address(String asc_host){
		String 	 	lsc_host;
		int			lloc_port;
		URL			hobio;
		
		try {
			hobio 		= new URL(asc_host);
			lloc_port 	= hobio.getPort();
			
			if(lloc_port == -1){
				if(asc_host.startsWith("https"))lloc_port = 443;
				else lloc_port = 80;
			}
			
			lsc_host = InetAddress.getByName(hobio.getHost()).getHostAddress();
			lsc_host = lsc_host + ":" + lloc_port;
		} catch (Exception e) {
			System.err.println("Couldn't resolve hostname:");
			e.printStackTrace();
			return null;
		}
		return lsc_host;
	}
	
	private byte[] m_get_certificate(String asc_file){
		// Built by plain concatenation, so strc_host must end with '/'. The result is never null:
		// it is either the downloaded bytes or whatever m_get_certificate_local returns.
		String 	lsc_location 	= strc_host + "public/lib/sslpublic/hclient." + asc_file;
		byte[]	lac_certificate = http_helper.m_send_get_request(lsc_location);
		
		if(lac_certificate == null || lac_certificate.length == 0){
			System.err.println("Couldn't download certificate from: " + lsc_location);
			lac_certificate = this.m_get_certificate_local(asc_file);
		}
		
		return lac_certificate;
	}
	
	private byte[] m_get_certificate_local(String asc_file){
		String 		lsc_filename		= "hclient." + asc_file;
		String 		lsc_base_file_path 	= strc_base_path + File.separator + lsc_filename;
		// The base path is tried first, then a directory under user.home; an empty array means
		// neither file could be read.
		String 		lsc_hob_file_path	= System.getProperty("user.home") + File.separator + "hob_jportal" + File.separator + lsc_filename;
		String 		lsc_certificate		= this.m_string_from_file(
											strc_base_path + File.separator + lsc_filename);
		
		if(lsc_certificate == null){
			System.out.println("Using the local file from hob_jportal...");
			lsc_certificate = this.m_string_from_file(lsc_hob_file_path);
		}
		
		if(lsc_certificate == null){
			System.out.println("Unable to find one of the files:\n" + lsc_base_file_path + "\n" + lsc_hob_file_path);
			return new byte[0];
		}
		return lsc_certificate.getBytes();
	}
	
	// Falls back to "aaa" if the server password cannot be obtained
	private String m_get_password(){
		String	ppp_password 		= "aaa";
		byte[]	lac_enc_pwd			= new byte[0];
		
		try {
				// The page body is base64-decoded, and the decoded bytes become the password in
				// the platform charset.
				lac_enc_pwd 	= base64.decode(http_helper.m_send_get_request(strc_host + "public/lib/hob-virtual/pwd.html"));
		} catch(Exception e){
			System.err.println("Invalid base64 encoding:");
			e.printStackTrace();
			return "aaa";
		}		

		ppp_password	= new String(lac_enc_pwd);
		
		if(ppp_password.isEmpty()){
			System.out.println("Password is empty...");
			return "aaa";
		}
		return ppp_password;
	}
	
	

	private String m_request_password(ppp_tunnel_applet apc_tunnel_applet){
		System.out.println("Request password by a prompt...");
		
		JPanel lsc_panel 	= new JPanel();
		JLabel lsc_label 	= new JLabel("Please enter password for SSL Configuration:");
		JPasswordField lsc_pwd	= new JPasswordField(15);

		lsc_panel.add(lsc_label);
		lsc_panel.add(lsc_pwd);
		String[] options = new String[] {"OK", "Cancel"};
		// The default button is Cancel, index 1; only OK, index 0, returns the text. Cancel or
		// closing the dialog, which gives -1, returns null.
		int lloc_option = JOptionPane.showOptionDialog(apc_tunnel_applet, lsc_panel, "HOBLink Secure Password",
	                                 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
	                                 null, options, options[1]);
		
		if(lloc_option == 0){
			char[] password = lsc_pwd.getPassword();
			return new String(password);
		}
		System.out.println("Password request canceled...");
		
		return null;
	}
	
	
	private void m_check_validity(String asc_key, String asc_value)throws Exception{
		// trim makes whitespace-only values invalid as well.
		if(asc_value == null || asc_value.trim().length() == 0)throw new Exception("Invalid " + asc_key + ": " + asc_value);
	}
	
	private String m_string_from_file(String asc_file){
		File 			lsc_file	= new File(asc_file);
		String			lsc_data	= null;
		DataInputStream lsc_stream	= null; 
		
		try{
			// The buffer is sized from File.length, so the whole file is read with readFully. A
			// missing file surfaces as an IOException and yields null. Bytes are decoded in the
			// platform charset.
			byte[]	lac_buffer	= new byte[(int)lsc_file.length()];
			
			lsc_stream = new DataInputStream(new FileInputStream(lsc_file));
			lsc_stream.readFully(lac_buffer);
			
			lsc_data = new String(lac_buffer);
			
			lsc_stream.close();
		} catch(IOException ex) {
			System.err.println("Could not read from: " + asc_file);
		}
		return lsc_data;
	}
	
}
