/*
 * Builds the credential block carried under tag '3'. It starts with two fixed bytes, then holds
 * each accepted entry followed by a 0 terminator; entries rejected by package_helper are skipped
 * silently.
 */
package hob.ppp_tunnel_applet.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class hobsocks_package {
	ByteArrayOutputStream lsc_data 		= new ByteArrayOutputStream();
	
	public hobsocks_package(){
		lsc_data.write(5);
		lsc_data.write(0);
	}
	
	void m_add(String asc_data){
		if(asc_data == null)return;
		this.m_add(asc_data.getBytes());
	}
	
	void m_add(byte[] data) {
		if(package_helper.m_contains_data(data) == false)return;
		try {
			lsc_data.write(data);
			lsc_data.write(0);
		} catch(IOException e) {
			System.err.println("Error while creating hobsocks-package:");
			e.printStackTrace();
		}
	}
	
	byte[] m_get_package(){
		ByteArrayOutputStream lac_stream = new ByteArrayOutputStream();
		
		try {
			lac_stream.write(lsc_data.toByteArray());
		} catch (IOException e) {
			System.err.println("Error while copying the package:");
			e.printStackTrace();
			return null;
		}
		
		// The fixed trailer goes only on the copy, so lsc_data is unchanged and m_get_package can
		// be called more than once.
		lac_stream.write(0);
		lac_stream.write(3);
		lac_stream.write(0);
		lac_stream.write(131);
		lac_stream.write(132);
		
		return lac_stream.toByteArray();
	}
}
