// Stand-in for the random generator of the SSL library (hob.ssl), which no registry serves.
// Only what config_manager calls: SecDrbgInit() seeds the generator that hsslglib.GPD takes its salt from.
package hob.ssl;

import java.security.SecureRandom;

public class rn2 {
	static SecureRandom dsg_random;

	public static void SecDrbgInit() {
		dsg_random = new SecureRandom();
	}
}
