/*
 * Holds the netwatch settings and serialises them for the 'N' segment. m_create_netwatch_packet
 * returns null when netwatch is disabled. Otherwise it rebuilds the address list on each call from
 * the comma-separated port list, then the range list. It writes a four-byte header, then the
 * packet of each address that parsed as valid, in that order.
 */
package hob.ppp_tunnel_applet.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class netwatch_config {
	private boolean			boc_enabled;
	private boolean			boc_check_firewall;
	private boolean			boc_allow_private_ip;
	private String			strc_allow_ip_port;
	private String			strc_allow_ip_range;
	private short			isc_interval;
	private Vector<ip_address> dsc_addresses;
	
	public netwatch_config(boolean	ap_enabled,
							boolean ap_check_firewall, 
							boolean ap_allow_private_ip, 
							short	isc_interval, 
							String	asc_allow_ip_port, 
							String	asc_allow_ip_range){
		
		boc_enabled 		= ap_enabled;
		boc_check_firewall 	= ap_check_firewall;
		boc_allow_private_ip= ap_allow_private_ip;
		this.isc_interval	= isc_interval;
		strc_allow_ip_port	= asc_allow_ip_port;
		strc_allow_ip_range	= asc_allow_ip_range;
		dsc_addresses 		= new Vector<ip_address>();
	}
	
	public boolean m_is_enabled(){
		return boc_enabled;
	}	
	
	public byte[] m_create_netwatch_packet(){
		ip_address ilsc_addr;
		if(boc_enabled == false)return null;
		// Cleared so that repeated calls do not duplicate addresses.
		dsc_addresses.clear();
		
		if(strc_allow_ip_port != null && strc_allow_ip_port.length() > 0){
			StringTokenizer lsc_tokens = new StringTokenizer(strc_allow_ip_port, ",");
			
			while(lsc_tokens.hasMoreTokens()){
				ilsc_addr = new ip_address(lsc_tokens.nextToken(), false);
				dsc_addresses.addElement(ilsc_addr);
			}
		}
		
		if(strc_allow_ip_range != null && strc_allow_ip_range.length() > 0){
			StringTokenizer lsc_tokens = new StringTokenizer(strc_allow_ip_range, ",");
			
			while(lsc_tokens.hasMoreTokens()){
				ilsc_addr = new ip_address(lsc_tokens.nextToken(), true);
				dsc_addresses.addElement(ilsc_addr);
			}
		}
		
		ByteArrayOutputStream lsc_stream 	= new ByteArrayOutputStream();
		Enumeration<ip_address> lllp_addresses	= dsc_addresses.elements();
		byte[] lac_packet					= null;
		
		try{
			// The interval is big-endian, e.g. 300 gives 0x01, 0x2C, followed by one 0/1 byte each
			// for the firewall and private-IP flags.
			lsc_stream.write((isc_interval >> 8) & 0xFF);	// interval
			lsc_stream.write(isc_interval & 0xFF);			// interval
			lsc_stream.write(boc_check_firewall ? 1 :0);
			lsc_stream.write(boc_allow_private_ip ? 1 : 0);
			
			while(lllp_addresses.hasMoreElements()){
				ilsc_addr = lllp_addresses.nextElement();
				// Invalid entries are dropped without notice, so the packet may contain only the
				// header.
				if(ilsc_addr.m_is_valid())lsc_stream.write(ilsc_addr.m_get_packet());
			}
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		
		lac_packet = lsc_stream.toByteArray();
		
		try {
			lsc_stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lac_packet;
	}
}
