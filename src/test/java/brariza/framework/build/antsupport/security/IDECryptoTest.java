/*
 * Generates a fresh AES key, writes it as a line-wrapped base64 serialized object, and points
 * idecrypto.xml at it through the keyfile property. The crypt target's encrypted output is
 * decrypted independently with the same key, and its decrypted and passed properties are checked
 * too. Two more targets must fail with specific messages.
 */
package brariza.framework.build.antsupport.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class IDECryptoTest {

	@Rule
	public BuildFileRule rule = new BuildFileRule();

	/**
	 * Kept so the test can decrypt the task's output itself and confirm it used this key.
	 */
	private SecretKey key;

	/** Writes a key file as a build keeps one: a serialized AES key in base64, wrapped in lines. */
	@Before
	public void setUp() throws Exception {
		key = KeyGenerator.getInstance("AES").generateKey();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(key);
		out.close();
		File keyFile = new File("target/work/idecrypto.key");
		keyFile.getParentFile().mkdirs();
		// The MIME encoder inserts line breaks, so the task must read base64 that spans several
		// lines.
		Files.write(keyFile.toPath(), Base64.getMimeEncoder().encode(bytes.toByteArray()));
		rule.configureProject("src/test/resources/idecrypto.xml");
		// Set after configureProject so the build sees this run's key file path.
		rule.getProject().setProperty("keyfile", keyFile.getAbsolutePath());
	}

	@Test
	public void encryptsAndDecryptsWithTheKeyFile() throws Exception {
		rule.executeTarget("crypt");
		String encrypted = rule.getProject().getProperty("encrypted");
		assertTrue(encrypted.startsWith("{NC}"));
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// substring(4) drops the four-character "{NC}" marker before base64 decoding.
		assertArrayEquals("s3cret".getBytes(), cipher.doFinal(Base64.getDecoder().decode(encrypted.substring(4))));
		assertEquals("s3cret", rule.getProject().getProperty("decrypted"));
		assertEquals("plain", rule.getProject().getProperty("passed"));
	}

	@Test
	public void failsOnAnUnknownKindAndAMissingKeyFile() {
		assertFails("unknownKind", "Invalid kind. kind=hash");
		assertFails("missingKeyFile", "Can not find keyFile.");
	}

	private void assertFails(String target, String message) {
		try {
			rule.executeTarget(target);
			fail(target + " should fail the build");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
