/*
 * Checks the INIPluginDataUtil helpers on fixed inputs, all through one shared instance: Base64,
 * hex and 5-bit encodings, token and file-token parsing, form data, script wrapping, loading
 * properties and streams, and server IP checks.
 */
package com.lordara.xsafe.iniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** INIPluginDataUtil helpers. */
public class INIPluginDataUtilTest {

	final INIPluginDataUtil u = new INIPluginDataUtil();

	@Test
	public void encodingsAndHex() throws Exception {
		byte[] data = { 0, (byte) 0xA5, 0x3A, (byte) 0xFF, 1, 2 };
		// Base64 uses the standard alphabet; hex comes out in lowercase and is accepted in
		// uppercase.
		assertEquals("AKU6/wEC", new String(u.base64Encode(data)));
		assertArrayEquals(data, u.base64Decode("AKU6/wEC".getBytes()));
		assertEquals("00a53aff0102", new String(u.convertHex(data)));
		assertArrayEquals(data, u.reconvertHex("00A53AFF0102".getBytes()));
		assertEquals("00a53aff0102", u.makeByteToHexa(data));
		// 40-bit groups as eight 5-bit values, each written in hex; the input is zero-padded to whole groups
		assertEquals("1f1c01040184014000000", u.make5BitToString(new byte[] { (byte) 0xFF, 1, 2, 3, 4, 5 }));
		// A single zero byte is padded to one 40-bit group, giving eight "0" digits.
		assertEquals("00000000", u.make5BitToString(new byte[1]));
		assertEquals("한글 text", u.etk(u.kte("한글 text")));
		// The "." is replaced literally, not as a regular expression.
		assertEquals("a-b-c", u.replaceString("a.b.c", ".", "-"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped to capture the printHex output, and the finally block restores it
		// even if printHex throws.
		System.setOut(new PrintStream(out));
		try {
			u.printHex(new byte[] { (byte) 0xA5, 0x0F });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("a5") && out.toString().contains("f"));
	}

	@Test
	public void tokensAndFormData() throws Exception {
		// With decoding on, %26 becomes '&', a repeated name collects its values in a Vector, and
		// a name without '=' maps to "". The three-argument overload leaves %26 as it is.
		Properties p = u.parseToken("a=1&b=x%26y&a=2&c", true, "&", "=");
		assertEquals("x&y", p.get("b"));
		assertEquals("", p.get("c"));
		assertEquals(2, ((Vector<?>) p.get("a")).size());
		assertEquals("x%26y", u.parseToken("b=x%26y", "&", "=").get("b"));

		// The second file's keys get the suffix 2; with cnt that makes 1 + 2×4 = 9 entries.
		Properties f = u.parseFileToken("cnt=2&en=a.txt&fn=A&fd=QUJD&fs=3&en=b.txt&fn=B&fd=RA&fs=1", false, "&", "=");
		assertEquals(9, f.size());
		assertEquals("2", f.get("cnt"));
		assertEquals("b.txt", f.get("en2"));
		assertEquals("1", f.get("fs2"));

		String nl = System.getProperty("line.separator");
		// Lines are joined with '&': a space becomes '+', a line without '=' gets an empty value,
		// and '&' is percent-encoded.
		assertEquals("a=1+2&b=&c=x%26y", u.makeFileToFormData("a=1 2" + nl + "b" + nl + "c=x&y"));
	}

	@Test
	public void scriptsWrapEveryTokenOrChunk() throws Exception {
		String js = u.makeJavaScript("first,second", "lib.js", ",");
		assertTrue(js.contains("lib.js") && js.indexOf("first") < js.indexOf("second"));
		assertTrue(!u.makeJavaScript("first,second", "lib.js", ",", false).contains("lib.js"));

		// Chunks of 3 give abc, def and g in order, with four P markers in all.
		String s = u.makeScriptString("abcdefg", "P", 3);
		assertTrue(s.startsWith("P") && s.indexOf("abc") < s.indexOf("def") && s.indexOf("def") < s.indexOf("g"));
		assertEquals(1 + 3, s.split("P", -1).length - 1);
		assertTrue(u.makeScriptString(new String(new char[64]).replace('\0', 'x') + "y", "Q").contains("y"));
	}

	@Test
	public void filesStreamsAndServerIp() throws Exception {
		File props = File.createTempFile("util", ".properties");
		Files.write(props.toPath(), "name=value\n".getBytes());
		assertEquals("value", u.loadProperties(props.getPath()).getProperty("name"));
		try {
			u.loadProperties(new File(props.getParent(), "missing.properties").getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// resolved against the given object's class; one char per byte
		assertEquals("\u00ca\u00fe\u00ba\u00be", u.getInputString(u.loadInputStream(this, "INIPluginDataUtilTest.class")).substring(0, 4));
		// The three UTF-8 bytes of one Hangul syllable become three chars.
		assertEquals("\u00ed\u0095\u009c", u.getInputString(new ByteArrayInputStream("한".getBytes("UTF-8"))));
		try {
			u.loadInputStream("/no/such/resource");
			fail();
		} catch (Exception expected) {
		}

		// Returns null when the list includes the local host's address, text naming the listed
		// address when none matches, and "" for an empty list.
		assertNull(u.checkServerIP(new String[] { "192.0.2.1", InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostAddress() }));
		assertTrue(u.checkServerIP(new String[] { "192.0.2.1" }).contains("192.0.2.1"));
		assertEquals("", u.checkServerIP(new String[0]));
	}
}
