/*
 * Accumulates tagged segments into one byte stream. Each segment is a variable-length size, the
 * tag's low byte, then the data, where the size counts the tag plus the data.
 */
package hob.ppp_tunnel_applet.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class tunnel_client_package {
	ByteArrayOutputStream lsc_data 	= new ByteArrayOutputStream();
	
	byte[] m_get_package(){
		return lsc_data.toByteArray();
	}
	
	boolean m_add(byte[] data, char apc_tag){
		if(data == null)return false;
		// A NUL or space tag is refused, as is null data for every tag.
		if(apc_tag == 0 || apc_tag == ' ')return false;
		
		//starting the ssl public certificate... can be empty  
		if(apc_tag != 'B'){	
			if(package_helper.m_contains_data(data) == false) return false;
		}
		
		try {
			lsc_data.write(this.m_format_segment(data, apc_tag));
		} catch (IOException e) {
			System.err.println("Couldn't add segment to package:");
			e.printStackTrace();
		}
		// Returns true even when the write fails, so only the checks above can make m_add return
		// false.
		return true;
	}

	private byte[] m_format_segment(byte[] data, char apc_tag){
		// Example: tag '1' with 12 data bytes gives size 13, so the segment is 0x0D, '1', then the
		// data.
		int lloc_size 			= data.length + 1;
		byte[] lac_size 		= this.m_calculate_nhasn(lloc_size);
		ByteArrayOutputStream lac_stream	= new ByteArrayOutputStream();

		try {
			lac_stream.write(lac_size);
			lac_stream.write(apc_tag); // Write the tag
			lac_stream.write(data);
		} catch (IOException e) {
			System.err.println("Error while formating data for the package:");
			e.printStackTrace();
		}
		
		return lac_stream.toByteArray();
		
	}
	
	// Encodes the length as 7-bit groups, most significant first, with the high bit set on all but the last byte
	private byte[] m_calculate_nhasn(int size){
		// Example for 200: the last byte is 200 & 0x7F = 0x48; after shifting, 1 becomes 0x81; the
		// result is 0x81, 0x48, i.e. 1*128 + 72.
		byte buf[] = new byte[8];
		int bufIndex = buf.length;
		int count = 0;
		int b = size & 0x7F;
		
		do {
			buf[--bufIndex] = (byte) b;
			size = size >> 7;
			b = (size & 0x7F) | 0x80;
			count++;
		} while (size != 0);

		byte[] result = new byte[count];
		for (int i = 0; i < count; i++) {
			result[i] = buf[bufIndex + i];
		}

		return result;
	}
}
