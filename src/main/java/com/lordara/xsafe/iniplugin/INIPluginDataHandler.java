/*
 * Builds a URL-encoded request string for a server and decrypts the server's replies, keeping
 * per-session keys between the two steps. Every public makeIniPluginData and makeIniPluginDataExt
 * overload fills in defaults and ends in buildPluginDataCore. That method checks the server
 * certificate, creates or derives a symmetric key and wraps it with the server public key. It then
 * encrypts the body and, in the signing modes, signs it with the client private key. Keys are
 * stored in the sessions map under the caller's session id, where Decrypt, IDecrypt and
 * decryptVf21 look them up, so a build must come before those calls.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.cryptox.SecretKey;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.cert.CertUtil;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.util.Hex;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Instances keep state between calls: the session map, the last session id, the IV, the
 * checked-certificate flag and the fifth-mode challenge. Results of one call therefore feed later
 * calls on the same instance. Several static fields, symTransform among them, are shared by every
 * instance, so a change made through one instance is seen by all of them.
 */
public class INIPluginDataHandler {

    /**
     * Default asymmetric transform, set once in the static initializer. wrapSessionKey, wrapBytes
     * and encryptForServer use it whenever their key-exchange algorithm argument is null, which is
     * what the first and third modes pass.
     */
    private static String asymAlg;
    /**
     * Shared symmetric transform. It encrypts first- and third-mode bodies and the server-time
     * payload, its part before the separator names the generated key type, and every Decrypt call
     * reassigns it through mapAlgorithmAlias.
     */
    private static String symTransform;

    /**
     * Default symmetric algorithm for overloads that take none. It is built from the same
     * decodeString arguments as the single alias in mapAlgorithmAlias, so encryptBase64 turns this
     * default into the symTransform text before encrypting.
     */
    public String symAlg = decodeString(DATA[0], -DATA[97], 1768);
    /**
     * Default key-exchange algorithm. It is built from the same arguments as the first named
     * branch in wrapSessionKey, wrapBytes and encryptForServer, so by default those methods use
     * the fixed transform that ignores the hash argument.
     */
    public String keyExAlg = decodeString(-DATA[132], -DATA[202], 906);
    /**
     * Default key-exchange hash, made from the same arguments as sigHashAlg. It equals the first
     * text that signPayload compares its hash argument against.
     */
    public String keyExHash = decodeString(-DATA[99], -DATA[97], 986);
    /**
     * Default signature algorithm, made from the same arguments as keyExAlg. It differs from the
     * algorithm text that signPayload treats specially, so with this default the generic doSign
     * call is used, unless a client-key check replaces it.
     */
    public String signAlg = decodeString(-DATA[132], -DATA[202], 906);
    /**
     * Default signature hash, equal to keyExHash at construction. The makeIniPluginDataExt
     * overload that takes certificate bytes can overwrite this field and signAlg, and those values
     * then stay in place for all later default-algorithm calls on this instance.
     */
    public String sigHashAlg = decodeString(-DATA[99], -DATA[97], 986);

    /**
     * Key from the latest newSessionKey, newSessionKeyFromSecret or ReSession call.
     * Decrypt(byte[]) falls back to it only while sessionId is still null.
     */
    private SecretKey sessionKey = null;
    /**
     * Mode of the latest build. It is written before key creation so that newSessionKey,
     * newSessionKeyFromSecret and ReSession can store it in the Session. Decrypt(String, byte[])
     * later reads it back from the Session to choose how to get the key.
     */
    private String mode = null;

    /**
     * Version of the latest build, stored by newSessionKeyFromSecret in the Session. A stored
     * value of 100 or more makes Decrypt(String, byte[]) use the digest-derived key instead of the
     * stored one.
     */
    private int protocolVersion = 0;

    /**
     * Starts as the bytes of a fixed decoded text, the same text that Decrypt rebuilds as its IV.
     * newSessionKeyFromSecret replaces it with 16 derived bytes, and later encryptBase64 and
     * encryptPayload calls on this instance keep using whichever value it holds last.
     */
    private byte[] iv = decodeString(-DATA[30], -DATA[23], 1262).getBytes();

    /**
     * Maps each session id to its Session. Every constructor that returns normally creates it, so
     * it is non-null on any usable instance.
     */
    private HashMap sessions = null;
    /**
     * Id passed to the latest key creation. Decrypt(byte[]) and ReSession both work on the entry
     * stored under this id.
     */
    private String sessionId = null;
    /**
     * Timeout passed to the server time manager. Zero, the starting value, leaves the manager's
     * own setting unchanged.
     */
    private int serverTimeout = 0;

    /**
     * Holds the result of the latest certificate signature check. Once it is true,
     * buildPluginDataCore skips verification for every later call on this instance, whatever
     * server certificate those calls pass.
     */
    private boolean certChecked = false;
    /**
     * When true, the serverUrl argument of encryptForServer and encryptPayload is taken as Base64
     * time data itself and no server is queried.
     */
    private boolean fixTimeMode = false;

    /**
     * Random bytes sent, encrypted, to the server in the fifth mode: 32 of them at version 100 or
     * more, 8 otherwise. decryptVf21 requires the reply key to begin with exactly these bytes, so
     * only the most recent fifth-mode build can be answered.
     */
    private byte[] challenge = null;

    /**
     * Per-instance helpers: cipher does the asymmetric and symmetric operations, signer makes
     * signatures and checks certificate signatures, and random supplies nonces and challenges.
     */
    private INICipher cipher = new INICipher();
    private INISignature signer = new INISignature();
    private INISecureRandom random = new INISecureRandom();

    /**
     * Created once in the static initializer and shared by every instance.
     */
    public static INISAFEXSAFE xsafe_logger;

    // Encoded character table read by decodeString.
    private static final short[] DATA = {77, 116, 12, -67, -44, -67, -133, 3, -62, -51, -62, -75, -67, -61, -70, -66, -45,
            -79, -133, 9, -54, -147, -18, -63, -59, -116, 22, -85, -53, -67, -69, -132, 25, -84, -49, -134, -75, -71,
            -79, -61, -63, -78, 8, -62, -77, -88, -44, -46, -63, -79, -51, -95, -46, -66, -49, -77, -49, -86, -110, 8,
            -114, -64, -88, -64, -64, -40, -64, -93, -47, -90, -5, -53, -69, -106, -42, -78, -64, -65, -87, -42, -65,
            -63, -93, -2, -48, -119, -117, -37, -56, -61, -140, 20, -69, -143, 7, -66, -55, -73, -51, -81, -45, -79,
            -133, 19, -78, -50, -64, -74, -58, -65, -142, 11, -70, -44, -65, -59, -69, -54, -82, -59, -65, -101, -16,
            -69, -66, -105, 22, -133, -67, -61, -67, -62, -80, -14572, -1779, 1603, 14492, -14431, -408, 3695, -5188,
            1000, 14948, -10999, -8929, -36, 19722, -64, -63, -82, -80, -105, -75, -65, -37, -56, -61, -140, 20, -69,
            -143, 13, -76, -54, -70, -133, 22, -85, -53, -67, -69, -59, -53, -59, -153, 4, -67, -45, -83, -37, -56, -61,
            -140, 20, -69, -143, 13, -76, -54, -70, -133, 19, -78, -50, -64, -74, -58, -65, -142, 11, -70, -44, -72,
            -63, -49, -82, -112, -37, -56, -61, -140, 20, -69, -143, 22, -81, -51, -73, -67, -45, -153, -29, -66, -97,
            -29, -30, -51, -62, -75, -67, -61, -70, -66, -45, -79, -119, -75, -71, -79, -61, -63, 1, -78, -53, -76, -86,
            -63, -82, -1, -51, -117, -87, 14, -65, -118, -37, -56, -61, -140, 20, -69, -143, 7, -66, -49, -148, 19, -58,
            -70, -63, -79, -56, -141, 20, -75, -60, -72, -65, -37, -56, -61, -140, 20, -69, -143, 12, -61, -78, -61,
            -132, 1, -53, -64, -140, -29, -66, -97, 3, -62, -51, -62, -65, -16, -51, -126, -37, -56, -61, -140, 20, -69,
            -143, 4, -63, -66, -49, -57, -73, -60, -37, -56, -61, -140, 20, -69, -143, 5, -55, -75, -49, -57, -73, -60,
            -148, 19, -78, -50, -64, -74, -58, -65, -142, 11, -70, -44, -8, -76, -109, -44, -67, -133, 3, -62, -51, -62,
            -75, -67, -61, -70, -66, -45, -79, -133, 9, -54, -147, 5, -45, -72, -71, -55, -77, -65, -118, -77, -50,
            -132, -3, -67, -54, -63, -134, 2, -62, -67, -63, -75, -51, -62, -75, -68, -50, -63, -82, -82, -42, -66, -65,
            -83, -32, -78, -60, -53, -94, -66, -32, -47, -61, -64, -59, -59, -71, -62, -83, -56, -69, -66, -47, -112,
            -54, -84, -90, -97, -81, -21472, 7389, -1037, 14864, -15740, 4100, 544, -4883, -4141, -36, 19722, -58, -76,
            -115, -58, -74, -13, -85, -62, -53, -60, -75, -58, -65, -37, -56, -61, -140, 20, -69, -143, 5, -55, -75,
            -52, -75, -63, -133, 1, -53, -69, -56, -61, -73, -53, -76, -59, -141, 19, -63, -66, -73, -59, -71, -135, 2,
            -61, -66, -66, -44, -66, -78, -133, 15, -73, -134, 20, -76, -67, -133, 16, -62, -67, -77, -54, -71, -56,
            -141, 15, -73, -134, -11, -67, -70, -108, -27, -23, -75, -52, -75, -63, -133, 15, -61, -146, -30, -65, -46,
            -78, -79, -66, -84, -27, -23, -75, -52, -75, -63, -80, -105, -76, -65, -74, 16, -82, -103, -87, 13, -72,
            -110, -37, -56, -61, -140, 20, -69, -143, 12, -61, -78, -61, -132, 3, -62, -51, -62, -75, -67, -61, -70,
            -66, -45, -79, -37, -56, -61, -140, 20, -69, -143, 13, -76, -54, -70, -133, 19, -74, -66, -57, -77, -45,
            -63, -67, -77, -64, -64, -64, -64, -43, -61, -62, -62, -59, -110, -29, -62, -51, -62, -75, -67, -61, -70,
            -66, -45, -79, -88, -64, -64, -64, -64, 13, -76, -106, -3736, 14388, -23, -59, -69, -54, -82, -59, -65,
            -101, -29, -20, -61, -77, -133, -17372, 2880, 14326, -90, 4024, -1656, 296, 15676, -21472, 7389, -1037,
            14864, -15740, 4100, 544, -4883, -4141, -36, 19722, 3, -51, -81, -51, -117, -59, -69, -54, -82, -59, -65,
            -101, -29, -17, -57, -73, -60, -69, -143, 22, -130, -70, -62, -66, -62, -80, -14572, -1779, 1603, 14492,
            -14431, -408, 3695, -5188, 1000, 14948, -10999, -8929, -36, 19722, 1692, 1728, -8964, 19788, -29, -66,
            -14601, 485, -2241, -5468, 21472, -15002, 326, -37, -56, -61, -140, 20, -69, -143, 7, -66, -55, -73, -51,
            -81, -45, -79, -133, 13, -76, -46, -63, -79, -51, -146, 19, -78, -66, -49, -77, -49, -80, -105, -76, -64,
            -16, -51, -80, -110, -23, -67, -68, -55, -58, -148, -51, -47, -94, -13, -46, -51, -60, -81, -51, -146,
            -12220, 12092, -16259, 20, -37, -56, -61, -140, 20, -69, -143, 12, -61, -78, -61, -132, 1, -53, -64, -140,
            -29, -66, -97, 3, -62, -51, -62, -65, -147, 12, -67, -54, -63, -79, -65, -132, 6, -52, -67, -66, -141, 12,
            -67, -54, -63, -134, 2, -62, -67, -63, -75, -51, -62, -75, -68, -50, -147, 6, -61, -61, -71, -21, -148, 3,
            -66, -51, -64, -63, -59, -148, 7, -66, -49, -148, -10, -77, -69, -100, -14, -49, -51, -74, -53, -66, -141,
            22, -85, -53, -55, -80, -119, -64, -71, -46, -98, -59, -70, 7, -78, -53, -76, -93, -72, -63, -49, -82, -3,
            -64, -102, -87, 13, -76, -106, -87, -5, -53, -69, -106, 13, -72, -110, -37, -56, -61, -140, 20, -69, -143,
            5, -55, -75, -52, -75, -63, -118, -11, -63, -66, -52, -75, -63, -133, 3, -62, -51, -62, -75, -67, -61, -70,
            -66, -45, -79, -63, -82, -80, -60, -64, -46, -63, -82, -79, -66, -63, -82, -79, -65, -59, -69, -54, -82,
            -59, -65, -101, -29, -20, -61, -77, -133, 22, -132, -68, -61, -67, -62, -80, -14572, -1779, 1603, 14492,
            -14431, -408, 3695, -5188, 1000, 14948, -10999, -8929, -36, 19722, -37, -56, -61, -140, 20, -69, -143, 7,
            -66, -55, -73, -51, -81, -45, -79, -133, 18, -81, -51, -74, -53, -66, -141, 14, -57, -72, -75, -61, -51, -5,
            -53, -69, -106, -75, -71, -80, -1240, 2316, -1268, 16068, -17477, 2281, 164, 14776, -14, -97, -55, -90, -80,
            -105, -76, -65, -74, 13, -72, -110, -37, -56, -61, -140, 20, -69, -143, 12, -61, -78, -61, -132, 16, -62,
            -73, -51, -85, -45, -79, -133, 11, -70, -44, -6456, 4024, -508, 3264, -3368, -1268, 16068, -16259, 20, 5099,
            10884, -14, -97, -55, -90, -37, -56, -61, -140, 20, -69, -143, 5, -55, -75, -49, -57, -73, -60, -148, 4,
            -67, -45, -83, -129, 20, -69, -143, 2, -61, -133, 21, -66, -78, -65, -132, -24, -39, -51, -74, -49, -75,
            -71, -54, -70, -70, -54, -59, -69, -53, -64, -86, -59, -69, -21, -65, -84, -64, -98, 5, -70, -66, -64, -102,
            4024, -1656, 296, 15676, -21472, 7389, -1037, 14864, -16175, -5244, 10323, -4883, -4141, -36, 19722, -63,
            -143, 13, -76, -45, -81, -59, -136, 3, -66, -129, 3, -62, -51, -62, -75, -67, -61, -70, -66, -45, -79, -50,
            -147, 23, -78, -53, -76, -136, 19, -78, -51, -60, -81, -51, -146, 3, -62, -51, -62, -75, -67, -61, -70, -66,
            -45, -79, -46, -51, -60, -81, -51, -146, -51, -47, -94, -29, -23, -67, -68, -55, -58, -148, -12220, 12092,
            -16259, 20, -3, -64, -102, -87, 13, -76, -106, -87, -5, -53, -69, -106, -42, -78, -64, -65, -87, -42, -65,
            -63, -93, -2, -48, -119, -75, -71, -79, -61, -63, 1, -78, -53, -76, -93, -72, -63, -49, -82, -125, 9, -54,
            -147, -18, -63, -59, -116, 19, -62, -69, -64, -65, -61, -62, -79, -65, -63, -82, -82, -42, -66, -65, -83,
            -31, -69, -72, -48, -98, -33, -47, -61, -64, -59, -59, -71, -59, -69, -53, -79, -66, -59, -104, -16, -68,
            -55, -78, -62, -59, -96, -64, -1, -51, -117, -63, -82, -82, -42, -66, -65, -83, -32, -78, -60, -53, -94,
            -65, -33, -47, -61, -64, -59, -59, -71, -1240, 2316, -1268, 16068, -16259, 20, 5099, 10884, -14, -97, -55,
            -90, -37, -56, -61, -140, 20, -69, -143, 13, -76, -54, -70, -133, 1, -53, -69, -56, -61, -73, -53, -76, -59,
            -141, 19, -63, -66, -73, -59, -71, -135, 2, -61, -66, -66, -44, -66, -78, -133, 15, -73, -134, 20, -76, -67,
            -133, 16, -62, -67, -77, -54, -71, -56, -141, 15, -73, -134, -11, -67, -70, -108, -27, -23, -75, -52, -75,
            -63, -133, 15, -61, -146, -30, -65, -46, -78, -79, -66, -84, -27, -23, -75, -52, -75, -63, -39, -59, -62,
            -69, -64, -65, -61, -62, -79, -65, -132, -11, -67, -70, -108, -27, -23, -75, -52, -75, -59, -59, -71, -71,
            -46, -98, -59, -70, -75, -71, -80, 6, -78, -53, -76, -93, -72, -63, -49, -82, -3736, 14388, -23, -59, -69,
            -54, -82, -59, -65, -101, -16, -69, -66, -105, -17372, 2880, 14326, -90, -37, -56, -61, -140, 20, -69, -143,
            -30, -65, -46, -78, -79, -66, -84, 4, -63, -66, -52, -75, -63, -76, -72, -63, -49, -82, -30, -39, -51, -74,
            -49, -75, -71, -54, -70, -70, -54, -59, -69, -53, -119, -21, -148, 3, -66, -51, -64, -63, -59, -148, 13,
            -76, -54, -70, -133, 19, -78, -50, -64, -74, -58, -65, -142, 11, -70, -44, -21, -148, 3, -66, -51, -64, -63,
            -59, -148, 12, -61, -78, -61, -132, -29, -30, -51, -62, -75, -67, -61, -70, -66, -45, -79, -119, -78, 3,
            -62, -51, -62, -119, -34, -62, -77, -88, -44, -46, -63, -79, -51, -95, -46, -66, -49, -77, -49, -122, -90,
            -78, -64, -65, -85, -44, -65, -63, -84, -31, -69, -72, -48, -94, -37, -47, -61, -64, -59, -59, -71, -8, -76,
            -63, -110, -75, -71, -79, -61, -63, -78, 8, -62, -77, -88, -44, -46, -63, -79, -51, -95, -46, -66, -49, -77,
            -49, -139, -47, -90, -54, -64, -62, -80, -51, -110, -54, -84, -90, -3736, 14388, -23, -59, -69, -54, -82,
            -59, -65, -101, -29, -17, -57, -73, -60, -69, -143, -17372, 2880, 14326, -90, -58, -65, -78, -89, -53,
            -10822, -3869, 14440, -16308, 5249, 10928, 14, -65, -118, -37, -56, -61, -140, 20, -69, -143, 3, -52, -65,
            -56, -81, -51, -62, -148, 3, -62, -51, -62, -75, -67, -61, -70, -66, -45, -79, -133, 20, -69, -143, -16,
            -75, -56, -37, -56, -61, -140, 20, -69, -143, 7, -66, -49, -148, 19, -78, -51, -60, -81, -51, -146, 20, -75,
            -60, -72, -133, 6, -52, -67, -66, -141, 21, -67, -70, -114, -21, -69, -56, -61, -73, -53, -76, -59, -141,
            -5, -77, -50, -132, -80, -105, -75, -65, -75, 16, -82, -103, -64, -64, -64, -64, -40, -55, -74, -100, -29,
            -62, -51, -62, -75, -67, -61, -70, -66, -45, -79, -88, -64, -64, -64, -64, -78, -64, -65, -87, -42, -65,
            -63, -63, -59, -148, 3, -52, -61, -64, -77, -66, -47, -148, 3, -62, -51, -62, -75, -67, -61, -70, -66, -45,
            -79, -70, -57, -92, -37, -56, -77, -17409, 2880, -260, 14496, -47, -67, -58, -14592, -1779, 1603, 14492,
            -16308, 1469, 3695, -5188, 1000, 14948, -10999, -8929, -36, 19722, -80, -105, -76, -75, 16, -82, -103, -80,
            -105, -76, -64, -75, 16, -82, -103, -2, -48, -119, -37, -56, -61, -140, 20, -69, -143, 5, -55, -75, -49,
            -57, -73, -60, -148, -12, -33, -139, 12, -75, -60, -72, -124, -73, 4, -67, -45, -83, -75, -71, -80, 6, -78,
            -53, -76, -86, -63, -82, -80, -105, -77, -74, 16, -82, -103, -87, 13, -72, -110, -21, -148, 3, -66, -51,
            -64, -63, -59, -148, 12, -61, -78, -61, -132, -29, -30, -51, -62, -75, -67, -61, -70, -66, -45, -79, -119,
            -37, -56, -61, -140, 20, -69, -143, 5, -55, -75, -49, -57, -73, -60, -148, 4, -67, -45, -83, -3, -64, -102,
            -75, -71, -79, -61, -63, -62, -77, -88, -44, -46, -63, -79, -51, -95, -46, -66, -49, -77, -49, -86, -110, 8,
            -114, -64, -88, -64, -64, -40, -64, -76, -90, -46, -51, -60, -81, -51, -146, 20, -75, -60, -72, -54, -58,
            -65, -122, -90};
    /**
     * Combined with constants through | or + to form the index argument of many decodeString
     * calls; changing it moves every one of those table lookups.
     */
    private static int baseOffset = 145;


