/*
 * Maps the JVM's os.name property to one of the platforms the tunnel supports, and reports whether
 * os.arch names a 64-bit architecture. m_get_os tries each check in a fixed order and falls back
 * to UNKNOWN, which the applet treats as fatal.
 */
package hob.ppp_tunnel_applet;

public class os_helper {
    public static dsd_os m_get_os() {
        if(m_is_windows()) {
			return dsd_os.WINDOWS;
		} else if(m_is_linux()) {
			return dsd_os.LINUX;
		} else if(m_is_mac()) {
			return dsd_os.MAC;
		} else if(m_is_solaris()) {
			return dsd_os.SOLARIS;
		} else if(m_is_bsd()) {
			return dsd_os.BSD;
		} else {
            return dsd_os.UNKNOWN;
        }
    }
    
    private static boolean m_is_solaris() {
        final String os_name = System.getProperty("os.name");
        
        // Exact matches only, so just these two spellings count as Solaris.
        return os_name.equals("Solaris") || os_name.equals("SunOS");
    }
    
    private static boolean m_is_windows() {
		// A prefix match covers every name beginning "Windows", such as "Windows 10".
		return System.getProperty("os.name").startsWith("Windows");
	}
	
	private static boolean m_is_linux() {
		return System.getProperty("os.name").equals("Linux");
	}
	
	private static boolean m_is_mac() {
		return System.getProperty("os.name").startsWith("Mac");
	}
	
	private static boolean m_is_bsd() {
		return System.getProperty("os.name").equals("FreeBSD");
	}
    
    public static boolean m_is_64_bit() {
        // Any arch string containing "64", such as "amd64" or "x86_64", counts; the applet uses
        // the result to pick the em64t download over x86.
        return System.getProperty("os.arch").contains("64");
    }
    
    public enum dsd_os {
    	WINDOWS, LINUX, MAC, SOLARIS, BSD, UNKNOWN
    }
}
