/*
 * Parses one netwatch address string, either "addr:port" or "addr/prefix", and serialises it. Any
 * string containing '.' is treated as IPv4; IPv6 ports need brackets, as in "[::1]:443". The
 * constructor never throws on bad syntax: a missing separator only clears boc_valid, which
 * netwatch_config checks before calling m_get_packet. m_get_packet writes a leading type byte, the
 * raw address bytes, then either one prefix byte or a two-byte big-endian port.
 */
package hob.ppp_tunnel_applet.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ip_address {
	private int 	imc_version;
	private int 	imc_packet_length;
	private String 	strc_string;
	private String 	strc_address;
	private String 	strc_postfix;
	private boolean boc_range;
	private boolean boc_valid;
	
	
	public ip_address(String asc_ip_address, boolean ap_is_subnet){
		System.out.println("Creating ip_address: " + asc_ip_address);
		
		boc_range 	= ap_is_subnet;
		strc_string	= asc_ip_address;
		boc_valid	= true;
		
		if(strc_string.contains(".")){ //Ipv4
			imc_version = 4;
			
			if(ap_is_subnet){//4, 4 - Byte + / + 1-byte subnet mask
				imc_packet_length 	= 5;
				int lloc_pos 		= strc_string.indexOf("/");
				// When invalid, strc_address and strc_postfix stay null, so m_get_packet must not
				// be called.
				if(lloc_pos == -1)boc_valid = false;
				else{
					strc_address		= strc_string.substring(0, lloc_pos);
					strc_postfix 		= strc_string.substring(lloc_pos + 1);
				}
			}
			else{//6: 4-byte + : + 2-byte
				imc_packet_length 	= 6;
				int lloc_pos 		= strc_string.indexOf(":");
				if(lloc_pos == -1)boc_valid = false;
				else{
					strc_address		= strc_string.substring(0, lloc_pos);
					strc_postfix 		= strc_string.substring(lloc_pos + 1);
				}
			}
		}
		else{ //IPV 6
			imc_version = 6;
			
			if(ap_is_subnet){//16, 16-Byte + / + 1-byte subnet mask
				imc_packet_length 	= 17;
				int lloc_pos 		= strc_string.indexOf("/");
				if(lloc_pos == -1)boc_valid = false;
				else{
					strc_address		= strc_string.substring(0, lloc_pos);
					strc_postfix 		= strc_string.substring(lloc_pos + 1);
				}
			}
			else{//18, 16 - Byte IPV6 in Brackets + : + 2-byte
				imc_packet_length 	= 18;
				int lloc_start 		= strc_string.indexOf("[");
				int lloc_end 		= strc_string.indexOf("]");
				
				if(lloc_start == -1 || lloc_end == -1)boc_valid = false;
				else{
					strc_address 	= strc_string.substring(lloc_start + 1, lloc_end);
					// lloc_end + 2 skips both "]" and ":", leaving only the port digits.
					strc_postfix	= strc_string.substring(lloc_end + 2);
				}
			}
		}
		// Final lengths include the leading type/length byte
		if(imc_version == 4 && boc_range)imc_packet_length 	= 6;
		if(imc_version == 4 && !boc_range)imc_packet_length = 7;
		if(imc_version == 6 && boc_range)imc_packet_length 	= 18;
		if(imc_version == 6 && !boc_range)imc_packet_length = 19;
		
	}
	
	public boolean m_is_valid(){
		return boc_valid;
	}
	
	public byte[] m_get_packet(){
		byte[] lac_packet = new byte[imc_packet_length];
		int lloc_pos = 0; 
		
		lac_packet[lloc_pos++] = this.m_first_byte();
		
		try {
			// If the lookup fails, the address bytes stay zero and the port or prefix is still
			// written.
			byte[] lac_ip 	= InetAddress.getByName(strc_address).getAddress();
			int lloc_length	= imc_version == 4 ? 4 : 16;
			System.arraycopy(lac_ip, 0, lac_packet, lloc_pos, lloc_length);
			lloc_pos += lloc_length;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// Write range or port to packet
		if(boc_range){
			 int lloc_range = Integer.parseInt(strc_postfix);
	         lac_packet[lloc_pos++] = (byte)lloc_range;
		}
		else{
			int lloc_port = Integer.parseInt(strc_postfix);
			lac_packet[lloc_pos++] = (byte) ((lloc_port >> 8) & 0xFF);
			lac_packet[lloc_pos++] = (byte) (lloc_port & 0xFF);
		}
		
		return lac_packet;
	}
	
	
	private byte m_first_byte(){
		// Packet length minus one, plus 0x40 for ranges: 0x06 for IPv4 port, 0x45 for IPv4 range,
		// 0x12 for IPv6 port, 0x51 for IPv6 range.
		return (byte)(imc_packet_length - 1 + (boc_range ? 0x40 : 0));
	}
}