    static {
        // Runs once per class load. It fixes the two default transforms before any instance
        // exists, because field initializers and builds read them.
        asymAlg = decodeString(-DATA[118], -DATA[202], -DATA[202] << 1);
        symTransform = decodeString(-DATA[61], -DATA[97], 1566);
        xsafe_logger = new INISAFEXSAFE();
        // Only the first three characters of each version string are parsed: "4.1.2" becomes 4.1f
        // and "10.2" becomes "10.", which is 10.0f. A version string shorter than three characters
        // makes substring throw, and class loading fails.
        float cryptoVersion = Float.parseFloat(INISAFECore.getCryptoVersion().substring(0, 3));
        float pkiVersion = Float.parseFloat(INISAFECore.getPKIVersion().substring(0, 3));
        float coreVersion = Float.parseFloat(INISAFECore.getVersion().substring(0, 3));

        // A crypto version below 4.0, a PKI version below 1.1 or a core version below 2.1 starts
        // the error block. The block only logs, so the class still loads and runs with the older
        // libraries.
        if (cryptoVersion < 4.0f || pkiVersion < 1.1f || coreVersion < 2.1f) {
            IniSafeLog.error("");
            IniSafeLog.error(decodeString(-DATA[41], -DATA[99], -DATA[99] | 0x620));
            IniSafeLog.error(decodeString(-DATA[34], -DATA[23], 652));
            IniSafeLog.error(decodeString(-DATA[458], -DATA[23], 111));
            IniSafeLog.error(decodeString(-DATA[9], -DATA[23], 920));
            IniSafeLog.error(decodeString(-DATA[316], -DATA[61], 1797));
            IniSafeLog.error(decodeString(-DATA[23], -10758, 1623) + cryptoVersion);
            // These two locals only compute the arguments of the decodeString call that labels the
            // PKI version line.
            int code = -DATA[15];
            int seed = code | 0xffffd5b8;
            IniSafeLog.error(new StringBuilder().append(decodeString(code, seed, seed & 0xf9f)).append(pkiVersion)
                    .toString());
            IniSafeLog.error(decodeString(-DATA[77], -10758, 613) + coreVersion);
            IniSafeLog.error("");
        }

        // Logged on every class load, whether or not the version check reported a problem.
        IniSafeLog.info(INISAFEXSAFE.getProductInfo());
    }

    /**
     * Creates an instance without any license check; the session map is ready at once.
     */
    public INIPluginDataHandler() {
        this.sessions = new HashMap();
    }

    /**
     * Checks the license read from the stream first. On failure it logs and throws a plain
     * Exception, so no instance with a null session map is ever returned.
     */
    public INIPluginDataHandler(InputStream input) throws Exception {
        boolean rtn = INISAFEXSAFE.CheckLicense(input);
        if (rtn) {
            IniSafeLog.debug(decodeString(-DATA[30], -18574, 1106));
            this.sessions = new HashMap();
        } else {
            IniSafeLog.error(decodeString(-DATA[30], -18574, 632));
            throw new Exception(decodeString(-DATA[30], -18574, 632));
        }

    }

    /**
     * Same as the stream constructor, but CheckLicense receives the license as a string.
     */
    public INIPluginDataHandler(String input) throws Exception {
        boolean rtn = INISAFEXSAFE.CheckLicense(input);

        if (rtn) {
            IniSafeLog.debug(decodeString(-DATA[30], -18574, 1106));
            this.sessions = new HashMap();
        } else {
            IniSafeLog.error(decodeString(-DATA[30], -18574, 632));
            throw new Exception(decodeString(-DATA[30], -18574, 632));
        }
    }

