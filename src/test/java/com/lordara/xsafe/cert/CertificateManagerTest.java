/*
 * Tests, under Robolectric, how the certificate managers find, list, save, import and copy
 * certificate pairs in NPKI folders that TestPki builds. setUp clears InternalCertificateManager's
 * static singleton through reflection, resets its issuer filter and locale and calls
 * reloadCertificates, so each test starts with empty app storage and external storage unmounted.
 * Tests then write folders under the app's files directory, the shadowed external storage or a
 * temporary user.home, and read back lists of CertInfo whose indexes address the path and byte
 * getters. The desktop CertificateManager is built directly and scans user.home or a given base
 * path, and tearDown restores the two system properties tests change.
 */
package com.lordara.xsafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.TestPki;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Certificate storage on NPKI trees laid out by the tests:
 * root/NPKI/(CA)/USER/(user)/signCert.der, signPri.key, kmCert.der, kmPri.key and CA certificates in root/NPKI/(CA)/.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {

	/**
	 * Password that every user key in these tests is written under; the import tests also pass it
	 * as the key's current password.
	 */
	static final String PW = "pw1234!@";
	static final String YESSIGN_CA = "CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR";
	/**
	 * Two CA key pairs made once per class, so every test issues its users under the same two
	 * roots.
	 */
	static TestPki.Ca yessign, kica;

	Context ctx;
	File internal;
	/**
	 * setProperty returns the old value, which runtimeName keeps. Both values are put back in
	 * tearDown because system properties outlive a test in the same JVM.
	 */
	String runtimeName, userHome;

	@BeforeClass
	public static void cas() throws Exception {
		yessign = TestPki.ca(YESSIGN_CA);
		kica = TestPki.ca("CN=signGATE CA4,OU=AccreditedCA,O=KICA,C=KR");
	}

	@Before
	public void setUp() throws Exception {
		// ICM lists app storage only on Android, which the runtime name tells
		runtimeName = System.setProperty("java.runtime.name", "Android Runtime");
		userHome = System.getProperty("user.home");
		ctx = RuntimeEnvironment.getApplication();
		internal = ctx.getFilesDir();
		// External storage starts unmounted; the copy test mounts it itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The singleton field is set to null so that getInstance builds a new manager instead of
		// reusing one that an earlier test loaded from other files.
		Field instance = InternalCertificateManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// An empty filter lets every issuer through, as the filter test shows when it clears the
		// filter and still sees both users.
		InternalCertificateManager.setIssuerDnFilter("");
		InternalCertificateManager.setLocale("ko");
		// Marks the lists for reload so the first getInstance in a test scans the folders as the
		// test has laid them out.
		InternalCertificateManager.reloadCertificates();
	}

	@After
	public void tearDown() {
		System.setProperty("java.runtime.name", runtimeName);
		System.setProperty("user.home", userHome);
	}

	/**
	 * Creates a signing pair under root/NPKI/caDir/USER/ for CN=cn,OU=personal,O=caDir,C=KR; the
	 * user folder is named by that DN, as the path asserted in desktopRootsAndBasePathAreListed
	 * shows.
	 */
	static TestPki.User user(File root, String caDir, TestPki.Ca ca, String cn) throws Exception {
		return TestPki.user(root, caDir, ca, "CN=" + cn + ",OU=personal,O=" + caDir + ",C=KR", TestPki.YESSIGN_PERSONAL, null, PW);
	}

	/**
	 * Writes the CA certificate as caDir + "CA.der" directly in the CA folder, the place from
	 * which getCaCertList lists CA certificates.
	 */
	static void caFile(File root, String caDir, TestPki.Ca ca) throws Exception {
		TestPki.write(new File(root, "NPKI/" + caDir + "/" + caDir + "CA.der"), ca.cert.getEncoded());
	}

	/**
	 * The managers return raw lists, so each element is cast to CertInfo.
	 */
	static CertInfo info(ArrayList list, int i) {
		return (CertInfo) list.get(i);
	}

	@Test
	public void listsSigningKmAndCaCertificatesWithTheirData() throws Exception {
		TestPki.User u1 = user(internal, "yessign", yessign, "user1");
		X509Certificate km = TestPki.km(u1, yessign, TestPki.YESSIGN_PERSONAL, PW);
		TestPki.User u2 = user(internal, "KICA", kica, "user2");
		// Only the first CA gets a CA file, so exactly one CA certificate is expected below.
		caFile(internal, "yessign", yessign);

		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);
		ArrayList certs = m.getCertList();
		// Two users and one KM certificate give two entries, because KM certificates go to their
		// own list and not to the signing list.
		assertEquals(2, certs.size());
		// CA directories are scanned in a fixed order: KICA before yessign
		CertInfo c = info(certs, 1);
		assertEquals("user1", c.user);
		assertEquals("범용 개인", c.type);
		assertEquals("0", c.expire);
		// expireDate is notAfter formatted as yyyy-MM-dd in the default time zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(u1.cert.getNotAfter()), c.expireDate);
		assertEquals(u1.dir.getAbsolutePath(), c.path);
		assertEquals(u1.certFile.getAbsolutePath(), c.certPath);
		assertEquals(u1.keyFile.getAbsolutePath(), c.privKeyPath);
		assertEquals(CertInfo.INTERNAL_STORAGE, c.storageType);
		assertEquals("user2", info(certs, 0).user);

		assertEquals(1, m.getKMCertList().size());
		// The KM entry carries the same index as its signing entry, so one index reaches both
		// pairs.
		assertEquals(c.index, info(m.getKMCertList(), 0).index);
		assertTrue(info(m.getKMCertList(), 0).privKeyPath.endsWith("kmPri.key"));
		assertEquals(0, m.getGPKIEncCertList().size());
		assertEquals(1, m.getCaCertList().size());
		// getSeletedUserKey(i) returns {certificate path, private key path} for entry i.
		assertArrayEquals(new String[] { c.certPath, c.privKeyPath }, m.getSeletedUserKey(1));

		// Entry 1 has a KM pair, so its data holds four arrays: the signing certificate, the
		// signing key file bytes, the KM certificate and a fourth array that is not checked here.
		// Entry 0 has no KM pair and holds only two.
		byte[][] data = m.getCertificateData(1);
		assertEquals(4, data.length);
		assertArrayEquals(u1.cert.getEncoded(), data[0]);
		assertArrayEquals(Files.readAllBytes(u1.keyFile.toPath()), data[1]);
		assertArrayEquals(km.getEncoded(), data[2]);
		assertArrayEquals(u2.cert.getEncoded(), m.getCertificateData(0)[0]);
		assertEquals(2, m.getCertificateData(0).length);
		// A missing KM pair and the out-of-range index 2 both give null rather than an exception.
		assertNull(m.getUserKMCertificatePath(0));
		assertNull(m.getUserCertificatePath(2));
		assertNull(m.getCertificateData(2));
	}

	// Filter, locale and reload take effect on the next getInstance; loaded lists are kept until then
	@Test
	public void filterLocaleAndReloadApplyOnNextGetInstance() throws Exception {
		user(internal, "yessign", yessign, "user1");
		user(internal, "KICA", kica, "user2");
		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);
		assertEquals(2, m.getCertList().size());
		// Issuer label under locale ko, kept so it can be compared with the en label later.
		String korean = info(m.getCertList(), 1).issuer;

		InternalCertificateManager.setIssuerDnFilter(YESSIGN_CA);
		assertEquals(YESSIGN_CA, InternalCertificateManager.getIssuerDnFilter());
		// The filter keeps only certificates whose issuer DN equals YESSIGN_CA. The reference m,
		// fetched before the filter was set, then sees the filtered list as well.
		assertEquals(1, InternalCertificateManager.getInstance(ctx).getCertList().size());
		assertEquals("user1", info(m.getCertList(), 0).user);
		InternalCertificateManager.setIssuerDnFilter("");

		InternalCertificateManager.setLocale("en");
		// Entry 1 is still user1's, because the CA folders are scanned in a fixed order.
		assertEquals("YESSIGN", info(InternalCertificateManager.getInstance(ctx).getCertList(), 1).issuer);
		assertNotEquals("YESSIGN", korean);

		// a new certificate shows only after a reload
		user(internal, "yessign", yessign, "user3");
		assertEquals(2, InternalCertificateManager.getInstance(ctx).getCertList().size());
		InternalCertificateManager.reloadCertificates();
		assertEquals(3, InternalCertificateManager.getInstance(ctx).getCertList().size());
	}

	// loaders: GPKI encryption pairs go to the GPKI list; a missing NPKI directory or a non-Android VM lists nothing
	@Test
	public void gpkiPairsAndMissingOrForeignStorage() throws Exception {
		// No folders exist yet, so both lists are empty rather than null.
		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);
		assertEquals(0, m.getCertList().size());
		assertEquals(0, m.getCaCertList().size());

		// Both the signing and the encryption certificate carry the same policy OID. With that OID
		// the pair is counted in the GPKI list and not in the KM list.
		TestPki.User g = TestPki.user(internal, "KISA", kica, "CN=gpki user,OU=gov,O=Government of Korea,C=KR", "1.2.410.100001.2.2.1", null, PW);
		X509Certificate enc = TestPki.km(g, kica, "1.2.410.100001.2.2.1", PW);
		InternalCertificateManager.reloadCertificates();
		m = InternalCertificateManager.getInstance(ctx);
		assertEquals(1, m.getCertList().size());
		assertEquals(0, m.getKMCertList().size());
		assertEquals(1, m.getGPKIEncCertList().size());
		// The GPKI encryption certificate still appears as the third array of getCertificateData,
		// the slot that a KM certificate fills.
		assertArrayEquals(enc.getEncoded(), m.getCertificateData(0)[2]);

		// The files from above are still there, so the empty list comes from the runtime name
		// alone; tearDown restores the name.
		System.setProperty("java.runtime.name", "OpenJDK Runtime Environment");
		InternalCertificateManager.reloadCertificates();
		assertEquals(0, InternalCertificateManager.getInstance(ctx).getCertList().size());
	}

	@Test
	public void savedPairIsStoredInNpkiLayoutAndListed() throws Exception {
		// The pair is built in a temp folder outside app storage, so the manager starts with
		// nothing and only saveCertificate puts the pair in place.
		File tmp = Files.createTempDirectory("save").toFile();
		TestPki.User u = user(tmp, "yessign", yessign, "saved");
		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);
		assertEquals(0, m.getCertList().size());

		byte[] key = Files.readAllBytes(u.keyFile.toPath());
		assertTrue(m.saveCertificate(u.cert.getEncoded(), key));
		// Bytes that do not parse as a certificate make saveCertificate return false rather than
		// throw.
		assertFalse(m.saveCertificate(new byte[] { 1, 2, 3 }, key));
		// saveCertificate receives only bytes, so the CA folder and the user folder name, which is
		// the subject as getName gives it, are taken from the certificate itself.
		File dir = new File(internal, "NPKI/yessign/USER/" + u.cert.getSubjectX500Principal().getName());
		assertTrue(new File(dir, "signCert.der").isFile());
		assertArrayEquals(key, Files.readAllBytes(new File(dir, "signPri.key").toPath()));
		// getInstance lists the saved pair without a reloadCertificates call.
		assertEquals("saved", info(InternalCertificateManager.getInstance(ctx).getCertList(), 0).user);
	}

	@Test
	public void importsV11ExportAndRefusesWrongPassword() throws Exception {
		TestPki.User u = user(internal, "yessign", yessign, "export");
		// Exports under the transfer password "transfer", with the key re-protected from PW to
		// "newpw99!"; data[1] later opens under "newpw99!".
		String export = CertUtil.exportCertificate_v11(u.certFile.getPath(), u.keyFile.getPath(), "transfer", PW, "newpw99!");
		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);

		// with debug logging on, neither the transfer password nor the bundle is written to the log
		INISAFEXSAFE.setDebugLogger(true);
		ShadowLog.clear();
		byte[][] data;
		try {
			data = m.importCertificateData("transfer", export);
		} finally {
			// The logger level is restored in finally, so a failing import cannot leave debug
			// logging on for later tests.
			INISAFEXSAFE.setLogger(IniSafeLog.INFO);
		}
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("transfer") || l.msg.contains(export)));
		assertArrayEquals(u.cert.getEncoded(), data[0]);
		assertTrue(CertUtil.checkPassword(data[1], "newpw99!".toCharArray()));
		try {
			// A wrong transfer password throws INIXSAFEException rather than returning null.
			m.importCertificateData("wrong", export);
			fail();
		} catch (INIXSAFEException expected) {
		}
	}

	// Plain password (the NFilter-encrypted one: util.StorageKeypadTest)
	@Test
	public void importsPkcs12WithSigningAndKmPair() throws Exception {
		TestPki.User u = user(internal, "yessign", yessign, "p12");
		X509Certificate km = TestPki.km(u, yessign, TestPki.YESSIGN_PERSONAL, PW);
		// The PKCS#12 file holds both the signing pair and the KM pair. The imported key comes
		// back under "p12pw", as the check on data[1] shows.
		String p12 = CertUtil.exportCertificate_v12(new String[] { u.certFile.getPath(), new File(u.dir, "kmCert.der").getPath() },
				new String[] { u.keyFile.getPath(), new File(u.dir, "kmPri.key").getPath() }, PW, "p12pw");
		// The export is Base64 text that may contain line breaks, so the MIME decoder turns it
		// into the binary file that is written here.
		File file = TestPki.write(new File(internal, "cert.p12"), Base64.getMimeDecoder().decode(p12));

		byte[][] data = InternalCertificateManager.getInstance(ctx).importCertificateData_v12(file.getPath(), "p12pw", false);
		assertArrayEquals(u.cert.getEncoded(), data[0]);
		assertArrayEquals(km.getEncoded(), data[2]);
		assertTrue(CertUtil.checkPassword(data[1], "p12pw".toCharArray()));
	}

	@Test
	public void copiesExternalNpkiTreeIntoAppStorageAndDeletesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the data directory StatFs figures of 100000 blocks, so space queries on it return
		// values under Robolectric.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		File sdcard = Environment.getExternalStorageDirectory();
		TestPki.User u = user(sdcard, "yessign", yessign, "external");
		TestPki.km(u, yessign, TestPki.YESSIGN_PERSONAL, PW);
		caFile(sdcard, "yessign", yessign);
		InternalCertificateManager m = InternalCertificateManager.getInstance(ctx);
		// Nothing is listed before the copy, so the entry that appears later comes from the copied
		// files.
		assertEquals(0, m.getCertList().size());

		assertTrue(m.copyNPKIDir());
		// getInstance is called again after the copy and lists the copied files without a
		// reloadCertificates call.
		m = InternalCertificateManager.getInstance(ctx);
		assertEquals(1, m.getCertList().size());
		assertEquals(CertInfo.INTERNAL_STORAGE, info(m.getCertList(), 0).storageType);
		assertTrue(m.getUserPrivateKeyPath(0).startsWith(internal.getAbsolutePath()));
		// The KM key was copied too, and it sits at the path the manager reports for entry 0.
		assertTrue(new File(m.getUserKMPrivateKeyPath(0)).isFile());
		assertEquals(1, m.getCaCertList().size());

		// deleteNPKIDir removes the whole NPKI folder from external storage.
		assertTrue(m.deleteNPKIDir());
		assertFalse(new File(sdcard, "NPKI").exists());
	}

	@Test
	public void extendedPrivateKeyIsSavedAndFound() throws Exception {
		ExtendedPrivateKeyManager ext = new ExtendedPrivateKeyManager();
		String path = new File(internal, "ext/dir/extPri.key").getPath();
		// The folders ext/dir do not exist yet. saveExtPrivateKey creates them, because the check
		// after the save is true.
		assertFalse(ext.isExtPrivateKey(path));
		ext.saveExtPrivateKey(path, new byte[] { 1, 2 });
		assertTrue(ext.isExtPrivateKey(path));
		// a plain file name (no folder) is saved in the working directory
		File plain = new File("extPri" + System.nanoTime() + ".key");
		// A relative name lands in the working directory, outside any temp folder, so the file is
		// deleted in finally.
		try {
			ext.saveExtPrivateKey(plain.getPath(), new byte[] { 3 });
			assertTrue(plain.isFile());
		} finally {
			plain.delete();
		}
	}

	@Test
	public void desktopRootsAndBasePathAreListed() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// user.home is pointed at a fresh temp folder so that the desktop manager scans only this
		// test's files.
		System.setProperty("user.home", home.getPath());
		user(home, "yessign", yessign, "desktop");
		caFile(home, "yessign", yessign);
		// The no-argument constructor scans user.home, and entries found there are marked
		// EXTERNAL_STORAGE.
		CertificateManager m = new CertificateManager();
		assertEquals(1, m.getCertList().size());
		assertEquals("desktop", info(m.getCertList(), 0).user);
		assertEquals(CertInfo.EXTERNAL_STORAGE, info(m.getCertList(), 0).storageType);
		assertEquals(1, m.getCaCertList().size());

		File base = Files.createTempDirectory("base").toFile();
		user(base, "KICA", kica, "based");
		// The base-path constructor scans that folder's NPKI tree and reports absolute paths under
		// it.
		CertificateManager b = new CertificateManager(base.getPath());
		assertEquals(1, b.getCertList().size());
		assertEquals("based", info(b.getCertList(), 0).user);
		assertEquals(base.getAbsolutePath() + "/NPKI/KICA/USER/CN=based,OU=personal,O=KICA,C=KR/signCert.der", b.getUserCertificatePath(0));
		// loadUserCert on an existing manager replaces its list: the desktop entry is gone and
		// only the base entry remains.
		m.loadUserCert(base.getPath());
		assertEquals(1, m.getCertList().size());
		assertEquals("based", info(m.getCertList(), 0).user);
	}

	// Under the home folder's PPKI folder (the name read off a run), a plain file among the
	// certificate folders is passed over
	@Test
	public void strayFilesInCertificateFoldersArePassedOver() throws Exception {
		// The pair is made in another folder, and only its certificate is copied into the PPKI
		// tree, without a key.
		TestPki.User u = user(Files.createTempDirectory("src").toFile(), "yessign", yessign, "second");
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		TestPki.write(new File(home, "PPKI/profile1/USER/cert1/signCert.der"), u.cert.getEncoded());
		TestPki.write(new File(home, "PPKI/profile1/USER/stray.txt"), new byte[] { 1 });
		// The stray file sits beside the certificate folder, yet listing still succeeds and the
		// certificate's user is entry 0.
		assertEquals("second", info(new CertificateManager().getCertList(), 0).user);
	}

	// An unreadable CA or KM certificate file is passed over
	@Test
	public void unreadableCertificateFilesArePassedOver() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		TestPki.User u = user(home, "yessign", yessign, "desktop");
		// Three bytes that are not a certificate replace the KM certificate, so the KM list stays
		// empty while the signing entry still loads.
		TestPki.write(new File(u.dir, "kmCert.der"), new byte[] { 1, 2, 3 });
		caFile(home, "yessign", yessign);
		// An unparsable .der file beside the valid CA file leaves the CA count at one.
		TestPki.write(new File(home, "NPKI/yessign/broken.der"), new byte[] { 1, 2, 3 });
		CertificateManager m = new CertificateManager();
		assertEquals(1, m.getCertList().size());
		assertEquals(0, m.getKMCertList().size());
		assertEquals(1, m.getCaCertList().size());
	}
}
