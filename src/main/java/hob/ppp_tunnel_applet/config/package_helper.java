/*
 * Reports whether a byte array holds real content: non-null, non-empty, not all whitespace, and
 * with some nonzero byte.
 */
package hob.ppp_tunnel_applet.config;

class package_helper {
	static boolean m_contains_data(byte[] data){
		if(data == null || data.length == 0)return false;
		if(new String(data).trim().length() == 0)return false;
		boolean boc_data 	= false;
		
		for(byte c : data){
			if(c != 0){
				boc_data = true;
				break;
			}
		}
		
		if(boc_data	== false)return false;
		
		return true;
		
	}
}
