package hob.ppp_tunnel_applet.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

///
/// Handles IPC (socket).
//
/// Methods:
///   - public boolean m_send(byte[] arr_bt_data)
/// - Business: Send data via socket.
/// - Parameters: Message as byte-array.
/// - Return value: TRUE if message has been sent, otherwise FALSE.
/// - Special features: None.
///  
///   - public boolean m_open()
/// - Business: Open a new socket. Needed because it's an abstract base-class.
/// - Parameter: None.
/// - Return value: TRUE if connection is open, otherwise FALSE.
/// - Special feature: Only a proxy-method in order to get method via parent class.
///
///   - public void m_close()
/// - Business: Closes the socket connection.
/// - Parameter: None.
/// - Return value: None.
/// - Special feature: None.
/// 
///   - public String m_get_name()
/// - Business: Give name of connection object (BIG OS-SPECIFIC!)
/// - Parameter: None
/// - Return value: Local port of the server socket as string, NULL if not bound.
/// - Special feature: None.
/// 
class socket_handler extends connection {
	private Selector dsg_selector;
	private ServerSocketChannel dsg_srv_soc_chn;

	@Override
	public boolean m_open() {
		// Port 0 lets the OS pick a free port on the loopback interface only, and m_get_name()
		// reports which one.
		try {
			// Initialize variables.
			InetSocketAddress dsd_ip; 
			
			// Create connection handler.
			dsg_selector = Selector.open();
			
			// Create server socket.
			dsg_srv_soc_chn = ServerSocketChannel.open();
			
			// Generate address: Loopback .. random free port
			dsd_ip = new InetSocketAddress("127.0.0.1", 0);
			
			// Bind to local port.
			dsg_srv_soc_chn.socket().bind(dsd_ip);
			// Must come before register(), because a channel in blocking mode cannot be registered
			// with a selector.
			dsg_srv_soc_chn.configureBlocking(false);
			dsg_srv_soc_chn.register(dsg_selector, SelectionKey.OP_ACCEPT);
		}
		catch (Exception exc_e) {
			System.err.println("Couldn't open socket...");
			
			// ... bad luck. Return FALSE.
			return false;
		}
		
		// Seems like everything went fine.
		return true;
	}
	
	@Override
	public boolean m_send(byte[] arr_bt_data) {
		// Initialize local variables.
		Iterator<SelectionKey> it;
		Set<SelectionKey> set;
		int int_ready;
		SelectionKey dsc_key;
		ServerSocketChannel dsc_channel;
		SocketChannel dsd_socket = null;

		// Check for errors
		if (arr_bt_data == null) {
			return false;
		}

		// Wait for client: No client, return.
		try {
			// Blocks up to 20 seconds for a client to connect. Zero ready keys means the timeout
			// expired.
			int_ready = dsg_selector.select(20000);
			if (int_ready == 0) {
				System.err.println("Connection timed out...");
				return false;
			}
		} catch (IOException exc_io) {
			System.err.println("Socket closed...");
			return false;
		}

		// There is only one entry ...
		set = dsg_selector.selectedKeys();
		it = set.iterator();
		// Only OP_ACCEPT on one channel is registered, so a non-zero select yields exactly this
		// key. Removing it lets the next m_send() wait for a new client.
		dsc_key = it.next();
		it.remove();

		if (!dsc_key.isAcceptable()) {
			return false;
		}

		try {
			// ... which is accepted.
			dsc_channel = (ServerSocketChannel) dsc_key.channel();
			// In non-blocking mode accept() may return null when no connection is pending, and
			// that case is handled below.
			dsd_socket = dsc_channel.accept();
		} catch (Exception exc_e) {
		}

		// A socket found?
		if (dsd_socket == null) {
			System.err.println("Couldn't create socket...");
			return false;
		}

		// Send data...
		try {
			// The accepted channel is in blocking mode, so write() sends the whole buffer. Closing
			// afterwards gives the client end-of-stream: one message per connection.
			dsd_socket.write(ByteBuffer.wrap(arr_bt_data));
			dsd_socket.close();
		}
		catch (Exception exc_e) {
			System.out.println("Couldn't send data to client...");
			return false;
		}

		// ... success.
		return true;
	}
	
    public void m_close() {
    	try {
    		// Close socket.
			dsg_srv_soc_chn.socket().close();
			
			// Close handler.
			dsg_selector.close();
		} catch (IOException exc_io) {
			// Ignored... We don't care...
		}
    }

	/**
	 * -1 means the server socket is not bound, e.g. the bind in m_open() failed.
	 */
	public String m_get_name() {
		// Get port...
		int int_port = dsg_srv_soc_chn.socket().getLocalPort();
		
		// ... (hopefully) valid port?
		if (int_port == -1) {
			return null;
		}
		
		// Return decimal value of port.
		return Integer.toString(int_port);
	}
}
