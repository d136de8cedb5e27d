package example;

import com.lordara.xsafe.TestPki;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.CertUtil;
import com.lordara.xsafe.cert.InternalCertificateManager;
import com.lordara.xsafe.cert.KeyPadCipher;
import com.lordara.xsafe.cert.XSafeSign;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A calling app, run under Robolectric: it saves a certificate and its key file into app storage,
 * lists it, checks the key password and signs a text with it, printing each result.
 *
 * The certificate and key are made here (TestPki, BouncyCastle): a CA named like yessign's, a user
 * certificate "CN=Hong Gildong" with a public NPKI personal policy OID, and its NPKI key file
 * (signPri.key form) under the password below.
 *
 * Run: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/**
	 * This protects the key file made below, and the same text opens it for the password check and
	 * for the signature.
	 */
	private static final String PASSWORD = "example#Pw1";

	@Test
	public void run() throws Exception {
		// As on a device, where the runtime names itself Android.
		System.setProperty("java.runtime.name", "Android Runtime");
		Context context = RuntimeEnvironment.getApplication();

		TestPki.Ca ca = TestPki.ca("CN=yessignCA Class 2,OU=AccreditedCA,O=yessign,C=KR");
		java.security.KeyPair keys = TestPki.rsa();
		byte[] cert = TestPki.cert(ca, "CN=Hong Gildong,OU=personal,O=yessign,C=KR", keys.getPublic(),
				TestPki.YESSIGN_PERSONAL, true, null, null, 365).getEncoded();
		// The key file is encrypted under PASSWORD.
		byte[] keyFile = TestPki.keyFile(keys.getPrivate(), null, PASSWORD);

		// The certificate and key are stored in the app storage of the Robolectric application
		// context.
		boolean saved = InternalCertificateManager.getInstance(context).saveCertificate(cert, keyFile);
		System.out.println("saved: " + saved);

		ArrayList list = InternalCertificateManager.getInstance(context).getCertList();
		for (Object info : list)
			System.out.println("listed: " + info);
		// The save above must have stored the certificate, because an empty list makes get(0)
		// throw IndexOutOfBoundsException.
		CertInfo first = (CertInfo) list.get(0);

		// checkPassword reads the key file from the stored path, not from the bytes made above.
		System.out.println("password: " + CertUtil.checkPassword(first.privKeyPath, PASSWORD));

		// With MODE_NONE, PASSWORD goes in plain rather than as a keypad value.
		byte[] signed = XSafeSign.sign(first.certPath, first.privKeyPath, PASSWORD, "Hello, NPKI",
				KeyPadCipher.MODE_NONE);
		// The signature bytes are printed through the platform default charset.
		System.out.println("signature: " + new String(signed));
	}
}
