/*
 * Tests version_checker, which compares a cached tunnel client archive with the portal's copy by
 * Content-MD5, and extractor, which unpacks an archive into the folder that holds it. The archive
 * comes from target/portal, which the local portal server serves.
 */
package hob.ppp_tunnel_applet.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hob.ppp_tunnel_applet.test_helper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The checksum check of the cached client archive and its extraction.
public class jar_test {
	private static final String CLIENT = "public/lib/ppptunnel/lin_em64t/tunnelclient.jar";

	@Rule
	public TemporaryFolder dsc_folder = new TemporaryFolder();

	@Test
	public void m_cached_jar_is_up_to_date_only_with_the_same_content_md5() throws Exception {
		final File dsl_local = new File(dsc_folder.getRoot(), "tunnelclient.jar");
		// The copy has the same bytes as the served file, so the MD5 values match.
		Files.copy(new File("target/portal/" + CLIENT).toPath(), dsl_local.toPath());
		final String str_remote = test_helper.m_portal_url() + CLIENT;
		assertTrue(new version_checker().m_is_up_to_date(dsl_local.getPath(), str_remote));
		// A 404 from the portal counts as out of date.
		assertFalse(new version_checker().m_is_up_to_date(dsl_local.getPath(), test_helper.m_portal_url() + "missing.jar"));
		// One appended byte changes the MD5, so the copy is no longer up to date.
		Files.write(dsl_local.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
		assertFalse(new version_checker().m_is_up_to_date(dsl_local.getPath(), str_remote));
	}

	/**
	 * Builds a jar in a new subfolder. Each file entry holds its own name as content; a name
	 * ending in "/" is an empty directory entry.
	 */
	private File m_jar(String... astr_entries) throws Exception {
		final File dsl_jar = new File(dsc_folder.newFolder(), "client.jar");
		try(JarOutputStream dsl_out = new JarOutputStream(new FileOutputStream(dsl_jar))) {
			for(String str_entry : astr_entries) {
				dsl_out.putNextEntry(new JarEntry(str_entry));
				dsl_out.write(str_entry.endsWith("/") ? new byte[0] : str_entry.getBytes());
			}
		}
		return dsl_jar;
	}

	@Test
	public void m_extraction_skips_meta_inf_and_refuses_entries_outside_the_folder() throws Exception {
		final File dsl_jar = m_jar("META-INF/MANIFEST.MF", "bin/", "bin/nbhpppt2", "empty");
		// Files land next to the jar, and META-INF entries are skipped.
		assertTrue(new extractor().m_extract(dsl_jar.getPath()));
		assertEquals("bin/nbhpppt2", Files.readString(new File(dsl_jar.getParentFile(), "bin/nbhpppt2").toPath()));
		assertTrue(new File(dsl_jar.getParentFile(), "empty").isFile());
		assertFalse(new File(dsl_jar.getParentFile(), "META-INF").exists());

		final File dsl_evil = m_jar("../evil");
		// An entry that resolves outside the folder makes the extraction fail, and nothing is
		// written there.
		assertFalse(new extractor().m_extract(dsl_evil.getPath()));
		assertFalse(new File(dsc_folder.getRoot(), "evil").exists());

		final File dsl_damaged = m_jar("bin/", "bin/nbhpppt2");
		final byte[] arr_bt_jar = Files.readAllBytes(dsl_damaged.toPath());
		// ISO-8859-1 maps bytes to chars one to one, so the string index is the byte offset;
		// adding 12, the length of the name, gives the first byte after the name.
		arr_bt_jar[new String(arr_bt_jar, StandardCharsets.ISO_8859_1).indexOf("bin/nbhpppt2") + 12] = (byte)0xFF;	// entry data unreadable
		Files.write(dsl_damaged.toPath(), arr_bt_jar);
		assertFalse(new extractor().m_extract(dsl_damaged.getPath()));
	}
}
