// Stand-in for the password function of the SSL library (hob.ssl), which no registry serves.
// Only what config_manager calls: GPD turns the password bytes into the data for tag C,
// a salt of imp_salt_len bytes from rn2's generator followed by the SHA-256 digest of salt and password.
package hob.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class hsslglib {
	public static int GPD(byte[] abyp_pwd, int imp_offset, int imp_len, int imp_mode, int imp_salt_len,
			byte[][] aabyp_output, int[] aimp_output_len) {
		if(rn2.dsg_random == null)return -1;	// rn2.SecDrbgInit() not called

		byte[] aby_salt = new byte[imp_salt_len];
		rn2.dsg_random.nextBytes(aby_salt);

		MessageDigest dsl_sha;
		try {
			dsl_sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return -2;
		}
		dsl_sha.update(aby_salt);
		dsl_sha.update(abyp_pwd, imp_offset, imp_len);
		byte[] aby_digest = dsl_sha.digest();

		byte[] aby_output = new byte[imp_salt_len + aby_digest.length];
		System.arraycopy(aby_salt, 0, aby_output, 0, imp_salt_len);
		System.arraycopy(aby_digest, 0, aby_output, imp_salt_len, aby_digest.length);
		aabyp_output[0] = aby_output;
		aimp_output_len[0] = aby_output.length;
		return 0;
	}
}
