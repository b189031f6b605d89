/*
 * Launches the native tunnel binary and passes it the configuration package over a connection
 * obtained for the OS. m_start opens the connection first, starts the binary with the connection's
 * name as its only argument, and drains the binary's output streams on background threads. It then
 * sends the package, and each failure undoes what was set up before it.
 */
package hob.ppp_tunnel_applet;

import hob.ppp_tunnel_applet.connection.connection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class tunnel_starter {
	private final os_helper.dsd_os dsc_os;
	private final String strc_binary_path;
	
	public tunnel_starter(final os_helper.dsd_os dsc_os, final String strc_binary_path) {
		this.dsc_os = dsc_os;
		this.strc_binary_path = strc_binary_path;
	}
	
	public boolean m_start(byte[] package_bytes) {
		final connection connection_obj = connection.m_get_connection(dsc_os);
		
		if(!connection_obj.m_open()) {
			return false;
		}
		
		final Process process = m_start_tunnel(connection_obj.m_get_name());
		
		if(process == null) {
			connection_obj.m_close();
			return false;
		}
		
		// Both streams are drained so the child process does not block when writing to a full
		// pipe.
		m_discard_output(process.getInputStream());
		m_discard_output(process.getErrorStream());
		
		if(!connection_obj.m_send(package_bytes)) {
			process.destroy();
			connection_obj.m_close();
			return false;
		}
		
		// On success the connection is closed, but the process is left running.
		connection_obj.m_close();
				
		return true;
	}
	
	// Reads the stream line by line in a background thread and discards the lines
	private void m_discard_output(final InputStream dsp_stream) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder builder = new StringBuilder();
					int i;
					
					while((i = dsp_stream.read()) != -1) {
						builder.append((char)i);

						if(i=='\n') {
							// Each line is dropped at its newline, so the memory held stays
							// bounded by the longest line.
							builder = new StringBuilder();
						}
					}
				} catch(IOException e) {
					System.err.println("Couldn't read stream:");
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private Process m_start_tunnel(final String connection_name) {
		if(!m_binary_is_valid(strc_binary_path)) {
			System.err.println("Invalid binary: " + strc_binary_path);
			return null;
		}
		
		final String[] command = {strc_binary_path, connection_name};
		
		try {
			return Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			System.err.println("Couldn't start the ppp-tunnel client:");
			e.printStackTrace();
		}
		
		return null;
	}
	
	private boolean m_binary_is_valid(String binary_path) {
		final File file = new File(binary_path);
		
		if(!file.exists()) {
			System.err.println("Binary doesn't exist: " + binary_path);
			return false;
		}
		
		if(file.isDirectory()) {
			System.err.println("Binary path is directory: " + binary_path);
			return false;
		}
		
		// Tries to add a missing read or execute permission before giving up; a file that lacks
		// the execute bit gets it set if the user is allowed to change it.
		if(!file.canRead() && !file.setReadable(true)) {
			System.err.println("Binary not readable: " + binary_path);
			return false;
		}
		
		if(!file.canExecute() && !file.setExecutable(true)) {
			System.err.println("Binary not executable: " + binary_path);
			return false;
		}
		
		return true;
	}
}
