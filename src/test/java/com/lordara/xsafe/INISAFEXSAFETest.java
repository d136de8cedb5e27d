/*
 * Robolectric tests of the static INISAFEXSAFE facade: its product banner, log level switches
 * observed through ShadowLog, licence checks that refuse arbitrary content, and the crypto change
 * mode reaching the core and the provider. The log level is process-wide static state, so each
 * test ends by putting INFO back.
 */
package com.lordara.xsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.core.INISAFECore;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class INISAFEXSAFETest {

	/**
	 * Runs after every test so a debug or warn level set by one test does not leak into the next.
	 */
	@After
	public void resetLevel() {
		INISAFEXSAFE.setLogger(IniSafeLog.INFO);
	}

	@Test
	public void productInfoNamesProductVersionAndDate() {
		INISAFEXSAFE.setLogger(IniSafeLog.INFO);
		// Clears captured logs so the last assertion sees only what getProductInfo writes.
		ShadowLog.clear();
		String banner = INISAFEXSAFE.getProductInfo();
		assertTrue(banner.contains(INISAFEXSAFE.ProductName));
		assertTrue(banner.contains(INISAFEXSAFE.ProductVersion));
		assertTrue(banner.contains(INISAFEXSAFE.updateDate));
		assertEquals(INISAFEXSAFE.ProductVersion, INISAFEXSAFE.xsafe.getVersion());
		assertEquals(INISAFEXSAFE.ProductName, INISAFEXSAFE.xsafe.getProductName());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(INISAFEXSAFE.ProductName)));
	}

	@Test
	public void debugLinesAppearOnlyAfterSetDebugLogger() {
		INISAFEXSAFE.setDebugLogger(false);
		ShadowLog.clear();
		IniSafeLog.debug("tag", "hidden");
		IniSafeLog.error("tag", "shown");
		// Only the error line is captured, so debug output is suppressed while the debug logger is
		// off.
		assertEquals(1, ShadowLog.getLogsForTag("tag").size());
		INISAFEXSAFE.setDebugLogger(true);
		IniSafeLog.debug("tag", "visible");
		// Index 1 because the earlier error line stays at index 0 for this tag.
		assertEquals("visible", ShadowLog.getLogsForTag("tag").get(1).msg);
		INISAFEXSAFE.setLogger(IniSafeLog.WARN);
		IniSafeLog.warn("warned");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("warned")));
		INISAFEXSAFE.setAndroidLogger(true);
		assertTrue(INISAFEXSAFE.isAndroid);
	}

	@Test
	public void licenceIsRefusedForStreamAndFile() throws Exception {
		File lic = File.createTempFile("xsafe", ".lic");
		Files.write(lic.toPath(), "licence".getBytes());
		assertFalse(INISAFEXSAFE.CheckLicense(new ByteArrayInputStream("licence".getBytes())));
		assertFalse(INISAFEXSAFE.CheckLicense(lic.getPath()));
		lic.delete();
	}

	@Test
	public void cryptoModeReachesCoreAndProvider() {
		INISAFEXSAFE.setCryptoChangeMode(true);
		INISAFEXSAFE.changeMode();
		assertTrue(INISAFECore.isChangeMode());
		assertTrue(LordaraProvider.isChangeMode());
	}
}
