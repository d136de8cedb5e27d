/*
 * Finds certificate files on disk, turns each into a CertInfo summary, and keeps them in separate
 * lists of signing, KM, GPKI encryption and CA certificates; it also writes new certificate and
 * key pairs into the same directory layout. A constructor first reads the certificate-type table
 * from a bundled properties resource through init, then fills the user and CA lists by walking the
 * roots from getSearchPaths and external storage, telling two layouts apart by a marker in each
 * path. buildCertInfo is the shared step: it loads a certificate, extracts its name, issuer
 * organisation, type, expiry and validity, and finds the key file beside it. Load flags stop
 * rescans until reloadCertList clears them, which saveCertificate does after writing. Most strings
 * are produced at run time by decodeString from charCodeTable and seed.
 */
package com.lordara.xsafe.cert;

import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.util.AndroidExternalStorage;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class CertificateManager {
    /**
     * Seven directory names, each decoded when a manager is built. Their order sets the scan order
     * in loadAllUserCert and loadUserCert, and so the indices the certificates get.
     * saveCertificate matches an issuer against them to choose the spelling of the directory it
     * writes.
     */
    private String[] certDirNames = {
        CertificateManager.decodeString(161, -14535, 8),
        CertificateManager.decodeString(292, -14543, 3),
        CertificateManager.decodeString(333, -14543, 3),
        CertificateManager.decodeString(207, -14546, 6),
        CertificateManager.decodeString(34, -14551, 8),
        CertificateManager.decodeString(61, -14552, 8),
        CertificateManager.decodeString(328, -14589, 6)};
    /**
     * Applied to every directory listing that looks for certificate files, in all three loaders.
     */
    public static final FileFilter PUBLIC_CERT_FILTER;
    /**
     * Used only by buildCertInfo, to list candidate key files in a certificate's own directory.
     */
    public static final FileFilter PUBLIC_KEY_FILTER;
    /**
     * Signing certificates as CertInfo entries, in the order they were found. getUserCert and the
     * path getters index it by position.
     */
    public ArrayList certList;
    /**
     * Filled only by loadCACert. It is emptied by ClearCACertStorage, not by
     * clearCertificatesCache.
     */
    public ArrayList caCertList;
    /**
     * Holds the bundled resource once init has run; each init call replaces it with a new
     * instance.
     */
    public Properties prop = null;
    private String certCountText = null;
    /**
     * One entry per configured certificate type: an OID, a delimiter, a type name, and one final
     * character that getCertType drops. It stays null when the configured count is zero or less.
     */
    public String[] cert_oid = null;
    /**
     * Set in both constructors before init runs, because init builds its property keys from it.
     */
    private String certOidKeyPrefix;
    /**
     * Empty for the no-argument constructor. The other constructor stores its argument here, which
     * is also the only root loadUserCert scans.
     */
    public String base_path;
    public static INISAFEXSAFE xsafe_logger;
    /**
     * Source data for decodeString. Changing any entry changes every string whose decoded range
     * covers it.
     */
    private static final short[] charCodeTable = new short[]{104, 101, 102, 42, 1419, 1461, 1445, 1471, 1458, 1451, 1454, 1461, 1458, 1415, 1461, 1458, 1466, 1458, 1449, 1499,
        1422, 1443, 1454, 1437, 1464, 1463, 1447, 1469, 1496, 1454, 1443, 1454, 1458, 1446, 1474, 1455, 1443, 1476, 1442, 1456, 1466, 1458, 1449, 1446, 1456, 1454, 1472, 1443, 1509,
        1462, 1461, 1478, 1390, 1454, 1459, 1455, 1467, 1443, 1454, 1467, 1460, 1442, 1404, 1450, 1480, 1450, 1512, 1452, 1525, 1392, 1469, 1444, 1464, 1458, 1462, 1458, 1458, 1470,
        1443, 1524, 1398, 1449, 1458, 1464, 1436, 1454, 1453, 1453, 1463, 1511, 1387, 1470, 1445, 1471, 1439, 1473, 1437, 1461, 1453, 1445, 1473, 1445, 1505, 1457, 1470, 1513, 1445,
        1422, 1443, 1454, 1492, 1425, 1459, 1459, 1462, 1434, 1447, 1467, 1438, 1456, 1521, 1447, 1467, 1438, 1456, 1522, 4372, -15960, 15960, 907, 3633, 1447, 1461, 1458, 1422, 1459,
        1464, 1445, 1473, 1444, 1495, 1421, 1453, 1463, 1442, 1470, 1451, 1466, 1451, 1447, 1427, 1463, 1440, 1473, 1439, 1449, 1438, 1451, 1467, 1458, 1438, 1434, 1458, 1449, 1422,
        1443, 1454, 1467, 1459, 1453, 1462, 1458, 1437, 1471, 1434, 1458, 1449, 1499, 1422, 1443, 1454, 1451, 1466, 1455, 1437, 1515, 1453, 1468, 1458, 1445, 1456, 1453, 1448, 1454,
        1443, 1454, 1467, 1459, 1453, 1462, 1458, 1437, 1471, 1474, 1409, 1459, 1452, 1456, 1504, 1422, 1443, 1454, 1454, 1443, 1465, 1451, 1465, 1467, 1496, 1451, 1461, 1445, 1471,
        1458, 1451, 1451, 1461, 1446, 1474, 1451, 1457, 1438, 1474, 1459, 1522, 1370, 1520, 1422, 1469, 1455, 1457, 1443, 1469, 1447, 1467, 1454, 1442, 1462, 1436, 1426, 1470, 1443,
        1503, 1422, 1443, 1454, 1470, 1441, 1437, 1464, 1463, 1447, 1469, 1457, 1495, 1456, 1459, 1452, 1418, 1502, 1458, 1470, 1443, 1430, 1436, 1510, 1412, 1457, 1450, 1475, 1448,
        1451, 1465, 1443, 1422, 1443, 1454, 1492, 1425, 1459, 1459, 1462, 1434, 1499, 1417, 1464, 1409, 1465, 1456, 1532, 1420, 1446, 1476, 1482, 1426, 1473, 1453, 1455, 1474, 1434,
        1458, 1449, 1458, 1470, 1443, 1509, 1409, 1456, 1460, 1459, 1462, 1458, 1437, 1467, 1450, 1457, 1534, 1420, 1427, 1437, 1475, 1434, 1458, 1449, 1491, 1420, 1453, 1469, 1460,
        1456, 1456, 1456, 1532, 1424, 1456, 1488, 1401, 1456, 1399, 1449, 1458, 1464, 1510, 1400, 1447, 1461, 1458, 1456, 1461, 1458, 1448, 1376, 1520, 1458, 1469, 1446, 1465, 1510,
        1401, 1437, 1475};
 
    /**
     * Not final, yet many calls compute decodeString arguments from it. With 172, seed & 0x1F is
     * 12, seed & 0x1A is 8, seed | 0x13 is 191, seed & 0x17 is 4 and seed & 0x3C0 is 128. Any
     * other value changes those strings.
     */
    private static int seed = 172;
    
    static {
        // Static initialisers run in textual order, so this block sees charCodeTable and seed
        // already set. Moved above them, decodeString would read a null table and a seed of 0.
        PUBLIC_CERT_FILTER = new InnerExtensionFilter(new String[] {
            CertificateManager.decodeString(153, -14567, 2),
            CertificateManager.decodeString(330, -14568, 2),
            CertificateManager.decodeString(336, -14567, 3)});
        PUBLIC_KEY_FILTER = new InnerExtensionFilter(new String[] {
            CertificateManager.decodeString(118, -14575, 2)});
        xsafe_logger = new INISAFEXSAFE();
    }
    
    /**
     * Instance field initialisers, including certDirNames and the KM and GPKI lists, run before
     * this body, so the loads below find them ready. init must come first because buildCertInfo
     * calls getCertType, which reads cert_oid. Any subclass override of the protected hooks runs
     * here, before the subclass's own field initialisers.
     */
    public CertificateManager() {
        this.certOidKeyPrefix = CertificateManager.decodeString(258, -14535, 9);
        this.base_path = "";
        this.certList = new ArrayList();
        this.caCertList = new ArrayList();
        this.init();
        // On a new manager every load flag is false, so in this class both scans below run.
        this.loadAllUserCert();
        this.loadCACert();
    }
    
    /**
     * Same order of steps as the no-argument constructor, but user certificates come only from
     * under base_path. The CA list still comes from the search roots.
     */
    public CertificateManager(final String base_path) {
        this.certOidKeyPrefix = CertificateManager.decodeString(258, -14535, 9);
        this.base_path = "";
        this.base_path = base_path;
        this.certList = new ArrayList();
        this.caCertList = new ArrayList();
        this.init();
        this.loadUserCert(base_path);
        this.loadCACert();
    }
    
    /**
     * Loads the resource that sits next to this class and reads the count property, with a default
     * when it is absent. It then fills cert_oid from keys made of the prefix, a separator and a
     * 1-based number; for a count of 3 the keys end in 1, 2 and 3. Only IOException is caught, so
     * a count that does not parse as an integer reaches the constructor as an exception.
     */
    public void init() {
        this.prop = new Properties();
        final InputStream inputStream = CertificateManager.class.getResourceAsStream(CertificateManager.decodeString(316, -14547, 13));
        try {
            this.prop.load(inputStream);
            this.certCountText = this.prop.getProperty(CertificateManager.decodeString(81, -14535, CertificateManager.seed & 0x1F), CertificateManager.decodeString(279, -14516, 0));
            int certCount = Integer.parseInt(this.certCountText);
            if (certCount > 0) {
                this.cert_oid = new String[certCount];
                for (int i = 0; i < certCount; ++i) {
                    this.cert_oid[i] = this.prop.getProperty(this.certOidKeyPrefix + CertificateManager.decodeString(281, -14514, 0) + (i + 1));
                }
            }
            inputStream.close();
        }
        catch (IOException e) {
        	IniSafeLog.error(e.toString(), e);
        }
    }
    
    /**
     * Walks every search path returned by getUserCertPath. Which of the two layouts is used depends
     * on a marker substring in the path. count runs across all paths, so indices are unique within
     * certList.
     */
    public void loadAllUserCert() {
        // checkCertificatesCache is false in this class, so this returns early exactly when a full
        // load has already run and reloadCertList has not reset the flag since.
        if (!this.checkCertificatesCache() && this.isAllCertLoad()) {
            return;
        }
        // Empties only the user, KM and GPKI lists; the CA list is kept.
        this.clearCertificatesCache();
        // count becomes each entry's CertInfo.index. It grows only when addUserCert lists a
        // certificate, so here indices run 0, 1, 2 without gaps and match positions in certList.
        int count = 0;
        final ArrayList searchPaths = this.getUserCertPath();
        // The separator comes from a system property read again on every call.
        final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
        for (int j = 0; j < searchPaths.size(); ++j) {
            final String currentPath = (String) searchPaths.get(j);
            // First layout: under the root, each name in certDirNames holds a fixed subdirectory.
            // Each child directory of that subdirectory is one certificate directory.
            if (currentPath.indexOf(CertificateManager.decodeString(355, -14546, 3)) != -1) {
                for (int nn = 0; nn < this.certDirNames.length; ++nn) {
                    final String certDirPath = currentPath + fileSep + this.certDirNames[nn] + fileSep + CertificateManager.decodeString(95, -14553, 3);
                    final File certDir = new File(certDirPath);
                    if (certDir.isDirectory() && certDir.exists()) {
                        final File[] fileArr = new File(certDirPath).listFiles();
                        for (int k = 0; k < fileArr.length; ++k) {
                            if (fileArr[k].isDirectory()) {
                                final File[] fileList = fileArr[k].listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                                for (int m = 0; m < fileList.length; ++m) {
                                    final String certPath = fileList[m].getAbsolutePath();
                                    // indexOf > 0 requires the marker to appear after the first
                                    // character of the absolute path. Either of two markers
                                    // qualifies; other filtered files are passed over.
                                    if (certPath.indexOf(CertificateManager.decodeString(349, -14583, 7)) > 0 || certPath.indexOf(CertificateManager.decodeString(CertificateManager.seed | 0x13, -14551, 7)) > 0) {
                                        if (this.addUserCert(count, certPath)) {
                                            ++count;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPath.indexOf(CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3)) != -1) {
                // Second layout, tried only when the first marker is absent. Each child of the
                // root is a profile with the same fixed subdirectory, and each child of that holds
                // certificate files.
                final File currentDir = new File(currentPath);
                final File[] listFiles = currentDir.listFiles();
                for (int i = 0; i < listFiles.length; ++i) {
                    final File profileDir = listFiles[i];
                    final String profilePath = profileDir.getAbsolutePath();
                    final File userCertDir = new File(profilePath + fileSep + CertificateManager.decodeString(95, -14553, 3));
                    if (userCertDir.isDirectory()) {
                        final File[] containerArr = userCertDir.listFiles();
                        for (int k = 0; k < containerArr.length; ++k) {
                            final File containerDir = containerArr[k];
                            final File[] certFileArr = containerDir.listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                            // certFileArr is null when a child is a plain file, and the null test
                            // then skips it. The first layout avoids this case with its
                            // isDirectory check.
                            for (int m = 0; certFileArr != null && m < certFileArr.length; ++m) {
                                final String certPath = certFileArr[m].getAbsolutePath();
                                if (certPath.indexOf(CertificateManager.decodeString(349, -14583, 7)) > 0 || certPath.indexOf(CertificateManager.decodeString(CertificateManager.seed | 0x13, -14551, 7)) > 0) {
                                    if (this.addUserCert(count, certPath)) {
                                        ++count;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                currentPath.indexOf(CertificateManager.decodeString(116, -14553, 7));
            }
        }
        // Both flags are set, so a later loadAllUserCert returns at once and isUserCertLoad
        // reports true.
        this.setUserCertLoad(true);
        this.setAllCertLoad(true);
    }
    
    /**
     * Replaces the user lists with certificates found under path, on every call. Unlike loadCACert,
     * it does not clear the CA list.
     */
    public void loadUserCert(final String path) {
        // Runs without checking any flag, so every call rescans.
        this.clearCertificatesCache();
        // Unlike loadAllUserCert, count advances for every filtered file, whether it was listed or
        // not. Indices can therefore skip values and need not equal positions in certList.
        // getUserKMCert pairs entries by index; the path getters use position.
        int count = 0;
        final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
        for (int dirIndex = 0; dirIndex < this.certDirNames.length; ++dirIndex) {
            // Built from path, the first marker directory, one name from certDirNames and the
            // fixed subdirectory. Each child directory of the result is one certificate directory.
            final String certDirPath = path + fileSep + CertificateManager.decodeString(355, -14546, 3) + fileSep + this.certDirNames[dirIndex] + fileSep + CertificateManager.decodeString(95, -14553, 3);
            final File certDir = new File(certDirPath);
            if (certDir.exists() && certDir.isDirectory()) {
                final File[] fileArr = certDir.listFiles();
                for (int i = 0; i < fileArr.length; ++i) {
                    final File profileDir = fileArr[i];
                    if (profileDir.isDirectory()) {
                        final File[] certFileArr = profileDir.listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                        for (int j = 0; j < certFileArr.length; ++j) {
                            final String certPath = certFileArr[j].getAbsolutePath();
                            if (certPath.indexOf(CertificateManager.decodeString(349, -14583, 7)) > 0 || certPath.indexOf(CertificateManager.decodeString(CertificateManager.seed | 0x13, -14551, 7)) > 0) {
                                this.addUserCert(count, certPath);
                            }
                            ++count;
                        }
                    }
                }
            }
        }
        // A separator follows path as in the first layout; a trailing one in path does no harm.
        final String profPath = path + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3) + fileSep + CertificateManager.decodeString(361, -14541, 6);
        final File profDir = new File(profPath);
        if (profDir.exists() && profDir.isDirectory()) {
            final File[] profDirArr = profDir.listFiles();
            // Each child of the profile root that is a directory is one profile. count keeps
            // running on from the first layout, so indices stay unique across both.
            for (int cn = 0; cn < profDirArr.length; ++cn) {
                final File userDir = profDirArr[cn];
                if (userDir.isDirectory()) {
                    final String userPath = userDir.getAbsolutePath();
                    final File nearCertDir = new File(userPath + fileSep + CertificateManager.decodeString(95, -14553, 3));
                    // listFiles returns null when the directory is missing or a plain file, and
                    // the loops below then list nothing from it.
                    final File[] nearCertFileArr = nearCertDir.listFiles();
                    for (int ncn = 0; nearCertFileArr != null && ncn < nearCertFileArr.length; ++ncn) {
                        final File fileCertDir = nearCertFileArr[ncn];
                        final File[] certFileArr = fileCertDir.listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                        for (int ck = 0; certFileArr != null && ck < certFileArr.length; ++ck) {
                            final String certPath = certFileArr[ck].getAbsolutePath();
                            if (certPath.indexOf(CertificateManager.decodeString(349, -14583, 7)) > 0 || certPath.indexOf(CertificateManager.decodeString(CertificateManager.seed | 0x13, -14551, 7)) > 0) {
                                this.addUserCert(count, certPath);
                            }
                            ++count;
                        }
                    }
                }
            }
        }
        // Only the user flag is set. allCertLoad is left unchanged, so loadAllUserCert will still
        // scan later.
        this.setUserCertLoad(true);
    }
    
    /**
     * Replaces the CA list unless it is already loaded. Every filtered file that loads is kept;
     * there is no marker check as for user certificates.
     */
    public void loadCACert() {
        // Skips the scan when the CA list is already loaded and reloadCertList has not cleared its
        // flag.
        if (!this.checkCertificatesCache() && this.isCAcertLoad()) {
            return;
        }
        this.ClearCACertStorage();
        final ArrayList searchPaths = this.getUserCertPath();
        // A count separate from the user indices. It advances even when buildCertInfo returns
        // null, so an unreadable file leaves a gap in CA indices.
        int count = 0;
        for (int i = 0; i < searchPaths.size(); ++i) {
            final String searchPath = (String) searchPaths.get(i);
            final File currentPath = new File(searchPath);
            // A root that is not a directory is skipped whole.
            if (currentPath.isDirectory()) {
                // Under the first marker, CA certificates sit directly in each child directory of
                // the root, not under the per-issuer subdirectory the user loaders read.
                if (searchPath.indexOf(CertificateManager.decodeString(355, -14546, 3)) != -1) {
                    final File searchDir = new File(searchPath);
                    final File[] fileArr = searchDir.listFiles();
                    for (int j = 0; j < fileArr.length; ++j) {
                        final File profileDir = fileArr[j];
                        if (profileDir.isDirectory()) {
                            final File[] certFileArr = profileDir.listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                            for (int x = 0; x < certFileArr.length; ++x) {
                                final String certPath = certFileArr[x].getAbsolutePath();
                                final CertInfo caInfo = this.buildCertInfo(count, certPath);
                                if (caInfo != null) {
                                    this.addCACertStorage(caInfo);
                                }
                                ++count;
                            }
                        }
                    }
                }
                else if (searchPath.indexOf(CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3)) != -1) {
                    final File currentDir = new File(searchPath);
                    if (currentDir.isDirectory()) {
                        final File[] listFiles = currentDir.listFiles();
                        for (int k = 0; k < listFiles.length; ++k) {
                            final File ieProfileDir = listFiles[k];
                            if (ieProfileDir.isDirectory()) {
                                final File[] certFileArr = ieProfileDir.listFiles(CertificateManager.PUBLIC_CERT_FILTER);
                                for (int l = 0; l < certFileArr.length; ++l) {
                                    final String certPath = certFileArr[l].getAbsolutePath();
                                    final CertInfo caInfo = this.buildCertInfo(count, certPath);
                                    if (caInfo != null) {
                                        this.addCACertStorage(caInfo);
                                    }
                                    ++count;
                                }
                            }
                        }
                    }
                }
                else {
                    searchPath.indexOf(CertificateManager.decodeString(116, -14553, 7));
                }
            }
        }
        this.setCAcertLoad(true);
    }
    
    /**
     * Loads one certificate and summarises it. A load failure is printed and gives null, which the
     * callers skip.
     */
    private CertInfo buildCertInfo(final int index, final String certPath) {
        final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
        String col = CertificateManager.decodeString(289, -14506, 0);
        X509Certificate cert = null;
        try {
            // Any exception from loading, such as a missing or malformed file, is printed and
            // makes the result null.
            cert = x509CertificateInfo.loadCertificateFromFile(certPath);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        final String cn = this.getCNfromSubjectDN(cert);
        // The organisation comes from the issuer DN, not the subject DN, and getOValue upper-cases
        // it.
        String oValue = getOValue(CertificateManager.decodeString(162, -14547, 1), cert.getIssuerDN().toString());
        // Issuer names are shown in Korean unless the English locale is set.
        if (!this.getLocale()) {
            oValue = CertUtil.getConvertIssuerLanguageToKorean(oValue);
        }
        // Reads cert_oid, so init must already have run.
        final String certType = this.getCertType(cert);
        final SimpleDateFormat formatter = new SimpleDateFormat(CertificateManager.decodeString(26, -14589, 9));
        // Only the notAfter date is formatted; notBefore is not used here.
        final String expireDate = formatter.format(cert.getNotAfter());
        String certStatus = null;
        // The status is one of two single-character values, since lastIndex is 0. Which one is
        // chosen depends on whether the certificate is valid now.
        if (this.CertValidateCheck(cert)) {
            certStatus = CertificateManager.decodeString(279, -14516, 0);
        }
        else {
            certStatus = CertificateManager.decodeString(266, -14517, 0);
        }
        new StringBuilder().append(CertificateManager.decodeString(184, -14573, 5)).append(index).append(col).append(CertificateManager.decodeString(53, -14585, 4)).append(cn).append(col).append(CertificateManager.decodeString(322, -14573, 6)).append(oValue).append(col).append(CertificateManager.decodeString(150, -14584, CertificateManager.seed & 0x17)).append(certType).append(col).append(CertificateManager.decodeString(342, -14569, 6)).append(expireDate).append(col).append(CertificateManager.decodeString(107, -14569, 7)).append(certStatus);
        String keyPath = null;
        final File certDir = new File(certPath).getParentFile();
        // Looks for the key file in the certificate's own directory. keyPath stays null when none
        // is found. The key named as saveCertificate names it (signCert/signPri, kmCert/kmPri) is
        // taken when it is there; otherwise, of several keys, one named like the certificate up to "Cert".
        final File[] keyFiles = certDir.listFiles(CertificateManager.PUBLIC_KEY_FILTER);
        final String certName = new File(certPath).getName();
        // Example: for signCert.der, cut is 4. The first key file listed is taken, and any later
        // one whose name starts with sign, ignoring case, replaces it; the last such match wins.
        // signPri.key, if present, then overrides them all. With no "cert" in the name, cut is -1:
        // the first key listed stays, unless a file named Pri.key exists.
        final int cut = certName.toLowerCase().indexOf("cert");
        for (int i = 0; i < keyFiles.length; ++i) {
            if (keyPath == null || (cut > 0 && keyFiles[i].getName().regionMatches(true, 0, certName, 0, cut))) {
                keyPath = keyFiles[i].getAbsolutePath();
            }
        }
        final File namedKey = new File(certDir, certName.substring(0, Math.max(cut, 0)) + "Pri.key");
        if (namedKey.isFile()) {
            keyPath = namedKey.getAbsolutePath();
        }
        final String internal = this.getAndroidInternalPath();
        // An entry counts as internal only when its path starts with what getAndroidInternalPath
        // returns. That method returns null in this class, so here every entry is
        // EXTERNAL_STORAGE.
        final int storageType = internal != null && certPath.startsWith(internal) ? CertInfo.INTERNAL_STORAGE : CertInfo.EXTERNAL_STORAGE;
        // The certificate's directory is stored with both paths; keyPath may be null.
        return new CertInfo(index, cn, oValue, certType, certStatus, certDir.getAbsolutePath(), certPath, keyPath, storageType);
    }
    
    /**
     * Builds candidate roots for the running OS and keeps only those that are directories at the
     * time of the call. Their fixed order sets the scan order and so the certificate indices. The
     * branch is chosen by the prefix of an OS system property. The first branch also uses two
     * values from getWindowsEnvironmentValue; the other two use only the home and separator
     * properties.
     */
    private static ArrayList getSearchPaths() {
        final ArrayList searchPaths = new ArrayList();
        final String osName = System.getProperty(CertificateManager.decodeString(298, -14579, 6));
        if (osName.startsWith(CertificateManager.decodeString(209, -14555, 2))) {
            // Either value is null when the lookup fails. Concatenated, null becomes the text
            // null, and the resulting candidate is simply not a directory.
            final String winDir = getWindowsEnvironmentValue(CertificateManager.decodeString(231, -14548, 11));
            final String userHomeDir = System.getProperty(CertificateManager.decodeString(289, -14585, CertificateManager.seed & 0x1A));
            final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
            final String userName = getWindowsEnvironmentValue(CertificateManager.decodeString(220, -14587, 5));
            File currentPath = null;
            currentPath = new File(winDir + fileSep + CertificateManager.decodeString(355, -14546, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(winDir + CertificateManager.decodeString(5, -14500, 5) + fileSep + CertificateManager.decodeString(355, -14546, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + CertificateManager.decodeString(49, -14533, 15) + fileSep + CertificateManager.decodeString(179, -14576, 7) + fileSep + CertificateManager.decodeString(355, -14546, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(CertificateManager.decodeString(151, -14535, 1) + fileSep + CertificateManager.decodeString(352, -14539, 3) + fileSep + CertificateManager.decodeString(201, -14535, 10) + fileSep + CertificateManager.decodeString(244, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(CertificateManager.decodeString(151, -14535, 1) + fileSep + CertificateManager.decodeString(352, -14539, 3) + fileSep + CertificateManager.decodeString(201, -14535, 10) + fileSep + CertificateManager.decodeString(249, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(352, -14539, 3) + fileSep + CertificateManager.decodeString(201, -14535, 10) + fileSep + CertificateManager.decodeString(244, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(352, -14539, 3) + fileSep + CertificateManager.decodeString(201, -14535, 10) + fileSep + CertificateManager.decodeString(249, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(winDir + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3) + fileSep + CertificateManager.decodeString(146, -14573, 6));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(winDir + CertificateManager.decodeString(5, -14500, 5) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3) + fileSep + CertificateManager.decodeString(146, -14573, 6));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(49, -14533, 15) + fileSep + CertificateManager.decodeString(179, -14576, 7) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3) + fileSep + CertificateManager.decodeString(146, -14573, 6));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userName + fileSep + CertificateManager.decodeString(49, -14533, 15) + fileSep + CertificateManager.decodeString(146, -14573, 6) + fileSep + CertificateManager.decodeString(92, -14543, 11) + fileSep + CertificateManager.decodeString(116, -14553, 7));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(49, -14533, 15) + fileSep + CertificateManager.decodeString(179, -14576, 7) + fileSep + CertificateManager.decodeString(146, -14573, 6) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x3DF, -14573, CertificateManager.seed & 0x1F) + fileSep + CertificateManager.decodeString(49, -14533, 15) + fileSep + CertificateManager.decodeString(146, -14573, 6) + fileSep + CertificateManager.decodeString(92, -14543, 11) + fileSep + CertificateManager.decodeString(116, -14553, 7));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
        }
        else if (osName.startsWith(CertificateManager.decodeString(281, -14545, 2))) {
            // Second OS branch: four candidates under the home directory. The first two end in the
            // two layout markers the loaders test for.
            final String userHomeDir = System.getProperty(CertificateManager.decodeString(289, -14585, CertificateManager.seed & 0x1A));
            final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
            File currentPath = null;
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(215, -14544, 6) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x3C0, -14548, 10) + fileSep + CertificateManager.decodeString(355, -14546, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(215, -14544, 6) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x3C0, -14548, 10) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(215, -14544, 6) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x3C0, -14548, 10) + fileSep + CertificateManager.decodeString(234, -14571, 3) + fileSep + CertificateManager.decodeString(CertificateManager.seed, -14567, 10) + fileSep + CertificateManager.decodeString(244, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(215, -14544, 6) + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x3C0, -14548, 10) + fileSep + CertificateManager.decodeString(234, -14571, 3) + fileSep + CertificateManager.decodeString(CertificateManager.seed, -14567, 10) + fileSep + CertificateManager.decodeString(249, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
        }
        else {
            // Any other OS: two roots under the home directory that end in the two layout markers,
            // and two under a fixed prefix.
            final String userHomeDir = System.getProperty(CertificateManager.decodeString(289, -14585, CertificateManager.seed & 0x1A));
            final String fileSep = System.getProperty(CertificateManager.decodeString(279, -14570, 13));
            File currentPath = null;
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(355, -14546, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(CertificateManager.decodeString(17, -14515, 9) + fileSep + CertificateManager.decodeString(CertificateManager.seed, -14567, 10) + fileSep + CertificateManager.decodeString(244, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(CertificateManager.decodeString(17, -14515, 9) + fileSep + CertificateManager.decodeString(CertificateManager.seed, -14567, 10) + fileSep + CertificateManager.decodeString(249, -14567, 5));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
            currentPath = new File(userHomeDir + fileSep + CertificateManager.decodeString(CertificateManager.seed & 0x1A, (CertificateManager.seed & 0x1A) | 0xFFFFC724, 3));
            if (currentPath.isDirectory()) {
                searchPaths.add(currentPath.getAbsolutePath());
            }
        }
        return searchPaths;
    }
    
    /**
     * Runs an external command with three decoded arguments and reads all of its standard output.
     * It parses the output as name=value lines with Properties, then looks envName up with names
     * upper-cased on both sides, so case does not matter. Returns null when the process cannot be
     * started or read, or when the name is absent.
     */
    public static String getWindowsEnvironmentValue(final String envName) {
        final Properties prop = new Properties();
        Properties envVars = null;
        final Runtime r = Runtime.getRuntime();
        InputStream is = null;
        try {
            final Process p = r.exec(new String[]{CertificateManager.decodeString(0, -14567, 6), CertificateManager.decodeString(303, -14515, 1), CertificateManager.decodeString(109, -14583, 2)});
            is = p.getInputStream();
            final StringBuffer buf = new StringBuffer();
            int ch;
            while ((ch = is.read()) >= 0) {
                // Each byte becomes one char. getBytes later re-encodes with the platform charset,
                // and Properties.load reads ISO 8859-1, so only ASCII output round-trips
                // unchanged.
                buf.append((char)ch);
                // backslashes are doubled so that Properties.load keeps them literally
                if ((char)ch == '\\') {
                    // Example: the line Path=C:\x is buffered as Path=C:\\x, which load reads back
                    // as C:\x. Without the doubling, load would treat \x as an escape and drop the
                    // backslash.
                    buf.append((char)ch);
                }
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(buf.toString().getBytes());
            prop.load(bais);
            bais.close();
            envVars = new Properties();
            final Enumeration names = prop.keys();
            while (names.hasMoreElements()) {
                final String name = (String) names.nextElement();
                final String value = prop.getProperty(name);
                // Upper-casing the keys makes the final lookup case-insensitive. Of two names that
                // differ only in case, the one enumerated last is kept.
                envVars.setProperty(name.toUpperCase(), value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // The output stream is closed whatever happened; a failure to close is ignored.
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {}
            }
        }
        return envVars.getProperty(envName.toUpperCase());
    }
    
    /**
     * Looks up the certificate's OID, as normalised by x509CertificateInfo.getCertOID, among the
     * cert_oid entries and returns the matching type name. It returns a decoded default when no
     * entry matches. init must have set cert_oid to a non-null array first.
     */
    public String getCertType(final X509Certificate x509) {
        final String normalizeOID = x509CertificateInfo.getCertOID(x509);
        String certTypeStr = CertificateManager.decodeString(CertificateManager.seed | 0x43, 0, 5);
        for (int i = 0; i < this.cert_oid.length; ++i) {
            // idx is the first delimiter. For an entry of 20 characters with the delimiter at 9,
            // the OID is characters 0 to 8 and the type is characters 10 to 18; the final
            // character is dropped.
            final int idx = this.cert_oid[i].indexOf(CertificateManager.decodeString(CertificateManager.seed & 0x3C0, -14559, 0));
            final String enumOID = this.cert_oid[i].substring(0, idx);
            String enumCertType = this.cert_oid[i].substring(idx + 1, this.cert_oid[i].length() - 1);
            try {
                // The type text is encoded under one decoded charset name and decoded under
                // another. An unsupported name is logged, and the text is kept as read.
                enumCertType = new String(enumCertType.getBytes(CertificateManager.decodeString(CertificateManager.charCodeTable[1] - 1, -14524, 5)), CertificateManager.decodeString(262, -14585, 4));
            }
            catch (UnsupportedEncodingException e) {
            	IniSafeLog.error(e.toString(), e);
            }
            // The first matching entry wins; a later entry with the same OID is never reached.
            if (enumOID.equals(normalizeOID)) {
                certTypeStr = enumCertType;
                break;
            }
        }
        return certTypeStr;
    }
    
    /**
     * Tries four three-character markers in a fixed order and returns the text after the first one
     * present, up to the next delimiter. That is the same one-character delimiter getOValue uses.
     * A marker earlier in the list wins even if a later one appears earlier in the DN. Without any
     * marker the whole DN is returned. A found marker must have the delimiter somewhere after it.
     */
    public String getCNfromSubjectDN(final X509Certificate x509) {
        final String subjectStr = x509.getSubjectDN().toString();
        IniSafeLog.debug(CertificateManager.decodeString(69, -14538, CertificateManager.seed & 0x1A) + subjectStr);
        String name = null;
        if (subjectStr.indexOf(CertificateManager.decodeString(266, -14535, 2)) != -1) {
            final int index = subjectStr.indexOf(CertificateManager.decodeString(266, -14535, 2));
            // index + 3 skips the marker. With the marker at 0 and the next delimiter at 12, the
            // name is characters 3 to 11.
            name = subjectStr.substring(index + 3, subjectStr.indexOf(CertificateManager.decodeString(281, -14512, 0), index));
        }
        else if (subjectStr.indexOf(CertificateManager.decodeString(264, -14567, 2)) != -1) {
            final int index = subjectStr.indexOf(CertificateManager.decodeString(264, -14567, 2));
            name = subjectStr.substring(index + 3, subjectStr.indexOf(CertificateManager.decodeString(281, -14512, 0), index));
        }
        else if (subjectStr.indexOf(CertificateManager.decodeString(302, -14547, 2)) != -1) {
            final int index = subjectStr.indexOf(CertificateManager.decodeString(302, -14547, 2));
            name = subjectStr.substring(index + 3, subjectStr.indexOf(CertificateManager.decodeString(281, -14512, 0), index));
        }
        else if (subjectStr.indexOf(CertificateManager.decodeString(300, -14579, 2)) != -1) {
            final int index = subjectStr.indexOf(CertificateManager.decodeString(300, -14579, 2));
            name = subjectStr.substring(index + 3, subjectStr.indexOf(CertificateManager.decodeString(281, -14512, 0), index));
        }
        else {
            name = subjectStr;
        }
        return name;
    }
    
    /**
     * Returns the upper-cased text that follows the two-character marker oVal, up to the next
     * delimiter at or after the marker. With oVal at 10 and the delimiter at 15, the value is
     * characters 12 to 14. The DN must contain oVal with the delimiter somewhere after it.
     */
    public static String getOValue(final String oVal, final String subjectDN) {
        final String comma = CertificateManager.decodeString(281, -14512, 0);
        final int index = subjectDN.indexOf(oVal);
        String temp = subjectDN.substring(index + 2, subjectDN.indexOf(comma, index));
        temp = temp.toUpperCase();
        return temp;
    }
    
    /**
     * Returns true only when checkValidity passes against the current time. An expired or
     * not-yet-valid certificate is logged and gives false.
     */
    public boolean CertValidateCheck(final X509Certificate x509) {
        boolean validate = false;
        try {
            x509.checkValidity();
            validate = true;
        }
        catch (CertificateExpiredException e) {
        	IniSafeLog.error(e.toString());
        }
        catch (CertificateNotYetValidException e) {
        	IniSafeLog.error(e.toString());
        }
        return validate;
    }
    
    /**
     * Returns the manager's own list, so changes made by a caller show up here and the next user
     * load clears them.
     */
    public ArrayList getCertList() {
        return this.certList;
    }
    
    /**
     * Returns the manager's own CA list; the next CA rescan clears it.
     */
    public ArrayList getCaCertList() {
        return this.caCertList;
    }
    
    /**
     * Message digest and cipher for the subclasses' key and import work.
     */
    protected com.lordara.core.crypto.INIMessageDigest iniMD = new com.lordara.core.crypto.INIMessageDigest();
    protected com.lordara.core.crypto.INICipher inicipher = new com.lordara.core.crypto.INICipher();
    /**
     * Field initialisers, so these lists exist before any constructor body starts the loads.
     */
    private ArrayList kmCertList = new ArrayList();
    private ArrayList gpkiEncCertList = new ArrayList();
    /**
     * Load flags. The loaders set them, and reloadCertList clears all three together; each one
     * guards one kind of rescan.
     */
    private boolean allCertLoad = false;
    private boolean userCertLoad = false;
    private boolean caCertLoad = false;

    /**
     * Lists one user certificate when its issuer passes the issuer-DN filter, with the KM pair of
     * its directory under the same index (GPKI encryption pairs in the GPKI list). Returns whether
     * it was listed.
     */
    private boolean addUserCert(final int index, final String certPath) {
        X509Certificate cert = null;
        try {
            cert = x509CertificateInfo.loadCertificateFromFile(certPath);
        }
        catch (Exception e) {
            IniSafeLog.error(e.toString(), e);
            return false;
        }
        try {
            if (!CertUtil.isMatchedFullCertByFilter(cert, InternalCertificateManager.getIssuerDnFilter())) {
                return false;
            }
        }
        catch (Exception e) {
            // A filter that is not a DN list cannot judge the certificate, which is kept.
            IniSafeLog.error(e.toString());
        }
        // buildCertInfo reads the file a second time. The entry's index is the caller's count,
        // which the KM entry below shares.
        this.addCertStorage(this.buildCertInfo(index, certPath));
        // Only a file with exactly this name, in the same directory, counts as the pair; no other
        // names are tried.
        final File kmCert = new File(new File(certPath).getParentFile(), "kmCert.der");
        final CertInfo kmInfo = kmCert.isFile() ? this.buildCertInfo(index, kmCert.getAbsolutePath()) : null;
        if (kmInfo != null) {
            // The signing certificate, not the KM one, decides whether the pair goes to the GPKI
            // list or the KM list.
            if (CertUtil.isGPKICert(cert)) {
                this.addGPKIEncCertStorage(kmInfo);
            }
            else {
                this.addKMCertStorage(kmInfo);
            }
        }
        // Returns true even when no KM pair exists; loadAllUserCert advances its count on this
        // result.
        return true;
    }

    /**
     * Empties the user-side lists only; the CA list and all load flags stay as they are.
     */
    protected void clearCertificatesCache() {
        this.certList.clear();
        this.kmCertList.clear();
        this.gpkiEncCertList.clear();
    }

    /**
     * The lists are made with the manager, so the cache is never missing here.
     */
    protected boolean checkCertificatesCache() {
        return false;
    }

    /**
     * Root of the external storage (SD card), or null when it is not mounted.
     */
    protected String getAndroidSdcardPath() {
        return AndroidExternalStorage.isAvailable() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
    }

    /**
     * App storage; the base has no Context, so null.
     */
    protected String getAndroidInternalPath() {
        return null;
    }

    /**
     * Root that certificates are written under: external storage if mounted, else app storage.
     */
    protected String getAndroidPathByPriority() {
        // The result always ends in File.separator, so callers such as saveCertificate append a
        // name directly.
        final String root = AndroidExternalStorage.isAvailable() ? this.getAndroidSdcardPath() : this.getAndroidInternalPath();
        return root + File.separator;
    }

    /**
     * Loaders add entries only through these methods, so an override sees each entry as it is
     * found.
     */
    protected void addCertStorage(final CertInfo certInfo) {
        this.certList.add(certInfo);
    }

    protected void addCACertStorage(final CertInfo certInfo) {
        this.caCertList.add(certInfo);
    }

    protected void addKMCertStorage(final CertInfo certInfo) {
        this.kmCertList.add(certInfo);
    }

    protected void addGPKIEncCertStorage(final CertInfo certInfo) {
        this.gpkiEncCertList.add(certInfo);
    }

    /**
     * Called only by loadCACert, just before it rescans.
     */
    protected void ClearCACertStorage() {
        this.caCertList.clear();
    }

    /**
     * KM (encryption) certificates; each has the index of its signing certificate.
     */
    public ArrayList getKMCertList() {
        return this.kmCertList;
    }

    /**
     * GPKI encryption certificates; each has the index of its signing certificate.
     */
    public ArrayList getGPKIEncCertList() {
        return this.gpkiEncCertList;
    }

    /**
     * true for English names, false (the base) for Korean.
     */
    protected boolean getLocale() {
        return false;
    }

    /**
     * Only resets the flags. The lists keep their entries until the next load replaces them, and
     * no load starts here.
     */
    protected void reloadCertList() {
        this.allCertLoad = false;
        this.userCertLoad = false;
        this.caCertLoad = false;
    }

    protected boolean isAllCertLoad() {
        return this.allCertLoad;
    }

    protected boolean isUserCertLoad() {
        return this.userCertLoad;
    }

    protected boolean isCAcertLoad() {
        return this.caCertLoad;
    }

    protected void setAllCertLoad(final boolean flag) {
        this.allCertLoad = flag;
    }

    protected void setUserCertLoad(final boolean flag) {
        this.userCertLoad = flag;
    }

    protected void setCAcertLoad(final boolean flag) {
        this.caCertLoad = flag;
    }

    protected String getClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Roots to scan: those getSearchPaths finds, plus the NPKI root on external storage when it
     * is mounted.
     */
    protected ArrayList getUserCertPath() {
        // getSearchPaths returns a new list on each call, so adding to it here affects nothing
        // shared.
        final ArrayList paths = getSearchPaths();
        if (AndroidExternalStorage.isAvailable()) {
            // The external storage root joined with the first layout's marker directory. If it
            // exists, it is appended after every OS candidate, so its certificates are scanned and
            // indexed last.
            final File sdcard = new File(this.getAndroidSdcardPath(), CertificateManager.decodeString(355, -14546, 3));
            if (sdcard.isDirectory()) {
                paths.add(sdcard.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * i is a position in certList; any value outside 0 to size - 1 gives null instead of an
     * exception.
     */
    private CertInfo getUserCert(final int i) {
        final ArrayList list = this.getCertList();
        return i >= 0 && i < list.size() ? (CertInfo) list.get(i) : null;
    }

    /**
     * Pairs entries by CertInfo.index rather than by position, because addUserCert gives the KM
     * entry its signing entry's index. The KM list is searched before the GPKI list, and the first
     * match is returned. After loadUserCert, position i and that index can differ.
     */
    private CertInfo getUserKMCert(final int i) {
        final CertInfo sign = this.getUserCert(i);
        final ArrayList[] lists = {this.getKMCertList(), this.getGPKIEncCertList()};
        for (int l = 0; sign != null && l < lists.length; ++l) {
            for (int k = 0; k < lists[l].size(); ++k) {
                if (((CertInfo) lists[l].get(k)).index == sign.index) {
                    return (CertInfo) lists[l].get(k);
                }
            }
        }
        return null;
    }

    /**
     * Signing certificate path of certList entry i, or null.
     */
    public String getUserCertificatePath(final int i) {
        final CertInfo info = this.getUserCert(i);
        return info == null ? null : info.certPath;
    }

    /**
     * Signing key path of certList entry i, or null.
     */
    public String getUserPrivateKeyPath(final int i) {
        final CertInfo info = this.getUserCert(i);
        return info == null ? null : info.privKeyPath;
    }

    /**
     * KM certificate path of certList entry i, or null when it has none.
     */
    public String getUserKMCertificatePath(final int i) {
        final CertInfo info = this.getUserKMCert(i);
        return info == null ? null : info.certPath;
    }

    /**
     * KM key path of certList entry i, or null when it has none.
     */
    public String getUserKMPrivateKeyPath(final int i) {
        final CertInfo info = this.getUserKMCert(i);
        return info == null ? null : info.privKeyPath;
    }

    /**
     * {certificate path, key path} of certList entry i, or null.
     */
    public String[] getSeletedUserKey(final int i) {
        // A new array on each call; its key path may be null when no key file was found.
        final CertInfo info = this.getUserCert(i);
        return info == null ? null : new String[]{info.certPath, info.privKeyPath};
    }

    /**
     * Writes the certificate and its key file in the NPKI layout under getAndroidPathByPriority():
     * NPKI/(issuer CA)/USER/(subject DN)/signCert.der and signPri.key, or kmCert.der and kmPri.key
     * for an encryption certificate. It is listed after the next load.
     */
    public void saveCertificate(final X509Certificate cert, final byte[] privateKey) throws Exception {
        // The CA directory is named from the issuer's organisation value, the same one
        // buildCertInfo shows before any Korean conversion.
        final String oValue = getOValue(CertificateManager.decodeString(162, -14547, 1), cert.getIssuerDN().toString());
        String caDir = oValue;
        // A case-insensitive match to certDirNames gives the written directory the spelling the
        // user loaders scan. With no match, the value is used as is, and the user loaders, which
        // walk only certDirNames, do not look there.
        for (int i = 0; i < this.certDirNames.length; ++i) {
            if (this.certDirNames[i].equalsIgnoreCase(oValue)) {
                caDir = this.certDirNames[i];
            }
        }
        // The leaf directory is the subject's X.500 name as getName returns it, so each subject
        // gets its own directory.
        final File dir = new File(this.getAndroidPathByPriority() + CertificateManager.decodeString(355, -14546, 3) + File.separator + caDir + File.separator + CertificateManager.decodeString(95, -14553, 3), cert.getSubjectX500Principal().getName());
        dir.mkdirs();
        // The prefix sets the file names, and so the key name buildCertInfo looks for:
        // signCert.der with signPri.key, kmCert.der with kmPri.key. addUserCert pairs a km
        // certificate with a sign one only when both were saved for the same subject name and land
        // in one directory.
        final String pair = CertUtil.isSignCert(cert) ? "sign" : "km";
        final byte[][] data = {cert.getEncoded(), privateKey};
        final String[] names = {pair + "Cert.der", pair + "Pri.key"};
        for (int i = 0; i < names.length; ++i) {
            // A file with the same name is replaced. Each stream is closed even if its write
            // fails.
            final FileOutputStream out = new FileOutputStream(new File(dir, names[i]));
            try {
                out.write(data[i]);
            }
            finally {
                out.close();
            }
        }
        // Clears the flags so the next loadAllUserCert and loadCACert calls rescan.
        this.reloadCertList();
    }

    public static void main(final String[] args) throws Exception {
    }
    
    // Decodes lastIndex + 1 characters: the first comes from base, each further one from
    // the previous character and the next entry of the table, starting at 365 - position.
    private static String decodeString(final int position, final int base, final int lastIndex) {
        final short[] charset = CertificateManager.charCodeTable;
        // Length is lastIndex + 1. A lastIndex of 0 gives one character and reads no table entry.
        final char[] result = new char[lastIndex + 1];
        // Table entries 365 - position through 364 - position + lastIndex are read, so that range
        // must lie inside charCodeTable.
        int tableIndex = 365 - position;
        int code = -14468 - base;
        for (int i = 0; ; ++i) {
            result[i] = (char) code;
            // The check comes after storing, so exactly lastIndex + 1 characters are written.
            if (i == lastIndex) {
                return new String(result);
            }
            // Each step subtracts a table entry and adds 1456. An entry of 1456 repeats the
            // previous character, 1455 raises it by one, and 1457 lowers it by one.
            code = code - charset[tableIndex] + 1456;
            ++tableIndex;
        }
    }
}
