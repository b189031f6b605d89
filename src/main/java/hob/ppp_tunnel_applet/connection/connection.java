package hob.ppp_tunnel_applet.connection;

import hob.ppp_tunnel_applet.os_helper;

///
/// Base-Class for IPC.
///
/// Methods:
///   - public connection m_get_connection(dsd_os)
/// - Buisness: Give an OS-specific connection handling object back.
/// - Parameter: Reference to OS object.
/// - Return value: Reference to connection handler.
/// - Special feature: Usable as factory for the needed OS.
///  
///   - public boolean m_open()
/// - Business: Open the connection. (must be implemented).
/// - Parameter: No parameter required.
/// - Return value: TRUE if connection is open, otherwise FALSE.
/// - Special feature: Abstract method. Needs to be implemented.
///  
///   - public boolean m_send(byte[] arr_bt_data)
/// - Business: Write data in one pass via the already opened connection (must be implemented).
/// - Parameter: Array of bytes.
/// - Return value: TRUE if data has been written successfully, otherwise FALSE.
/// - Special feature: Abstract method. Needs to be implemented.
///  
///   - public void m_close()
/// - Business: Close the connection (must be implemented).
/// - Parameter: None.
/// - Return value: None.
/// - Special feature: Abstract method, needs to be implemented.
/// 
///   - public String m_get_name()
/// - Business: Returns the complete name of the object, because it is OS dependent.
/// - Parameter: None.
/// - Return value: The name of the connection handler (e.g. Named Pipe or local port).
/// - Special feature: Abstract method, needs to be implemented.
///  
public abstract class connection {
	/**
	 * Factory: Windows gets a named pipe, and every other OS value falls back to a loopback
	 * socket. Call m_open() before m_send(), because the socket handler creates its selector and
	 * server channel there.
	 */
	public static connection m_get_connection(os_helper.dsd_os dsd_os) {
		// Decides which class needs to be instanciated.

		if (dsd_os == os_helper.dsd_os.WINDOWS) {
			return new pipe_handler();
		}

		// Return default-class which works on any OS except Windows.
		return new socket_handler();
	}

  	/**
  	 * FALSE means the endpoint could not be prepared. The socket handler's m_send() and
  	 * m_get_name() rely on objects created here.
  	 */
  	public abstract boolean m_open();

    public abstract boolean m_send(byte[] arr_bt_data);

    public abstract void m_close();
    
    public abstract String m_get_name();
}
