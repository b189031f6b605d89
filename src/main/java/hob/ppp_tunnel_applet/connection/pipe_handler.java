package hob.ppp_tunnel_applet.connection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

///
/// Handles the connection for Windows-machines.
///
/// Methods:
///    - private boolean m_real_open()
/// - Business: Connect to Named Pipe
/// - Parameter: None
/// - Return value: TRUE if connected, otherwise FALSE.
/// - Special feature: None
///  
///    - public boolean m_open()
/// - Business: Override. Needed because abstract class. The pipe is opened later in m_send().
/// - Parameter: None
/// - Return value: Always TRUE.
/// - Special feature: None
///  
///    - public boolean m_send()
/// - Business: Send data via Named Pipe.
/// - Parameter: Bytes as byte-array.
/// - Return value: TRUE if connection was successful, otherwise FALSE.
/// - Special feature: None
///  
///    - public void m_close()
/// - Business: Close the connection.
/// - Parameter: None
/// - Return value: None
/// - Special feature: None
/// 
///    - public String m_get_name()
/// - Business: Give name of connection object (BIG OS-SPECIFIC!)
/// - Parameter: None
/// - Return value: Hard-coded PIPE-name as OS-specific string
/// - Special feature: Hard-coed path, Windows
///  
class pipe_handler extends connection {
	private RandomAccessFile dsc_pipe;
	
	@Override
	public boolean m_open() {
		return true;
	}
	
	/**
	 * Every call reopens the pipe, so each message goes over a fresh handle. Null data fails
	 * before the previous handle is touched.
	 */
	public boolean m_send(byte[] arr_bt_data) {
		if (arr_bt_data == null) {
			return false;
		}
		
		// Connect to pipe (closing the one of an earlier send)
		m_close();
		if (!m_real_open()) {
			return false;
		}

		// Send
		try {
			dsc_pipe.write(arr_bt_data);
			
			// Success: Return
			return true;
		}
		catch (IOException exc_io) {
			System.err.println("Couldn't write to pipe:");
			exc_io.printStackTrace();
		}
		
		// Error.
		return false;
	}
    
    /**
     * Does nothing before the first successful open.
     */
    public void m_close() {
    	if (dsc_pipe == null) {
    		return;
    	}
    	try {
			dsc_pipe.close();
		} catch (IOException exc_io) {
			System.err.println("Couldn't close pipe:");
			exc_io.printStackTrace();
		}
    }
    
    /**
     * Java escaping yields a path in the Windows local named-pipe namespace (\\.\pipe\...).
     */
    public String m_get_name() {
    	// PIPE-name is OS-specific.
		return "\\\\.\\pipe\\HOB-PPPTUNNEL-PIPE";
	}

	private boolean m_real_open() {
		// Initialize local variables
		final int int_attempts = 50;
		// 50 attempts with 10000 / 50 = 200 ms pauses give the peer about 10 seconds to make the
		// pipe available.
		final long lng_timeout_ms = 10000 / int_attempts;

		// Be persistent: Try to connect several times...
		for (int int_cnt = 0; int_cnt < int_attempts; ++int_cnt) {
			// FileNotFoundException is raised while the pipe cannot be opened yet, and every such
			// attempt is retried.
			try {
				// Try to open ...
				dsc_pipe = new RandomAccessFile(m_get_name(), "rw");

				// ... success: Leave.
				return true;
			}
			catch (FileNotFoundException exc_io) {
				// Wait...
				try {
					// An interrupt only shortens this pause. The loop keeps trying and the
					// interrupt flag is not restored.
					Thread.sleep(lng_timeout_ms);
				}
				catch (InterruptedException exc_int) { /* Ignore */ }
			}
		}

		// No success: Error.
		System.err.println("Couldn't connect to the pipe...");
		return false;
	}
}