    /**
     * Uses the first mode, the one buildPluginDataCore tests first, with default algorithms and no
     * client credentials. The server certificate is read through loadCert, so a path or
     * certificate text both work.
     */
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, String bodyText)
            throws INIXSAFEProtocolException {
        // The mode text here differs from the one used by the client-credential overloads further
        // down only in the value argument, and that difference is what makes these calls take the
        // first-mode branch.
        return makeIniPluginData(sid, decodeString(-DATA[33], 38, 203), caCertPath, serverCertPath, bodyText, symAlg,
                keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Same as the path form, except that the server certificate is already loaded, so loadCert is
     * not called for it.
     */
    public String makeIniPluginData(String sid, String caCertPath, X509Certificate serverCert, String bodyText)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, decodeString(-DATA[33], 38, 203), caCertPath, serverCert, bodyText, symAlg,
                keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * The caller picks the mode and the instance defaults fill the algorithms. This chain leaves
     * the client certificate and key path null, so only the first and second modes have everything
     * they need.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String bodyText) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, bodyText, symAlg, keyExAlg, keyExHash,
                signAlg, sigHashAlg);
    }

    /**
     * Adds a protocol version, which reaches buildPluginDataCore through the certificate-object
     * overload that takes the version as its last argument.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String bodyText, int version) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, bodyText, version, symAlg, keyExAlg,
                keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Certificate-object form of the mode overload, with all algorithms taken from the instance
     * defaults.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String bodyText) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, bodyText, symAlg, keyExAlg, keyExHash, signAlg,
                sigHashAlg);
    }

    /**
     * Version form of the overload above. Note that the version moves to the end of the argument
     * list in the overload it calls.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String bodyText, int version) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, bodyText, symAlg, keyExAlg, keyExHash, signAlg,
                sigHashAlg, version);
    }

    /**
     * Loads the server certificate from a path or certificate text, then continues with explicit
     * algorithms and no client credentials.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String bodyText, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, loadCert(serverCertPath), bodyText, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Versioned path form; loadCert runs before any verification, so a bad path fails with 5001
     * first.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String bodyText, int version, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, loadCert(serverCertPath), bodyText, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version);
    }

    /**
     * Fills the client-side arguments with placeholders: no client certificate, no key path, an
     * empty password, an empty server URL and no preset key. With an empty URL and fixTimeMode
     * off, any encrypted time comes from the local clock.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String bodyText, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, null, null, "", bodyText, "", null, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Same placeholders as above, with the version passed on to the 16-argument overload.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String bodyText, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, int version) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, null, null, "", bodyText, "", null, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version);
    }

    /**
     * Also carries a session token, which only the fifth mode appends.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String bodyText, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, int version, String sessionToken) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, null, null, "", bodyText, "", null, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version, sessionToken);
    }

    /**
     * Third mode with default algorithms. The client certificate and private key are read from
     * paths and the password is given as a String.
     */
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, String clientCertPath,
            String keyPath, String password, String bodyText, String serverUrl) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCertPath,
                clientCertPath, keyPath, password, bodyText, serverUrl, symAlg, keyExAlg, keyExHash, signAlg,
                sigHashAlg);
    }

    /**
     * Third mode with an already loaded client certificate; the server certificate is loaded here.
     * Because the client certificate arrives as an object, the key-algorithm check that can swap
     * the signature algorithm in the path overloads is skipped.
     */
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, X509Certificate clientCert,
            String keyPath, String password, String bodyText, String serverUrl) throws INIXSAFEProtocolException {
        X509Certificate serverCert = loadCert(serverCertPath);
        return makeIniPluginData(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCert, clientCert,
                keyPath, password, bodyText, serverUrl, null, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Takes the certificate and key paths from the CertificateManager entry at certIndex: element
     * 0 is used as the certificate path and element 1 as the key path.
     */
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, int certIndex,
            String password, String bodyText, String serverUrl) throws INIXSAFEProtocolException {
        CertificateManager certMgr = new CertificateManager();
        String[] path = certMgr.getSeletedUserKey(certIndex);
        String certPath = path[0];
        String keyPath = path[1];
        // Continues with the third mode and default algorithms, like the all-paths overload above.
        return makeIniPluginData(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCertPath, certPath,
                keyPath, password, bodyText, serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Caller-chosen mode with client paths; the default algorithms are supplied here.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath, password, bodyText,
                serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Versioned form of the overload above.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl, int version)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath, password, bodyText,
                serverUrl, version, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Server certificate as an object, client credentials as paths, default algorithms.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCertPath, keyPath, password, bodyText,
                serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Client paths come from the CertificateManager entry at certIndex, with element 0 as the
     * certificate and element 1 as the key.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath, int certIndex,
            String password, String bodyText, String serverUrl) throws INIXSAFEProtocolException {
        CertificateManager certMgr = new CertificateManager();
        String[] path = certMgr.getSeletedUserKey(certIndex);
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, path[0], path[1], password, bodyText,
                serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    /**
     * Loads the server certificate, then the overload that takes it as an object loads the client
     * certificate and may change the signature settings.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, loadCert(serverCertPath), clientCertPath, keyPath, password,
                bodyText, serverUrl, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Private counterpart of the path overload that carries the password as a char array. The Ext
     * methods use it, so the array they wipe afterwards is the same one that is used to unlock the
     * key.
     */
    private String buildWithCertPath(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, char[] password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return buildWithServerCert(sid, mode, caCertPath, loadCert(serverCertPath), clientCertPath, keyPath, password,
                bodyText, serverUrl, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Versioned path form; loads the server certificate and continues with the versioned
     * client-certificate step.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl, int version,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, loadCert(serverCertPath), clientCertPath, keyPath, password,
                bodyText, serverUrl, version, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg,
                signatureHash);
    }

    /**
     * Loads the client certificate only for the third, fourth and fifth modes, compared after
     * trimming; for the other modes it stays null. If the certificate's public key algorithm
     * contains a given text, the signature algorithm is replaced with the one signPayload treats
     * specially. The hash is then chosen from the certificate's own signature algorithm name.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        X509Certificate clientCert = null;
        if (decodeString(-DATA[33], -DATA[1083], 203).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[1083], -DATA[93]).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[65], 273).equals(mode.trim())) {
            clientCert = loadCert(clientCertPath);
            String subKeyAlg = clientCert.getPublicKey().getAlgorithm();
            // The override discards the signatureAlg and signatureHash the caller passed. When the
            // certificate's signature name matches, the hash set here equals the text that selects
            // signPayload's second special scheme.
            if (subKeyAlg.indexOf(decodeString(-DATA[132], -DATA[77], -DATA[77] | 0x580)) >= 0) {
                signatureAlg = decodeString(-DATA[17], -DATA[223], 198);
                if (clientCert.getSigAlgName().equalsIgnoreCase(decodeString(-DATA[202], -DATA[97], 232))) {
                    signatureHash = decodeString(-DATA[17], -DATA[97], baseOffset | 0x702);
                } else {
                    signatureHash = decodeString(-DATA[17], -DATA[8], 1417);
                }
            }
        }
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, null, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Char-array counterpart of the overload above, used by the Ext methods. It does the same
     * client-certificate loading and signature override.
     */
    private String buildWithServerCert(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, char[] password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        X509Certificate clientCert = null;
        if (decodeString(-DATA[33], -DATA[1083], 203).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[1083], -DATA[93]).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[65], 273).equals(mode.trim())) {
            clientCert = loadCert(clientCertPath);
            String subKeyAlg = clientCert.getPublicKey().getAlgorithm();
            if (subKeyAlg.indexOf(decodeString(-DATA[132], -DATA[77], -DATA[77] | 0x580)) >= 0) {
                signatureAlg = decodeString(-DATA[17], -DATA[223], 198);
                if (clientCert.getSigAlgName().equalsIgnoreCase(decodeString(-DATA[202], -DATA[97], 232))) {
                    signatureHash = decodeString(-DATA[17], -DATA[97], baseOffset | 0x702);
                } else {
                    signatureHash = decodeString(-DATA[17], -DATA[8], 1417);
                }
            }
        }
        // Continues through buildWithCertPair, which keeps the char-array password and fixes the
        // version at 0.
        return buildWithCertPair(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, null, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Versioned copy of the client-certificate loading step; here the version is passed on instead
     * of 0.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl, int version,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        X509Certificate clientCert = null;
        if (decodeString(-DATA[33], -DATA[1083], 203).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[1083], -DATA[93]).equals(mode.trim())
                || decodeString(-DATA[178], -DATA[65], 273).equals(mode.trim())) {
            clientCert = loadCert(clientCertPath);
            String subKeyAlg = clientCert.getPublicKey().getAlgorithm();
            if (subKeyAlg.indexOf(decodeString(-DATA[132], -DATA[77], -DATA[77] | 0x580)) >= 0) {
                signatureAlg = decodeString(-DATA[17], -DATA[223], 198);
                if (clientCert.getSigAlgName().equalsIgnoreCase(decodeString(-DATA[202], -DATA[97], 232))) {
                    signatureHash = decodeString(-DATA[17], -DATA[97], baseOffset | 0x702);
                } else {
                    signatureHash = decodeString(-DATA[17], -DATA[8], 1417);
                }
            }
        }
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, version, null, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Passes version 0. As a result, the second, fourth and fifth modes use a random session key
     * and append no version field.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, 0);
    }

    /**
     * Private char-array form of the overload above, also with the version fixed at 0.
     */
    private String buildWithCertPair(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, char[] password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash) throws INIXSAFEProtocolException {
        return buildWithVersion(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText, serverUrl,
                key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, 0);
    }

    /**
     * Reorders the arguments, putting the version before the key, for the overload that ends with
     * the version.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            int version, javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg,
            String keyExchangeHash, String signatureAlg, String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version);
    }

    /**
     * Adds a null session token, so in the fifth mode the token label is followed by nothing.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText,
                serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version,
                null);
    }

    /**
     * Calls buildWithToken with version 0 and a null token.
     */
    private String buildWithVersion(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, char[] password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version) throws INIXSAFEProtocolException {
        return buildWithToken(sid, mode, caCertPath, serverCert, clientCert, keyPath, password, bodyText, serverUrl,
                key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, 0, null);
    }

    /**
     * Turns the String password into a char array, using an empty array for null. Every public
     * chain ends in the char-array builders this way.
     */
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version, String sessionToken)
            throws INIXSAFEProtocolException {
        if (password != null) {
            return buildWithToken(sid, mode, caCertPath, serverCert, clientCert, keyPath, password.toCharArray(),
                    bodyText, serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg,
                    signatureHash, version, sessionToken);
        }
        return buildWithToken(sid, mode, caCertPath, serverCert, clientCert, keyPath, new char[0], bodyText,
                serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version,
                sessionToken);
    }

    /**
     * Passes null key bytes, so loadPrivateKey reads the key from keyPath.
     */
    private String buildWithToken(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, char[] password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version, String sessionToken)
            throws INIXSAFEProtocolException {
        return buildPluginDataCore(sid, mode, caCertPath, serverCert, clientCert, keyPath, null, password, bodyText,
                serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version,
                sessionToken);
    }

    /**
     * Appends decoded labels and encoded values to a StringBuffer. Five mode texts are tested in
     * turn. The first wraps a session key and encrypts the body. The second adds an algorithm
     * list, a nonce before the body, the encrypted time and an optional version. The third signs
     * the body and attaches the client certificate. The fourth combines the second and third. The
     * fifth adds an encrypted challenge and a session token to the fourth. An unknown mode still
     * verifies the certificate and creates a key, then returns an empty string.
     */
    private String buildPluginDataCore(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, byte[] keyBytes, char[] password, String bodyText,
            String serverUrl, javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg,
            String keyExchangeHash, String signatureAlg, String signatureHash, int version, String sessionToken)
            throws INIXSAFEProtocolException {

        StringBuffer buffer = new StringBuffer();
        // Stored first because newSessionKey and newSessionKeyFromSecret record the mode and
        // version in the Session they create.
        this.mode = mode;
        this.protocolVersion = version;
        // Stays null when the caller passes a key or the random-key path is taken. Only the
        // derived-key path sets it, before it is wrapped for the server.
        byte[] preMasterSecret = null;
        try {

            // Verification runs only until one check succeeds on this instance. A non-empty
            // caCertPath checks the server certificate against that CA; otherwise the issuer is
            // looked up in the bundled chain. Validity dates are not checked here;
            // verifyServerCert adds that check.
            if (!certChecked) {
                boolean verified = false;

                try {
                    if (caCertPath != null && !caCertPath.equals(""))
                        verified = verifyCertPair(loadCert(caCertPath), serverCert);
                    else
                        verified = verifyServerChain(serverCert);
                } catch (INIXSAFEProtocolException e) {
                    // Every protocol exception from the checks is absorbed here and leaves
                    // verified false; only code 5022, an issuer with no matching CA subject, gets
                    // its own log line. Callers therefore see 5003 even when loading the CA or
                    // encoding the certificate failed.
                    if (e.getErrorCode() == 5022)
                        IniSafeLog.error(decodeString(-DATA[87], -DATA[834], 1121));
                }

                if (!verified) {
                    IniSafeLog.error(decodeString(-DATA[8], -DATA[834], -DATA[834] | 0x68b));
                    throw new INIXSAFEProtocolException(decodeString(-DATA[96], -DATA[275], 203), 5003);
                }
            }

            // Chooses a key when the caller passed none. Since && binds tighter than ||, a random
            // key is made whenever the mode is not the second, fourth or fifth, or the version is
            // below 100. For example, the fourth mode at version 99 gets a random key, while at
            // version 100 it gets one derived from a 64-byte secret.
            if (key == null) {
                if (!mode.equals(decodeString(-DATA[178], -DATA[1083], -DATA[58]))
                        && !mode.equals(decodeString(-DATA[178], -DATA[1083], -DATA[93]))
                        && !mode.equals(decodeString(-DATA[178], -DATA[65], 273)) || version < 100) {
                    key = newSessionKey(sid);
                } else {
                    Session session;
                    // A session already marked by decryptVf21 reuses that decrypted key as the
                    // pre-master secret. Otherwise 64 new random bytes are made, the length
                    // deriveDigest needs on the decrypt side.
                    if ((session = (Session) sessions.get(sid)) != null && session.isVF21()) {
                        preMasterSecret = session.getVF21Key();
                        key = newSessionKeyFromSecret(sid, preMasterSecret);
                    } else {
                        preMasterSecret = randomKey();
                        key = newSessionKeyFromSecret(sid, preMasterSecret);
                    }
                }
            }
            // First mode: the session key is wrapped with the default asymmetric transform. The
            // body is encrypted with symTransform, whatever symmetricAlg was passed.
            if (mode.equals(decodeString(-DATA[33], 38, 203))) {
                buffer.append(decodeString(-DATA[97], -DATA[508], 1880));
                buffer.append(wrapSessionKey(serverCert.getPublicKey(), key, null, null));
                buffer.append(decodeString(-DATA[275], -DATA[275] & 0x5f, 1188));
                buffer.append(encryptBase64(key, bodyText.getBytes(), symTransform));
                buffer.append(decodeString(-DATA[99], 28, 1277));
            } else if (mode.equals(decodeString(-DATA[178], -DATA[1083], -DATA[58]))) {

                // At version 100 or more the server receives the pre-master secret and derives the
                // key from it itself; below 100 the session key bytes are wrapped directly.
                if (version >= 100) {
                    buffer.append(decodeString(-DATA[162], -DATA[508], DATA[141] + 1));
                    buffer.append(wrapBytes(serverCert.getPublicKey(), preMasterSecret, keyExchangeAlg,
                            keyExchangeHash));
                } else {
                    buffer.append(decodeString(-DATA[202], -DATA[508], 528));
                    buffer.append(wrapSessionKey(serverCert.getPublicKey(), key, keyExchangeAlg, keyExchangeHash));
                }

                buffer.append(decodeString(-DATA[202], 28, 859));
                // The five algorithm names are joined with decoded labels, then Base64- and
                // URL-encoded. This tells the server which algorithms the later fields use.
                buffer.append(encodeUrlBase64(decodeString(-DATA[99], -DATA[125], 431) + symmetricAlg
                        + decodeString(-DATA[99], -DATA[34], 298) + keyExchangeAlg
                        + decodeString(-DATA[132], -DATA[34], baseOffset | 0x24c) + keyExchangeHash
                        + decodeString(-DATA[99], -DATA[34], 341) + signatureAlg
                        + decodeString(-DATA[132], -DATA[34], 1586) + signatureHash));

                // Sixteen random bytes go in front of the body before encryption. For example, a
                // 3-byte body gives a 19-byte plaintext with the nonce at offsets 0 to 15 and the
                // body at 16 to 18. getBytes uses the platform default charset.
                byte[] nonce = randomBytes(16);

                byte[] plainBytes = new byte[bodyText.getBytes().length + 16];
                System.arraycopy(nonce, 0, plainBytes, 0, nonce.length);
                System.arraycopy(bodyText.getBytes(), 0, plainBytes, nonce.length, bodyText.getBytes().length);

                buffer.append(decodeString(-DATA[99], 28, 1839));
                // encryptBase64 maps the default symmetric name to symTransform and uses the
                // current iv field, which the derived-key path has just replaced.
                buffer.append(encryptBase64(key, plainBytes, symmetricAlg));

                buffer.append(decodeString(DATA[0], 28, 244));
                // The server URL itself is not sent. encryptPayload fetches the server time from
                // it, or uses the local clock or fixed data, and encrypts that value.
                buffer.append(encryptPayload(key, serverUrl));

                // Version 0 leaves out the version field.
                if (version != 0) {
                    buffer.append(decodeString(-DATA[17], 28, 647));
                    buffer.append(version);
                }
            } else if (mode.equals(decodeString(-DATA[33], -DATA[1083], 203))) {

                buffer.append(decodeString(DATA[0], -DATA[508], 1824));
                // loadPrivateKey is called three times in this branch and reads and unwraps the
                // key each time; a wrong password fails with 5012 at the first call.
                buffer.append(encryptForServer(loadPrivateKey(keyPath, keyBytes, password), serverUrl, null, null));

                buffer.append(decodeString(-DATA[99], 28, 871));
                buffer.append(wrapSessionKey(serverCert.getPublicKey(), key, null, null));

                buffer.append(decodeString(-DATA[99], 28, 1936));
                buffer.append(makeCertString(clientCert));

                buffer.append(decodeString(-DATA[99], 28, 610));
                buffer.append(signPayload(loadPrivateKey(keyPath, keyBytes, password), bodyText, null, null));

                buffer.append(decodeString(-DATA[390], 28, -DATA[15]));
                buffer.append(encryptBase64(key, bodyText.getBytes(), symTransform));
                buffer.append(decodeString(-DATA[99], 28, 1277));

                // The value from loadVidRandom is appended only when it is present. Failures there
                // are logged and leave the field empty instead of failing the build.
                byte[] vidrandom;
                if ((vidrandom = loadVidRandom(loadPrivateKey(keyPath, keyBytes, password))) != null) {
                    buffer.append(encryptBase64(key, vidrandom, symTransform));
                }
            } else if (mode.equals(decodeString(-DATA[178], -DATA[1083], -DATA[93]))) {

                // Version 100 or more sends only the wrapped pre-master secret. Below 100, the
                // encrypted time and the wrapped session key are sent, both using the given
                // key-exchange settings.
                if (version >= 100) {
                    buffer.append(decodeString(-DATA[132], -DATA[508], baseOffset | 0x248));
                    buffer.append(decodeString(-DATA[99], 28, 871));
                    buffer.append(wrapBytes(serverCert.getPublicKey(), preMasterSecret, keyExchangeAlg,
                            keyExchangeHash));
                } else {
                    buffer.append(decodeString(-DATA[162], -DATA[508], 1831));
                    buffer.append(encryptForServer(loadPrivateKey(keyPath, keyBytes, password), serverUrl,
                            keyExchangeAlg, keyExchangeHash));
                    buffer.append(decodeString(-DATA[99], 28, 871));
                    buffer.append(wrapSessionKey(serverCert.getPublicKey(), key, keyExchangeAlg, keyExchangeHash));
                }

                // An empty or null body is replaced by a label plus the URL-encoded server time.
                // This always queries serverUrl, even in fixTimeMode, because fetchServerTime is
                // called directly.
                if (bodyText == null || bodyText.equals("")) {
                    bodyText = decodeString(-DATA[11], -DATA[27], 1092)
                            + URLEncoder.encode(new String(Base64Util.decode(fetchServerTime(serverUrl).getBytes())));
                }

                buffer.append(decodeString(-DATA[99], 28, 1936));
                buffer.append(makeCertString(clientCert));
                buffer.append(decodeString(-DATA[99], 28, 610));
                // Unlike the third mode, the signature uses the algorithm and hash passed in,
                // which the client-key check may have replaced.
                buffer.append(signPayload(loadPrivateKey(keyPath, keyBytes, password), bodyText, signatureAlg,
                        signatureHash));

                buffer.append(decodeString(-DATA[132], 28, 982));
                buffer.append(encodeUrlBase64(decodeString(-DATA[99], -DATA[125], 431) + symmetricAlg
                        + decodeString(-DATA[99], -DATA[34], 298) + keyExchangeAlg
                        + decodeString(-DATA[132], -DATA[34], baseOffset | 0x24c) + keyExchangeHash
                        + decodeString(-DATA[99], -DATA[34], 341) + signatureAlg
                        + decodeString(-DATA[132], -DATA[34], 1586) + signatureHash));

                byte[] nonce = randomBytes(16);

                byte[] plainBytes = new byte[bodyText.getBytes().length + 16];
                System.arraycopy(nonce, 0, plainBytes, 0, nonce.length);
                System.arraycopy(bodyText.getBytes(), 0, plainBytes, nonce.length, bodyText.getBytes().length);

                buffer.append(decodeString(-DATA[99], 28, 1839));
                buffer.append(encryptBase64(key, plainBytes, symmetricAlg));

                buffer.append(decodeString(-DATA[99], 28, 1277));
                byte[] vidrandom;
                if ((vidrandom = loadVidRandom(loadPrivateKey(keyPath, keyBytes, password))) != null) {
                    buffer.append(encryptBase64(key, vidrandom, symmetricAlg));
                }

                // The label before the encrypted time differs from the one used in the second
                // mode, so the server can tell the two layouts apart.
                buffer.append(decodeString(-DATA[99], 28, 1655));
                buffer.append(encryptPayload(key, serverUrl));

                if (version != 0) {
                    buffer.append(decodeString(-DATA[17], 28, 647));
                    buffer.append(version);
                }
            } else if (mode.equals(decodeString(-DATA[178], -DATA[65], 273))) {
                // Fifth mode: a fresh challenge is stored in the field and encrypted with the
                // server public key under a fixed transform, then bound into the signed text so
                // decryptVf21 can check the reply.
                byte[] encryptedChallenge;

                if (version >= 100) {
                    buffer.append(decodeString(-DATA[132], -DATA[508], -DATA[518]));
                    buffer.append(decodeString(-DATA[99], 28, 871));
                    buffer.append(wrapBytes(serverCert.getPublicKey(), preMasterSecret, keyExchangeAlg,
                            keyExchangeHash));
                    // At version 100 or more the challenge is 32 bytes and is not logged.
                    challenge = randomBytes(32);
                    try {
                        encryptedChallenge = cipher.Asymmetric_encrypt(serverCert.getPublicKey(),
                                decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493), challenge);
                    } catch (Exception exception) {
                        IniSafeLog.error(decodeString(-DATA[1083], -DATA[275], 1047), exception);
                        throw new INIXSAFEProtocolException(decodeString(-DATA[1083], -DATA[275], 1047), 5017);
                    }
                } else {
                    buffer.append(decodeString(-DATA[162], -DATA[508], 1736));
                    buffer.append(encryptForServer(loadPrivateKey(keyPath, keyBytes, password), serverUrl,
                            keyExchangeAlg, keyExchangeHash));
                    buffer.append(decodeString(-DATA[99], 28, 871));
                    buffer.append(wrapSessionKey(serverCert.getPublicKey(), key, keyExchangeAlg, keyExchangeHash));
                    // On the older path the challenge is 8 bytes and is logged in hex at debug
                    // level.
                    challenge = randomBytes(8);
                    IniSafeLog.debug(decodeString(-DATA[202], -16110, 1300) + Hex.dumpHex(challenge));
                    try {
                        encryptedChallenge = cipher.Asymmetric_encrypt(serverCert.getPublicKey(),
                                decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493), challenge);
                    } catch (Exception exception) {
                        IniSafeLog.error(decodeString(-DATA[1083], -DATA[275], 1047), exception);
                        throw new INIXSAFEProtocolException(decodeString(-DATA[1083], -DATA[275], 1047), 5017);
                    }
                }

                if (bodyText == null || bodyText.equals("")) {
                    bodyText = decodeString(-DATA[11], -DATA[27], 1092)
                            + URLEncoder.encode(new String(Base64Util.decode(fetchServerTime(serverUrl).getBytes())));
                }

                // The signed and encrypted text is the body, a label, and the URL-encoded Base64
                // of the encrypted challenge, so the signature covers the challenge too.
                String signedText = bodyText + decodeString(-DATA[30], 28, 1477)
                        + URLEncoder.encode(new String(Base64Util.encode(encryptedChallenge)));

                buffer.append(decodeString(-DATA[99], 28, 1936));
                buffer.append(makeCertString(clientCert));
                buffer.append(decodeString(-DATA[99], 28, 610));
                buffer.append(signPayload(loadPrivateKey(keyPath, keyBytes, password), signedText, signatureAlg,
                        signatureHash));

                buffer.append(decodeString(-DATA[132], 28, 982));
                buffer.append(encodeUrlBase64(decodeString(-DATA[99], -DATA[125], 431) + symmetricAlg
                        + decodeString(-DATA[99], -DATA[34], 298) + keyExchangeAlg
                        + decodeString(-DATA[132], -DATA[34], baseOffset | 0x24c) + keyExchangeHash
                        + decodeString(-DATA[99], -DATA[34], 341) + signatureAlg
                        + decodeString(-DATA[132], -DATA[34], 1586) + signatureHash));

                // The same 16-byte nonce prefix as in the second mode, applied here to the text
                // that includes the challenge.
                byte[] nonce = randomBytes(16);

                byte[] plainBytes = new byte[signedText.getBytes().length + 16];
                System.arraycopy(nonce, 0, plainBytes, 0, nonce.length);
                System.arraycopy(signedText.getBytes(), 0, plainBytes, nonce.length, signedText.getBytes().length);

                buffer.append(decodeString(-DATA[99], 28, 1839));
                buffer.append(encryptBase64(key, plainBytes, symmetricAlg));

                buffer.append(decodeString(-DATA[99], 28, 1277));
                byte[] vidrandom;
                if ((vidrandom = loadVidRandom(loadPrivateKey(keyPath, keyBytes, password))) != null) {
                    buffer.append(encryptBase64(key, vidrandom, symmetricAlg));
                }

                buffer.append(decodeString(-DATA[99], 28, 1655));
                buffer.append(encryptPayload(key, serverUrl));

                // The token label is always appended; its URL-encoded value follows only when
                // sessionToken is non-null.
                buffer.append(decodeString(-DATA[17], 28, 1101));
                if (sessionToken != null) {
                    buffer.append(URLEncoder.encode(sessionToken));
                }

                if (version != 0) {
                    buffer.append(decodeString(-DATA[17], 28, 647));
                    buffer.append(version);
                }
            }
        } catch (INIXSAFEProtocolException e) {
            // Protocol exceptions keep their own codes. I/O failures, such as a malformed server
            // URL or a Base64 error, become 5000. Runtime exceptions such as a null mode or body
            // are not caught here.
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[107], -DATA[23], 434), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[107], -DATA[23], 434), 5000);
        }
        return buffer.toString();
    }

    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg) throws INIXSAFEProtocolException {
        return makeIniPluginData("", mode, null, serverCert, clientCert, keyPath, password, bodyText, serverUrl, key,
                symmetricAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key)
            throws INIXSAFEProtocolException {
        return makeIniPluginData("", mode, null, serverCert, clientCert, keyPath, password, bodyText, serverUrl, key,
                symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    public String makeIniPluginData(String mode, String keyPath, char[] password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key)
            throws INIXSAFEProtocolException {
        return buildWithCertPair("", mode, null, serverCert, clientCert, keyPath, password, bodyText, serverUrl, key,
                symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
    }

    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash) throws INIXSAFEProtocolException {
        return makeIniPluginData("", mode, null, serverCert, clientCert, keyPath, password, bodyText, serverUrl, key,
                symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
    }

    /**
     * Gives nonces and challenges from the instance generator; any failure of the generator
     * becomes 5016.
     */
    private byte[] randomBytes(int length) throws INIXSAFEProtocolException {
        try {
            return random.doSecureRandom(length);
        } catch (Exception exception) {
            throw new INIXSAFEProtocolException(decodeString(-DATA[96], -DATA[275], baseOffset | 0x328), 5016);
        }
    }

    /**
     * Always returns 64 bytes, the amount deriveDigest reads; a generator failure becomes 5005.
     */
    private static byte[] randomKey() throws INIXSAFEProtocolException {
        try {
            return (new INISecureRandom()).doSecureRandom(64);
        } catch (Exception exception) {
            throw new INIXSAFEProtocolException(decodeString(-DATA[96], -DATA[275], -DATA[275] | 0x280), 5005);
        }
    }

    /**
     * Generates a fresh key for the algorithm part of symTransform and stores a new Session for
     * the id. This replaces any earlier entry, including its pre-master secret and VF21 state. The
     * key is also kept in sessionKey and the id in sessionId.
     */
    private javax.crypto.SecretKey newSessionKey(String id) throws INIXSAFEProtocolException {
        sessionId = id;

        try {
            sessionKey = cipher.Symmetric_makeSessionKey(truncateAtSeparator(symTransform));
            Session session = new Session(id, mode, sessionKey);
            if (sessions.containsKey(id)) sessions.remove(id);
            sessions.put(id, session);
        } catch (Exception e) {
            IniSafeLog.error(decodeString(-DATA[24], -DATA[23], 1492), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[316], -DATA[275], -DATA[178]), 5004);
        }

        return sessionKey;
    }

    /**
     * Hashes the secret with a fixed digest algorithm and splits the digest: bytes 0 to 15 become
     * the key material and bytes 16 to 31 the IV. The digest must be at least 32 bytes long, or
     * the copy throws and 5004 is reported.
     */
    private javax.crypto.SecretKey newSessionKeyFromSecret(String id, byte[] secret)
            throws INIXSAFEProtocolException {
        sessionId = id;

        try {
            IniSafeLog.debug(decodeString(-DATA[61], -DATA[316], 737));

            INIMessageDigest messageDigest = new INIMessageDigest();
            byte[] digest = messageDigest.doDigest(secret, decodeString(-DATA[17], -DATA[97], baseOffset | 0x702));

            byte[] macKey = new byte[16];
            byte[] iv = new byte[16];

            System.arraycopy(digest, 0, macKey, 0, macKey.length);
            System.arraycopy(digest, 16, iv, 0, iv.length);

            // The derived IV replaces the instance IV here, so encryptBase64 and encryptPayload in
            // the same build use it.
            sessionKey = cipher.Symmetric_makeSessionKey(macKey, truncateAtSeparator(symTransform));
            this.iv = iv;

            // An existing entry is updated in place, which keeps state such as the VF21 flag;
            // otherwise a new Session stores the secret and version.
            if (sessions.containsKey(id)) {
                Session session = (Session) sessions.get(id);
                session.setVf(mode);
                session.setPreMasterSecret(secret);
                session.setIVer(protocolVersion);
                sessions.put(id, session);
            } else {
                Session session = new Session(id, mode, secret, protocolVersion);
                sessions.put(id, session);
            }
        } catch (Exception e) {
            IniSafeLog.error(decodeString(-DATA[24], -DATA[23], 1492), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[316], -DATA[275], -DATA[178]), 5004);
        }

        return sessionKey;
    }

    /**
     * Used on the decrypt side. It hashes the bitwise complement of the first 64 secret bytes, so
     * the reply key differs from the request key, which newSessionKeyFromSecret hashes from the
     * raw secret. A secret shorter than 64 bytes throws before the try, and callers report 5019.
     */
    private static byte[] deriveDigest(byte[] secret) throws INIXSAFEProtocolException {
        IniSafeLog.debug(decodeString(-DATA[61], -DATA[97], 1168));

        byte[] complement = new byte[64];
        int i;

        for (i = 0; i < 64; i++) {
            // For example, byte 0x0F becomes 0xF0 and 0x00 becomes 0xFF.
            complement[i] = (byte) (secret[i] ^ 0xFF);
        }

        try {
            INIMessageDigest messageDigest = new INIMessageDigest();
            return messageDigest.doDigest(complement,
                    decodeString(-DATA[17], -DATA[97], baseOffset | 0x702));
        } catch (Exception e) {
            IniSafeLog.error(decodeString(-DATA[24], -DATA[23], 1492), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[316], -DATA[275], -DATA[178]), 5004);
        }
    }

    /**
     * Holds one alias pair. A name equal, ignoring case, to the default symAlg text becomes the
     * symTransform text; any other name is returned unchanged, and null throws.
     */
    private static String mapAlgorithmAlias(String originalString) {
        String[] orgs = {decodeString(DATA[0], -DATA[97], 1768)};
        String[] usings = {decodeString(-DATA[61], -DATA[97], 1566)};

        for (int i = 0, n = orgs.length; i < n; i++) {
            if (originalString.equalsIgnoreCase(orgs[i]))
                return usings[i];
        }

        return originalString;
    }

    /**
     * Returns the Base64-decoded value stored with the private key, or null when there is none.
     * Exceptions are logged and not rethrown.
     */
    private static byte[] loadVidRandom(PrivateKey key) {
        byte[] bytes = null;

        try {
            bytes = INIHandlerKeyPair.getVIDRandom(key);
            if (bytes == null) return null;
            else bytes = Base64Util.decode(bytes);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[28], -DATA[23], 814), exception);
        }

        return bytes;
    }

    /**
     * Searches the bundled CA list for a subject that matches the server certificate's issuer.
     * Both are normalized by the same regex replacement and compared ignoring case. The first
     * match alone decides: its public key checks the signature over the TBS bytes, and the result
     * is stored in certChecked. No match throws 5022.
     */
    private boolean verifyServerChain(X509Certificate serverCert) throws INIXSAFEProtocolException {
        X509Certificate[] certs = loadCertChain();

        String issuerDN = serverCert.getIssuerDN().toString().replaceAll(decodeString(-DATA[178], -DATA[1553], 1472),
                decodeString(-DATA[33], -DATA[1553], 198));

        IniSafeLog.debug(decodeString(-DATA[11], -DATA[51], 1614) + issuerDN);

        for (int i = 0; i < certs.length; i++) {
            String subjectDN = certs[i].getSubjectDN().toString().replaceAll(
                    decodeString(-DATA[178], -DATA[1553], 1472), decodeString(-DATA[33], -DATA[1553], 198));

            if (subjectDN.equalsIgnoreCase(issuerDN)) {
                try {
                    return certChecked = signer.doVerify(
                            certs[i].getPublicKey(),
                            serverCert.getTBSCertificate(),
                            serverCert.getSignature(),
                            serverCert.getSigAlgName());
                } catch (CertificateEncodingException e) {
                    IniSafeLog.error(decodeString(-DATA[458], -DATA[275], 874), e);
                    throw new INIXSAFEProtocolException(decodeString(-DATA[458], -DATA[275], 874), 5000);
                }
            }
        }

        IniSafeLog.info(decodeString(-DATA[37], -14478, 687));
        throw new INIXSAFEProtocolException(decodeString(-DATA[87], -DATA[834], 1121), 5022);
    }

    /**
     * Checks one given CA. Its subject must equal the server issuer after the same normalization,
     * compared with case, or 5022 is thrown. The CA key then verifies the server signature, and
     * the result is stored in certChecked.
     */
    private boolean verifyCertPair(X509Certificate caCert, X509Certificate serverCert)
            throws INIXSAFEProtocolException {
        String subject = caCert.getSubjectDN().toString().replaceAll(
                decodeString(-DATA[178], -DATA[1553], 1472), decodeString(-DATA[33], -DATA[1553], 198));

        IniSafeLog.debug(decodeString(-DATA[107], -DATA[125], -DATA[138]) + subject);

        String issuer = serverCert.getIssuerDN().toString().replaceAll(decodeString(-DATA[178], -DATA[1553], 1472),
                decodeString(-DATA[33], -DATA[1553], 198));

        IniSafeLog.debug(decodeString(-DATA[11], -DATA[51], 1614) + issuer);

        if (!subject.equals(issuer)) {
            IniSafeLog.error(decodeString(-DATA[37], -14478, 687));
            throw new INIXSAFEProtocolException(decodeString(-DATA[87], -DATA[834], 1121), 5022);
        }

        try {
            return certChecked = signer.doVerify(
                    caCert.getPublicKey(),
                    serverCert.getTBSCertificate(),
                    serverCert.getSignature(),
                    serverCert.getSigAlgName());
        } catch (CertificateEncodingException e) {
            IniSafeLog.error(decodeString(-DATA[458], -DATA[275], 874), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[458], -DATA[275], 874), 5000);
        }
    }

    /**
     * Expired certificates give 5020 and not-yet-valid ones 5021, judged by the current clock.
     */
    private static void checkCertValidity(X509Certificate cert) throws INIXSAFEProtocolException {
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            IniSafeLog.error(decodeString(-DATA[108], -DATA[107], 344), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[108], -DATA[107], 344), 5020);
        } catch (CertificateNotYetValidException e) {
            IniSafeLog.error(decodeString(-DATA[458], -DATA[107], DATA[241] - 1), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[458], -DATA[107], DATA[241] - 1), 5021);
        }
    }

    /**
     * Checks the signature first, then the dates, then the result. A certificate that fails both
     * checks therefore reports the date error, and a success leaves certChecked true for later
     * builds.
     */
    public void verifyServerCert(X509Certificate serverCert) throws INIXSAFEProtocolException {
        boolean verified = verifyServerChain(serverCert);
        checkCertValidity(serverCert);

        if (!verified) {
            IniSafeLog.error(decodeString(-DATA[8], -DATA[834], -DATA[834] | 0x68b));
            throw new INIXSAFEProtocolException(decodeString(-DATA[96], -DATA[275], 203), 5003);
        }
    }

    /**
     * Same sequence, against a CA certificate the caller supplies.
     */
    public void verifyServerCert(X509Certificate caCert, X509Certificate serverCert) throws INIXSAFEProtocolException {
        boolean verified = verifyCertPair(caCert, serverCert);
        checkCertValidity(serverCert);

        if (!verified) {
            IniSafeLog.error(decodeString(-DATA[8], -DATA[834], -DATA[834] | 0x68b));
            throw new INIXSAFEProtocolException(decodeString(-DATA[96], -DATA[275], 203), 5003);
        }
    }

    /**
     * Reads a classpath listing with one certificate name per line and loads each named
     * certificate. An empty listing gives an empty array, so verifyServerChain ends with 5022. A
     * missing listing resource hands the reader a null stream, and the exception that results is
     * not converted.
     */
    private X509Certificate[] loadCertChain() throws INIXSAFEProtocolException {
        BufferedReader aliasReader = new BufferedReader(new InputStreamReader(getClass().getClassLoader()
                .getResourceAsStream(decodeString(-DATA[15], -DATA[1272], 370))));
        String aliasString;
        ArrayList list = new ArrayList();
        try {
            while ((aliasString = aliasReader.readLine()) != null)
                list.add(aliasString);
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[107], -DATA[23], 434), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[107], -DATA[23], 434), 5000);
        }

        X509Certificate[] certs = new X509Certificate[list.size()];

        for (int i = 0, n = certs.length; i < n; i++) {
            // Each listed name is prefixed with a fixed resource path before loading; a missing or
            // unparsable certificate is logged and gives 5002.
            String alias = decodeString(-DATA[99], -DATA[1272], 1733) + (String) list.get(i);

            try {
                certs[i] = x509CertificateInfo.loadCertificate(getClass().getClassLoader().getResourceAsStream(alias));
            } catch (Exception exception) {
                IniSafeLog.error(decodeString(-DATA[275], -DATA[275], 274), exception);
                throw new INIXSAFEProtocolException(decodeString(-DATA[509], -DATA[275], baseOffset | 0x264), 5002);
            }
        }

        return certs;
    }

    /**
     * Encrypts the encoded key with the server public key. The algorithm argument picks the
     * transform: null uses asymAlg, the default keyExAlg text uses a fixed transform that ignores
     * the hash, and two other texts use transforms that take the hash. Any other text throws 5006
     * inside the try, and the catch turns it into 5007.
     */
    private String wrapSessionKey(PublicKey publicKey, javax.crypto.SecretKey secretKey, String symmetricAlg,
            String keyExchangeHashAlg) throws INIXSAFEProtocolException {
        try {
            byte[] bytes = null;
            if (symmetricAlg == null) {
                bytes = cipher.Asymmetric_encrypt(publicKey, asymAlg, secretKey.getEncoded());
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 906))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493),
                        secretKey.getEncoded());
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 912))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[61], -DATA[202], 388),
                        keyExchangeHashAlg, secretKey.getEncoded());
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 916))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[61], -DATA[202], 1280),
                        keyExchangeHashAlg, secretKey.getEncoded());
            } else {
                IniSafeLog.error(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a) + symmetricAlg
                        + decodeString(-DATA[3], -DATA[178], 1226));
                throw new INIXSAFEProtocolException(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a)
                        + symmetricAlg + decodeString(-DATA[3], -DATA[178], 1226), 5006);
            }
            // URL encoding after Base64 escapes the '+', '/' and '=' characters that Base64 can
            // produce.
            byte[] wrapped = Base64Util.encode(bytes);
            return URLEncoder.encode(new String(wrapped));
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[108], -DATA[275], 315), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[108], -DATA[275], 315), 5007);
        }
    }

    /**
     * A string that starts with the header text makeCertString writes is parsed as certificate
     * text; anything else is treated as a file path. Null input and parse failures become 5001.
     */
    public X509Certificate loadCert(String certOrPath) throws INIXSAFEProtocolException {
        try {
            X509Certificate cert = null;
            if (certOrPath.startsWith(decodeString(-DATA[108], 35, 584))) {
                cert = x509CertificateInfo.loadCertificate(certOrPath);
            } else {
                cert = x509CertificateInfo.loadCertificateFromFile(certOrPath);
            }
            return cert;
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[9], -DATA[23], 1517) + certOrPath
                    + decodeString(-DATA[33], -DATA[178], 388), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[275], 540), 5001);
        }
    }

    /**
     * Same transform choice as wrapSessionKey, but for raw bytes such as the pre-master secret; an
     * unknown algorithm here also ends as 5007.
     */
    private String wrapBytes(PublicKey publicKey, byte[] data, String symmetricAlg, String keyExchangeHashAlg)
            throws INIXSAFEProtocolException {
        try {
            byte[] bytes = null;
            if (symmetricAlg == null) {
                bytes = cipher.Asymmetric_encrypt(publicKey, asymAlg, data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 906))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493),
                        data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 912))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[61], -DATA[202], 388),
                        keyExchangeHashAlg, data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 916))) {
                bytes = cipher.Asymmetric_encrypt(publicKey, decodeString(-DATA[61], -DATA[202], 1280),
                        keyExchangeHashAlg, data);
            } else {
                IniSafeLog.error(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a) + symmetricAlg
                        + decodeString(-DATA[3], -DATA[178], 1226));
                throw new INIXSAFEProtocolException(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a)
                        + symmetricAlg + decodeString(-DATA[3], -DATA[178], 1226), 5006);
            }
            byte[] wrapped = Base64Util.encode(bytes);
            return URLEncoder.encode(new String(wrapped));
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[108], -DATA[275], 315), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[108], -DATA[275], 315), 5007);
        }
    }

    /**
     * Encrypts with the current iv field after alias mapping, so callers that pass the default
     * symAlg get symTransform. Failures become 5008.
     */
    private String encryptBase64(javax.crypto.SecretKey secretKey, byte[] plain, String symmetricAlg)
            throws INIXSAFEProtocolException {
        try {
            symmetricAlg = mapAlgorithmAlias(symmetricAlg);

            byte[] encrypted = cipher.Symmetric_encrypt(secretKey, iv, symmetricAlg, plain);

            byte[] encoded = Base64Util.encode(encrypted);
            return URLEncoder.encode(new String(encoded));
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[77], -DATA[275], -DATA[275] | 0x741), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[77], -DATA[275], -DATA[275] | 0x741), 5008);
        }
    }

    /**
     * Surrounds the Base64 of the DER encoding with a header, a separator and a footer, then
     * URL-encodes the whole string. A null certificate or an encoding failure becomes 5013.
     */
    public String makeCertString(X509Certificate cert) throws INIXSAFEProtocolException {
        String header = decodeString(-DATA[108], 35, 584);
        String footer = decodeString(-DATA[275], 35, 1744);
        try {
            byte[] certEncoded = cert.getEncoded();
            byte[] certEncodedBase64 = Base64Util.encode(certEncoded);

            return URLEncoder.encode(header + decodeString(-DATA[33], DATA[241] - 1, -DATA[118])
                    + new String(certEncodedBase64) + footer);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[9], -DATA[275], 1658), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[9], -DATA[275], 1658), 5013);
        }
    }

    /**
     * A null algorithm signs with one fixed scheme. The algorithm text set by the client-key check
     * picks one of three fixed schemes by the hash argument, which must then be non-null. Any
     * other algorithm goes to the generic doSign with the hash as its last argument. Failures
     * become 5014.
     */
    private String signPayload(PrivateKey privateKey, String payload, String signatureAlg, String mgf)
            throws INIXSAFEProtocolException {
        try {
            byte[] signature;
            if (signatureAlg == null) {
                signature = signer.doSign(privateKey, payload.getBytes(), decodeString(-DATA[107], -DATA[97], 1870));
            } else if (signatureAlg.equalsIgnoreCase(decodeString(-DATA[17], -DATA[223], 198))) {
                if (mgf.equalsIgnoreCase(decodeString(-DATA[99], -DATA[97], 986)))
                    signature = signer.doSign(privateKey, payload.getBytes(),
                            decodeString(-DATA[202], -DATA[97], 1422));
                else if (mgf.equalsIgnoreCase(decodeString(-DATA[17], -DATA[97], baseOffset | 0x702)))
                    signature = signer.doSign(privateKey, payload.getBytes(),
                            decodeString(-DATA[14], -DATA[97], 1212));
                else
                    signature = signer.doSign(privateKey, payload.getBytes(),
                            decodeString(-DATA[14], -DATA[8], 845));
            } else {
                signature = signer.doSign(privateKey, signatureAlg, payload.getBytes(), mgf);
            }

            byte[] signEncoded = Base64Util.encode(signature);
            return URLEncoder.encode(new String(signEncoded));
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[23], -DATA[275], 563), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[23], -DATA[275], 563), 5014);
        }
    }

    /**
     * Chooses the data to encrypt with the private key. In fixTimeMode it is the Base64-decoded
     * serverURL; with a non-blank URL, the server time fetched from it; otherwise the local time.
     * The transform choice matches wrapSessionKey, but protocol exceptions are rethrown first, so
     * an unknown algorithm keeps code 5006 here.
     */
    private String encryptForServer(PrivateKey privateKey, String serverURL, String symmetricAlg,
            String keyExchangeHashAlg) throws INIXSAFEProtocolException {
        try {
            byte[] data;
            if (fixTimeMode) {
                data = Base64Util.decode(serverURL.getBytes());
            } else if (serverURL != null && !"".equals(serverURL.trim())) {
                data = Base64Util.decode(fetchServerTime(serverURL).getBytes());
            } else {
                data = Base64Util.decode(currentTimeToken().getBytes());
            }
            byte[] bytes;
            if (symmetricAlg == null) {
                bytes = cipher.Asymmetric_encrypt(privateKey, asymAlg, data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 906))) {
                bytes = cipher.Asymmetric_encrypt(privateKey, decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493),
                        data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 912))) {
                bytes = cipher.Asymmetric_encrypt(privateKey, decodeString(-DATA[61], -DATA[202], 388),
                        keyExchangeHashAlg, data);
            } else if (symmetricAlg.equalsIgnoreCase(decodeString(-DATA[132], -DATA[202], 916))) {
                bytes = cipher.Asymmetric_encrypt(privateKey, decodeString(-DATA[61], -DATA[202], 1280),
                        keyExchangeHashAlg, data);
            } else {
                IniSafeLog.error(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a) + symmetricAlg
                        + decodeString(-DATA[3], -DATA[178], 1226));
                throw new INIXSAFEProtocolException(decodeString(-DATA[107], -DATA[96], baseOffset | 0x62a)
                        + symmetricAlg + decodeString(-DATA[3], -DATA[178], 1226), 5006);
            }
            byte[] encoded = Base64Util.encode(bytes);
            return URLEncoder.encode(new String(encoded));
        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            // I/O failures, including a malformed URL from fetchServerTime, become 5000; anything
            // else becomes 5015.
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[24], -DATA[275], baseOffset + 5), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[24], -DATA[275], baseOffset + 5), 5015);
        }
    }

    /**
     * Chooses the data the same way as encryptForServer, then encrypts it with symTransform and
     * the current iv, whatever symmetric algorithm the request lists. Failures become 5011.
     */
    private String encryptPayload(javax.crypto.SecretKey secretKey, String payload) throws INIXSAFEProtocolException {
        try {
            byte[] data;
            if (fixTimeMode) {
                data = Base64Util.decode(payload.getBytes());
            } else if (payload != null && !"".equals(payload.trim())) {
                data = Base64Util.decode(fetchServerTime(payload).getBytes());
            } else {
                data = Base64Util.decode(currentTimeToken().getBytes());
            }
            byte[] encrypted = cipher.Symmetric_encrypt(secretKey, iv, symTransform, data);
            byte[] encryptedEncoded = Base64Util.encode(encrypted);
            return URLEncoder.encode(new String(encryptedEncoded));
        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[88], -DATA[275], 1842), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[88], -DATA[275], 1842), 5011);
        }
    }

    /**
     * Whole seconds since the epoch as decimal text, Base64-encoded; for example, 12345678 ms
     * gives "12345" before encoding.
     */
    private static String currentTimeToken() throws INIXSAFEProtocolException {
        try {
            String timeString = Long.toString(System.currentTimeMillis() / 1000L);
            return new String(Base64Util.encode(timeString.getBytes()));
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[8], -DATA[275], baseOffset | 0x6a), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[8], -DATA[275], baseOffset | 0x6a), 5009);
        }
    }

    /**
     * Zero means fetchServerTime leaves the time manager's own timeout in place.
     */
    public void setServerTimeout(int timeout) {
        serverTimeout = timeout;
    }

    /**
     * A new AndroidServerTimeManager is created on every call. A null time gives 5010 with the URL
     * in the message. MalformedURLException passes up, and callers treat it as an IOException,
     * which becomes 5000.
     */
    private String fetchServerTime(String serverURL) throws INIXSAFEProtocolException, MalformedURLException {
        InterfaceServerTimeManager stm = new AndroidServerTimeManager(serverURL);

        if (serverTimeout != 0) {
            IniSafeLog.debug(decodeString(-DATA[30], -DATA[97], 1970) + serverTimeout
                    + decodeString(-DATA[178], 99, 1644));
            stm.setTimeout(serverTimeout);
        }

        String serverTime;
        if ((serverTime = stm.getServerTime()) == null) {
            IniSafeLog.error(decodeString(-DATA[458], -DATA[275], baseOffset | 0x60a) + serverURL);
            throw new INIXSAFEProtocolException(decodeString(-DATA[458], -DATA[275], baseOffset | 0x60a) + serverURL,
                    5010);
        }

        return serverTime;
    }

    /**
     * A non-empty keyPath takes priority and the file is read; otherwise keyBytes is used. The
     * result is then unwrapped with the password, and any failure, including a wrong password,
     * gives 5012.
     */
    private static PrivateKey loadPrivateKey(String keyPath, byte[] keyBytes, char[] password)
            throws INIXSAFEProtocolException {
        try {
            byte[] wrappedKeyEncoded;
            if (keyPath != null && keyPath.length() > 0) {
                wrappedKeyEncoded = CertUtil.filePathToByteArray(keyPath);
            } else {
                wrappedKeyEncoded = keyBytes;
            }

            return INIHandlerKeyPair.loadPrivateKey(wrappedKeyEncoded, password);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[13], -DATA[275], baseOffset | 0x360), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[275], baseOffset | 0x360), 5012);
        }
    }

    /**
     * Base64 of the platform-charset bytes, URL-encoded with a named charset.
     * UnsupportedEncodingException has to be caught before IOException because it is a subclass;
     * it gives 5006, and other I/O errors give 5000.
     */
    private static String encodeUrlBase64(String string) throws INIXSAFEProtocolException {
        try {
            return URLEncoder.encode(new String(Base64Util.encode(string.getBytes())),
                    decodeString(-DATA[132], -DATA[11], 1645));
        } catch (UnsupportedEncodingException ue) {
            IniSafeLog.error(decodeString(-DATA[13], -DATA[11], 1394), ue);
            throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[11], 1394), 5006);
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(DATA[382], -DATA[275], 1312), ioe);
            throw new INIXSAFEProtocolException(decodeString(DATA[241] - 1, -DATA[275], -DATA[275] | 0x180), 5000);
        }
    }

    /**
     * Returns the text before the first separator, or the whole string when there is no separator;
     * with separator S, "aSbSc" gives "a".
     */
    private static String truncateAtSeparator(String originalString) {
        int index = originalString.indexOf(decodeString(-DATA[33], -DATA[87], 203));
        if (index == -1) return originalString;
        return originalString.substring(0, index);
    }

    /**
     * Makes a new random key for the current sessionId and mode and replaces the entry. The new
     * Session holds only the key, so the old entry's pre-master secret, version and VF21 flag are
     * dropped. Before any build, sessionId is null and the entry is stored under a null key.
     */
    public void ReSession() throws INIXSAFEProtocolException {
        try {
            sessionKey = cipher.Symmetric_makeSessionKey(truncateAtSeparator(symTransform));
            sessions.put(sessionId, new Session(sessionId, mode, sessionKey));
        } catch (Exception ex) {
            IniSafeLog.error(decodeString(-DATA[13], -DATA[275], 175), ex);
            throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[275], 175), 5004);
        }
    }

    /**
     * Decrypts with the Session key stored under sessionId, or with sessionKey when no id has been
     * set. A missing entry throws inside the try and becomes 5019.
     */
    public byte[] Decrypt(byte[] encrypted) throws INIXSAFEProtocolException {
        javax.crypto.SecretKey secretKey = null;
        // Writes the shared static field, which affects every instance; the mapping only changes a
        // name equal to the default symAlg text.
        symTransform = mapAlgorithmAlias(symTransform);
        try {
            if (sessionId != null) secretKey = ((Session) sessions.get(sessionId)).getSecretKey();
            else secretKey = sessionKey;
            // The IV is rebuilt from the same text that initializes the iv field, so a derived IV
            // set by newSessionKeyFromSecret is not used here.
            return cipher.Symmetric_decrypt(secretKey, decodeString(-DATA[30], -DATA[23], 1262).getBytes(),
                    symTransform, encrypted);
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[14], -DATA[275], 301), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[14], -DATA[275], 301), 5019);
        }
    }

    /**
     * The Session is fetched before the try, so an unknown sid causes a NullPointerException that
     * is not converted. For the second, fourth and fifth modes at version 100 or more, the key and
     * IV come from deriveDigest of the stored pre-master secret. Every other case uses the stored
     * key and the fixed IV.
     */
    public byte[] Decrypt(String sid, byte[] encrypted) throws INIXSAFEProtocolException {
        javax.crypto.SecretKey secretKey = null;
        Session session = (Session) sessions.get(sid);

        String vf = session.getVf();

        symTransform = mapAlgorithmAlias(symTransform);

        try {
            if (vf.equals(decodeString(-DATA[178], -DATA[1083], -DATA[58]))
                    || vf.equals(decodeString(-DATA[178], -DATA[1083], -DATA[93]))
                    || vf.equals(decodeString(-DATA[178], -DATA[65], 273))) {
                int version = session.getIVer();

                // For example, at version 100 the 64-byte secret is complemented and hashed;
                // digest bytes 0 to 15 are the key and bytes 16 to 31 the IV.
                if (version >= 100) {
                    byte[] pms = session.getPreMasterSecret();

                    byte[] digest = deriveDigest(pms);
                    byte[] macKey = new byte[16];
                    byte[] iv = new byte[16];

                    System.arraycopy(digest, 0, macKey, 0, macKey.length);
                    System.arraycopy(digest, 16, iv, 0, iv.length);

                    return cipher.Symmetric_decrypt(macKey, iv, symTransform, encrypted);
                } else {
                    secretKey = session.getSecretKey();
                    return cipher.Symmetric_decrypt(secretKey,
                            decodeString(-DATA[30], -DATA[23], 1262).getBytes(), symTransform, encrypted);
                }
            } else {
                secretKey = session.getSecretKey();
                return cipher.Symmetric_decrypt(secretKey, decodeString(-DATA[30], -DATA[23], 1262).getBytes(),
                        symTransform, encrypted);
            }
        } catch (INIXSAFEProtocolException e) {
            // deriveDigest's own 5004 passes through unchanged; other failures, such as a wrong
            // key or padding, become 5019.
            throw e;
        } catch (Exception exception) {
            IniSafeLog.error(decodeString(-DATA[14], -DATA[275], 301), exception);
            throw new INIXSAFEProtocolException(decodeString(-DATA[14], -DATA[275], 301), 5019);
        }
    }

    /**
     * Removes every match of a fixed pattern, Base64-decodes the rest and decrypts it with
     * Decrypt, then strips an optional frame. The frame is a prefix text, 16 bytes, then a postfix
     * text equal to the label placed before the request body. Only when both texts match, ignoring
     * case, is the part after them returned; otherwise the whole decrypted text is returned.
     */
    public String IDecrypt(String input) throws INIXSAFEProtocolException {
        String tstPrefix = decodeString(-DATA[178], -DATA[1272], -DATA[118]);
        String tstPostfix = decodeString(-DATA[99], 28, 1839);

        byte[] decode = null;
        byte[] payload = null;
        byte[] prefix = null;
        byte[] postfix = null;
        try {
            decode = Decrypt(Base64Util.decode(
                    input.replaceAll(decodeString(-DATA[118], -DATA[118], 910), "").getBytes()));
            prefix = new byte[tstPrefix.length()];
            postfix = new byte[tstPostfix.length()];

            System.arraycopy(decode, 0, prefix, 0, tstPrefix.length());

            if (tstPrefix.equalsIgnoreCase(new String(prefix))) {
                System.arraycopy(decode, tstPrefix.length() + 16, postfix, 0, tstPostfix.length());
                // Were the prefix 4 characters, the postfix 6 and the decrypted data 40 bytes, the
                // payload would be 14 bytes starting at offset 26. Data shorter than these offsets
                // makes arraycopy or the array size throw an unchecked exception that is not
                // converted.
                payload = new byte[decode.length - (tstPrefix.length() + tstPostfix.length() + 16)];
                if (tstPostfix.equalsIgnoreCase(new String(postfix))) {

                    System.arraycopy(decode, tstPrefix.length() + tstPostfix.length() + 16, payload, 0,
                            payload.length);
                    return new String(payload);
                }
            }
            return new String(decode);

        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        }
    }

    /**
     * Same frame handling, but decrypts with the Session stored under the given id, so versioned
     * sessions get the derived key.
     */
    public String IDecrypt(String session, String input) throws INIXSAFEProtocolException {
        String tstPrefix = decodeString(-DATA[178], -DATA[1272], -DATA[118]);
        String tstPostfix = decodeString(-DATA[99], 28, 1839);

        byte[] decode = null;
        byte[] payload = null;
        byte[] prefix = null;
        byte[] postfix = null;
        try {
            decode = Decrypt(session, Base64Util.decode(
                    input.replaceAll(decodeString(-DATA[118], -DATA[118], 910), "").getBytes()));
            prefix = new byte[tstPrefix.length()];
            postfix = new byte[tstPostfix.length()];
            System.arraycopy(decode, 0, prefix, 0, tstPrefix.length());

            if (tstPrefix.equalsIgnoreCase(new String(prefix))) {
                System.arraycopy(decode, tstPrefix.length() + 16, postfix, 0, tstPostfix.length());
                payload = new byte[decode.length - (tstPrefix.length() + tstPostfix.length() + 16)];

                if (tstPostfix.equalsIgnoreCase(new String(postfix))) {
                    System.arraycopy(decode, tstPrefix.length() + tstPostfix.length() + 16, payload, 0,
                            payload.length);
                    return new String(payload);
                }
            }
            return new String(decode);
        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        }
    }


    /**
     * Byte-array counterpart of IDecrypt; the payload is returned without a default-charset String
     * conversion.
     */
    public byte[] IDecrypt_toByte(String input) throws INIXSAFEProtocolException {
        String tstPrefix = decodeString(-DATA[178], -DATA[1272], -DATA[118]);
        String tstPostfix = decodeString(-DATA[99], 28, 1839);

        byte[] decode = null;
        byte[] payload = null;
        byte[] prefix = null;
        byte[] postfix = null;
        try {
            decode = Decrypt(Base64Util.decode(
                    input.replaceAll(decodeString(-DATA[118], -DATA[118], 910), "").getBytes()));
            prefix = new byte[tstPrefix.length()];
            postfix = new byte[tstPostfix.length()];

            System.arraycopy(decode, 0, prefix, 0, tstPrefix.length());

            if (tstPrefix.equalsIgnoreCase(new String(prefix))) {
                System.arraycopy(decode, tstPrefix.length() + 16, postfix, 0, tstPostfix.length());
                payload = new byte[decode.length - (tstPrefix.length() + tstPostfix.length() + 16)];
                if (tstPostfix.equalsIgnoreCase(new String(postfix))) {

                    System.arraycopy(decode, tstPrefix.length() + tstPostfix.length() + 16, payload, 0,
                            payload.length);
                    return payload;
                }
            }
            return decode;

        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        }
    }

    /**
     * Byte-array result, decrypted with the Session stored under the given id.
     */
    public byte[] IDecrypt_toByte(String session, String input) throws INIXSAFEProtocolException {
        String tstPrefix = decodeString(-DATA[178], -DATA[1272], -DATA[118]);
        String tstPostfix = decodeString(-DATA[99], 28, 1839);

        byte[] decode = null;
        byte[] payload = null;
        byte[] prefix = null;
        byte[] postfix = null;
        try {
            decode = Decrypt(session, Base64Util.decode(
                    input.replaceAll(decodeString(-DATA[118], -DATA[118], 910), "").getBytes()));
            prefix = new byte[tstPrefix.length()];
            postfix = new byte[tstPostfix.length()];
            System.arraycopy(decode, 0, prefix, 0, tstPrefix.length());

            if (tstPrefix.equalsIgnoreCase(new String(prefix))) {
                System.arraycopy(decode, tstPrefix.length() + 16, postfix, 0, tstPostfix.length());
                payload = new byte[decode.length - (tstPrefix.length() + tstPostfix.length() + 16)];

                if (tstPostfix.equalsIgnoreCase(new String(postfix))) {
                    System.arraycopy(decode, tstPrefix.length() + tstPostfix.length() + 16, payload, 0,
                            payload.length);
                    return payload;
                }
            }
            return decode;
        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (IOException ioe) {
            IniSafeLog.error(decodeString(-DATA[61], -DATA[275], 1452), ioe);
            throw new INIXSAFEProtocolException(decodeString(-DATA[61], -DATA[275], 1452), 5000);
        }
    }

    /**
     * Returns the stored key, or null for an unknown id.
     */
    public javax.crypto.SecretKey getSessionKey(String sessionID) {
        Session session = (Session) sessions.get(sessionID);
        return session == null ? null : session.getSecretKey();
    }

    /**
     * These setters change the defaults used by overloads that take no algorithms; overloads with
     * explicit algorithms ignore them.
     */
    public void setSymmetricAlg(String symmetricAlg) {
        this.symAlg = symmetricAlg;
    }

    public void setKeyExchangeAlg(String keyExchangeAlg) {
        this.keyExAlg = keyExchangeAlg;
    }

    public void setKeyExchangeHashAlg(String keyExchangeHashAlg) {
        this.keyExHash = keyExchangeHashAlg;
    }

    public void setSignatureAlg(String signatureAlg) {
        this.signAlg = signatureAlg;
    }

    public void setSignatureHashAlg(String signatureHashAlg) {
        this.sigHashAlg = signatureHashAlg;
    }

    /**
     * Affects only encryptForServer and encryptPayload; the empty-body path in the fourth and
     * fifth modes still queries the server.
     */
    public void setFixTimeMode(boolean fixTimeMode) {
        this.fixTimeMode = fixTimeMode;
    }

    /**
     * Returns the live session map itself, so callers can read or change its entries.
     */
    public HashMap getH() {
        return sessions;
    }

    /**
     * Converts the password to a char array and hands the reply to decryptVf21.
     */
    public String vf21forIdecrypt(String sid, String encData, String encKey, String pluginDataKey, String passwd)
            throws INIXSAFEProtocolException {
        return decryptVf21(sid, encData, encKey, pluginDataKey, passwd.toCharArray());
    }

    /**
     * Checks the reply to the latest fifth-mode challenge. The encrypted key is decrypted with the
     * private key at pluginDataKey, and its first challenge-length bytes must equal the challenge,
     * otherwise a hex dump is logged and 5019 results. On success, the session is marked VF21 with
     * the whole decrypted key, which later versioned builds reuse as their pre-master secret.
     */
    private String decryptVf21(String sid, String encData, String encKey, String pluginDataKey, char[] passwd)
            throws INIXSAFEProtocolException {
        Session session = (Session) sessions.get(sid);
        String plainText = "";
        try {
            PrivateKey prvKey = loadPrivateKey(pluginDataKey, null, passwd);
            byte[] evfKey = Base64Util.decode(encKey.getBytes());
            byte[] encDataBytes = Base64Util.decode(encData.getBytes());

            byte[] vf21Key = cipher.Asymmetric_decrypt(prvKey,
                    decodeString(-DATA[77], -DATA[202], -DATA[202] | 0x493), evfKey);

            // Without an earlier fifth-mode build the challenge is null, and an unknown sid leaves
            // session null; both throw inside the try and become 5019. The decrypted key must also
            // be at least 64 bytes long for deriveDigest.
            int randomKeyLength = challenge.length;
            byte[] decodedChallenge = new byte[randomKeyLength];
            System.arraycopy(vf21Key, 0, decodedChallenge, 0, randomKeyLength);
            for (int i = 0; i < randomKeyLength; i++) {
                if (challenge[i] != decodedChallenge[i]) {
                    IniSafeLog.error(decodeString(-DATA[37], -DATA[202], 418));
                    IniSafeLog.error(decodeString(-DATA[30], -12182, 1032) + Hex.dumpHex(challenge));
                    IniSafeLog.error(decodeString(-DATA[202], -16110, baseOffset | 0x34c)
                            + Hex.dumpHex(decodedChallenge));
                    throw new Exception(decodeString(-DATA[37], -DATA[202], 418));
                }
            }

            // The flag and key are set on the Session before the data is decrypted, so they stay
            // set even if the decryption below fails.
            session.setVF21(true);
            session.setVF21Key(vf21Key);
            sessions.put(sid, session);

            byte[] derivedKey = deriveDigest(vf21Key);
            byte[] encryptionKey = new byte[16];
            byte[] ivSeedKey = new byte[16];

            System.arraycopy(derivedKey, 0, encryptionKey, 0, 16);

            System.arraycopy(derivedKey, 16, ivSeedKey, 0, 16);

            // Decrypts with symTransform and the key and IV from the complement digest, the same
            // derivation Decrypt uses for versioned sessions.
            byte[] plainBytes = cipher.Symmetric_decrypt(encryptionKey, ivSeedKey, symTransform, encDataBytes);

            String plainTextWithCharset = new String(plainBytes);
            // The result starts four characters after the start of the marker. When the marker is
            // missing, indexOf gives -1, so only the first three characters are dropped.
            int index = plainTextWithCharset.indexOf(decodeString(-DATA[33], 28, 175)) + 4;
            plainText = plainTextWithCharset.substring(index);
        } catch (INIXSAFEProtocolException e) {
            throw e;
        } catch (Exception e) {
            IniSafeLog.error(decodeString(-DATA[14], -DATA[275], 301), e);
            throw new INIXSAFEProtocolException(decodeString(-DATA[14], -DATA[275], 301), 5019);
        }
        return plainText;
    }

    /**
     * The password goes through KeyPadCipher.decryptProtocolString with the flag, then the
     * matching non-deprecated overload runs; the deprecated makeIniPluginData overloads below
     * follow the same pattern.
     */
    @Deprecated
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, String clientCertPath,
            String keyPath, String password, String bodyText, String serverUrl, boolean result)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, caCertPath, serverCertPath, clientCertPath, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    @Deprecated
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, X509Certificate clientCert,
            String keyPath, String password, String bodyText, String serverUrl, boolean result)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, caCertPath, serverCertPath, clientCert, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    /**
     * Certificate-index form of the same password step, with the third mode and default
     * algorithms.
     */
    @Deprecated
    public String makeIniPluginData(String sid, String caCertPath, String serverCertPath, int certIndex,
            String password, String bodyText, String serverUrl, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, caCertPath, serverCertPath, certIndex,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCertPath, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath, int certIndex,
            String password, String bodyText, String serverUrl, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, certIndex,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl);
    }

    /**
     * Keeps the explicit algorithms and changes only how the password arrives.
     */
    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl, symmetricAlg, keyExchangeAlg,
                keyExchangeHash, signatureAlg, signatureHash);
    }

    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCertPath, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl, symmetricAlg, keyExchangeAlg,
                keyExchangeHash, signatureAlg, signatureHash);
    }

    @Deprecated
    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(mode, keyPath, KeyPadCipher.decryptProtocolString(password, result), clientCert,
                serverCert, bodyText, serverUrl, key);
    }

    @Deprecated
    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(mode, keyPath, KeyPadCipher.decryptProtocolString(password, result), clientCert,
                serverCert, bodyText, serverUrl, key, symmetricAlg);
    }

    @Deprecated
    public String makeIniPluginData(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, boolean result) throws INIXSAFEProtocolException {
        return makeIniPluginData(mode, keyPath, KeyPadCipher.decryptProtocolString(password, result), clientCert,
                serverCert, bodyText, serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg,
                signatureHash);
    }

    /**
     * Full-argument form; the version and session token pass through unchanged after the password
     * step.
     */
    @Deprecated
    public String makeIniPluginData(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version, String sessionToken, boolean result)
            throws INIXSAFEProtocolException {
        return makeIniPluginData(sid, mode, caCertPath, serverCert, clientCert, keyPath,
                KeyPadCipher.decryptProtocolString(password, result), bodyText, serverUrl, key, symmetricAlg,
                keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash, version, sessionToken);
    }

    /**
     * This flag variant uses KeyPadCipher.decryptString, and its INIXSAFEException is passed on to
     * callers.
     */
    @Deprecated
    public String vf21forIdecrypt(String sid, String encData, String encKey, String pluginDataKey, String passwd,
            boolean result) throws INIXSAFEException, INIXSAFEProtocolException {
        return vf21forIdecrypt(sid, encData, encKey, pluginDataKey, KeyPadCipher.decryptString(passwd, result));
    }

    /**
     * The Ext methods turn the protected password into a char array with
     * KeyPadCipher.decryptByMode, pass it to a private char-array builder, and zero it in finally
     * even on failure. An INIXSAFEException from that step is replaced by
     * KeyPadCipher.newProtocolException(); protocol exceptions pass through.
     */
    public String makeIniPluginDataExt(String sid, String caCertPath, String serverCertPath, String clientCertPath,
            String keyPath, String password, String bodyText, String serverUrl, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithCertPath(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCertPath,
                    clientCertPath, keyPath, passwd, bodyText, serverUrl, symAlg, keyExAlg, keyExHash, signAlg,
                    sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Loads the server certificate but takes the client certificate as an object, so no
     * signature-algorithm override happens; uses the third mode and default algorithms.
     */
    public String makeIniPluginDataExt(String sid, String caCertPath, String serverCertPath,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            X509Certificate serverCert = loadCert(serverCertPath);
            return buildWithCertPair(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCert,
                    clientCert, keyPath, passwd, bodyText, serverUrl, null, symAlg, keyExAlg, keyExHash, signAlg,
                    sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * The certificate and key paths come from the CertificateManager entry at certIndex, read
     * after the password has been decrypted.
     */
    public String makeIniPluginDataExt(String sid, String caCertPath, String serverCertPath, int certIndex,
            String password, String bodyText, String serverUrl, int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);

            CertificateManager certMgr = new CertificateManager();
            String[] path = certMgr.getSeletedUserKey(certIndex);
            String certPath = path[0];
            String keyPath = path[1];

            return buildWithCertPath(sid, decodeString(-DATA[33], -DATA[1083], 203), caCertPath, serverCertPath,
                    certPath, keyPath, passwd, bodyText, serverUrl, symAlg, keyExAlg, keyExHash, signAlg,
                    sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Caller-chosen mode with client paths; the defaults supply all algorithms.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithCertPath(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath, passwd, bodyText,
                    serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Same as above, but the server certificate is already loaded, so only the client certificate
     * is read from a path.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithServerCert(sid, mode, caCertPath, serverCert, clientCertPath, keyPath, passwd, bodyText,
                    serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Mode plus certificate index: element 0 is used as the certificate path and element 1 as the
     * key path.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, String serverCertPath,
            int certIndex, String password, String bodyText, String serverUrl, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);

            CertificateManager certMgr = new CertificateManager();
            String[] path = certMgr.getSeletedUserKey(certIndex);

            return buildWithCertPath(sid, mode, caCertPath, serverCertPath, path[0], path[1], passwd, bodyText,
                    serverUrl, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Explicit algorithms, client paths, char-array password.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, String serverCertPath,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithCertPath(sid, mode, caCertPath, serverCertPath, clientCertPath, keyPath, passwd, bodyText,
                    serverUrl, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Explicit algorithms with the server certificate already loaded.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, X509Certificate serverCert,
            String clientCertPath, String keyPath, String password, String bodyText, String serverUrl,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithServerCert(sid, mode, caCertPath, serverCert, clientCertPath, keyPath, passwd, bodyText,
                    serverUrl, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Calls the public char-array overload, which reaches buildWithCertPair with an empty session
     * id and default algorithms.
     */
    public String makeIniPluginDataExt(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return this.makeIniPluginData(mode, keyPath, passwd, clientCert, serverCert, bodyText, serverUrl, key);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Passes an empty session id and a null CA path. A non-null key argument skips key creation
     * and session storage.
     */
    public String makeIniPluginDataExt(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg, int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithCertPair("", mode, null, serverCert, clientCert, keyPath, passwd, bodyText, serverUrl,
                    key, symmetricAlg, keyExAlg, keyExHash, signAlg, sigHashAlg);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Same as above, but with all five algorithms given by the caller.
     */
    public String makeIniPluginDataExt(String mode, String keyPath, String password, X509Certificate clientCert,
            X509Certificate serverCert, String bodyText, String serverUrl, javax.crypto.SecretKey key,
            String symmetricAlg, String keyExchangeAlg, String keyExchangeHash, String signatureAlg,
            String signatureHash, int keyIdx) throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithCertPair("", mode, null, serverCert, clientCert, keyPath, passwd, bodyText, serverUrl,
                    key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Full-argument form; the version and session token reach buildPluginDataCore unchanged.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, X509Certificate serverCert,
            X509Certificate clientCert, String keyPath, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version, String sessionToken, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            return buildWithToken(sid, mode, caCertPath, serverCert, clientCert, keyPath, passwd, bodyText,
                    serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg, signatureHash,
                    version, sessionToken);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Works from in-memory client certificate and key bytes. keyPath is null, so loadPrivateKey
     * uses keyBytes. Version 0, no preset key and no token are passed on.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, String serverCertPath,
            byte[] clientCertBytes, byte[] keyBytes, String password, String bodyText, String serverUrl, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            X509Certificate serverCert = loadCert(serverCertPath);

            X509Certificate clientCert = null;
            if (decodeString(-DATA[33], -DATA[1083], 203).equals(mode.trim())
                    || decodeString(-DATA[178], -DATA[1083], -DATA[93]).equals(mode.trim())
                    || decodeString(-DATA[178], -DATA[65], 273).equals(mode.trim())) {
                try {
                    clientCert = x509CertificateInfo.loadCertificate(clientCertBytes);
                } catch (Exception exception) {
                    IniSafeLog.error(decodeString(-DATA[108], -DATA[23], 1891), exception);
                    throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[275], 540), 5001);
                }
                String subKeyAlg = clientCert.getPublicKey().getAlgorithm();
                if (subKeyAlg.indexOf(decodeString(-DATA[132], -DATA[77], -DATA[77] | 0x580)) >= 0) {
                    // These are the instance fields, not locals, so later default-algorithm calls
                    // on this instance inherit the overridden values.
                    signAlg = decodeString(-DATA[17], -DATA[223], 198);
                    String signAlgName = clientCert.getSigAlgName();
                    if (signAlgName.equalsIgnoreCase(decodeString(-DATA[202], -DATA[97], 232))) {
                        sigHashAlg = decodeString(-DATA[17], -DATA[97], baseOffset | 0x702);
                    } else {
                        sigHashAlg = decodeString(-DATA[17], -DATA[8], 1417);
                    }
                }
            }

            return this.buildPluginDataCore(sid, mode, caCertPath, serverCert, clientCert, null, keyBytes, passwd,
                    bodyText, serverUrl, null, symAlg, keyExAlg, keyExHash, signAlg, sigHashAlg, 0, null);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * In-memory variant with explicit algorithms. The certificate is parsed from bytes for the
     * signing modes, without the signature-algorithm override.
     */
    public String makeIniPluginDataExt(String sid, String mode, String caCertPath, X509Certificate serverCert,
            byte[] clientCertBytes, byte[] keyBytes, String password, String bodyText, String serverUrl,
            javax.crypto.SecretKey key, String symmetricAlg, String keyExchangeAlg, String keyExchangeHash,
            String signatureAlg, String signatureHash, int version, String sessionToken, int keyIdx)
            throws INIXSAFEProtocolException {
        char[] passwd = null;
        try {
            passwd = KeyPadCipher.decryptByMode(password, keyIdx);
            X509Certificate clientCert = null;

            if (decodeString(-DATA[33], -DATA[1083], 203).equals(mode.trim())
                    || decodeString(-DATA[178], -DATA[1083], -DATA[93]).equals(mode.trim())
                    || decodeString(-DATA[178], -DATA[65], 273).equals(mode.trim())) {
                try {
                    clientCert = x509CertificateInfo.loadCertificate(clientCertBytes);
                } catch (Exception exception) {
                    IniSafeLog.error(decodeString(-DATA[108], -DATA[23], 1891), exception);
                    throw new INIXSAFEProtocolException(decodeString(-DATA[13], -DATA[275], 540), 5001);
                }
            }

            return this.buildPluginDataCore(sid, mode, caCertPath, serverCert, clientCert, null, keyBytes, passwd,
                    bodyText, serverUrl, key, symmetricAlg, keyExchangeAlg, keyExchangeHash, signatureAlg,
                    signatureHash, version, sessionToken);
        } catch (INIXSAFEException ae) {
            throw KeyPadCipher.newProtocolException();
        } catch (INIXSAFEProtocolException ie) {
            throw ie;
        } finally {
            if (passwd != null) {
                Arrays.fill(passwd, '\0');
            }
        }
    }

    /**
     * Decrypts the password with decryptByMode, runs decryptVf21 and always zeroes the array. An
     * INIXSAFEException is rethrown as it is rather than converted.
     */
    public String vf21forIdecryptExt(String sid, String encData, String encKey, String pluginDataKey, String passwd,
            int keyIdx) throws INIXSAFEException, INIXSAFEProtocolException {
        char[] orgPasswd = null;
        try {
            orgPasswd = KeyPadCipher.decryptByMode(passwd, keyIdx);
            return decryptVf21(sid, encData, encKey, pluginDataKey, orgPasswd);
        } catch (INIXSAFEException ae) {
            throw ae;
        } finally {
            if (orgPasswd != null) {
                Arrays.fill(orgPasswd, '\0');
            }
        }
    }

    // Rebuilds a string from the character table: each next char is the previous one plus a table delta plus 64.
    private static String decodeString(int lengthCode, int value, int index) {
        // The table is read starting four entries after the index argument, and the first
        // character is the value argument plus 10.
        index += 4;
        // The length is 85 minus lengthCode, so lengthCode 80 gives five characters; a lengthCode
        // of 85 or more makes the first write or the array allocation throw.
        int length = 85 - lengthCode;
        int pos = 0;
        short[] table = DATA;
        value += 10;
        char[] chars = new char[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (table == null) {
            previous = value;
            delta = length;
            emit = 0;
        } else {
            emit = 1;
        }
        // Alternates between writing the current value and computing the next one, and returns
        // once the last slot is filled, so n characters use n minus 1 table entries. For example,
        // value 55 with deltas -64 and -63 gives codes 65, 65 and 66.
        while (true) {
            if (emit != 0) {
                // The cast keeps only the low 16 bits, so sums outside the char range wrap around.
                chars[pos] = (char) value;
                if (pos++ == length) {
                    return new String(chars);
                }
                previous = value;
                delta = table[index];
                emit = 0;
                continue;
            }
            index++;
            value = previous + delta + 64;
            emit = 1;
        }
    }
}
