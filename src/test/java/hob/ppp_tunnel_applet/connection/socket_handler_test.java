/*
 * Tests that a Linux connection listens on a local port, named by its number, and gives a package
 * to the next client that connects, one connection per send. Also tests that a Windows connection
 * can be closed without ever being opened.
 */
package hob.ppp_tunnel_applet.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import hob.ppp_tunnel_applet.os_helper;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Test;

// The hand-over of the package to the tunnel client on the local socket.
public class socket_handler_test {
	@Test
	public void m_package_goes_to_the_first_connection_on_the_local_port() throws Exception {
		final connection dsl_connection = connection.m_get_connection(os_helper.dsd_os.LINUX);
		assertTrue(dsl_connection.m_open());
		final int int_port = Integer.parseInt(dsl_connection.m_get_name());
		final byte[] arr_bt_package = new byte[100000];
		// The nonzero last byte shows that all 100000 bytes arrived.
		arr_bt_package[99999] = 7;
		for(int int_send = 0; int_send < 2; int_send++) {	// a second send goes to the next connection
			// The reader connects on another thread and reads until the sender closes the
			// connection.
			final Future<byte[]> dsl_read = CompletableFuture.supplyAsync(() -> {
				try(Socket dsl_socket = new Socket("127.0.0.1", int_port); InputStream dsl_in = dsl_socket.getInputStream()) {
					return dsl_in.readAllBytes();
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue(dsl_connection.m_send(arr_bt_package));
			assertArrayEquals(arr_bt_package, dsl_read.get());
		}
		dsl_connection.m_close();
	}

	@Test
	public void m_pipe_closes_before_it_was_opened() {
		connection.m_get_connection(os_helper.dsd_os.WINDOWS).m_close();
	}
}
