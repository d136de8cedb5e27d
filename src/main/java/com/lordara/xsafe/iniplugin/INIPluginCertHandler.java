/*
 * Issues and updates certificates against several CA servers over CMP, and handles local key-file
 * tasks: password checks, password changes, PKCS#12 export and import, and PKCS#10 request
 * building. Each public entry point takes a CA type code and picks a vendor-specific PKICMP
 * client. It builds the client's URI from a decoded prefix plus host and port, runs that vendor's
 * request sequence, and copies the returned certificates and encrypted private keys into a
 * CMPResult. Issue paths use the instance key-entry fields, while the static update paths decode
 * their own copies, so the setters affect issuing only. Most messages, names and URI parts are
 * rebuilt at run time by decodeString from STRING_DATA and stringSeed, so changing either moves
 * every call that uses them.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.asn1.AlgorithmID;
import com.lordara.pki.pkcs10.CertificationRequest;
import com.lordara.pki.util.Hex;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.PKICMP;
import com.lordara.pkix.cmp.client.PKICMPAdapter;
import com.lordara.pkix.cmp.client.PKICMP_SignGate;
import com.lordara.pkix.cmp.client.PKICMP_SignKorea;
import com.lordara.pkix.cmp.client.PKICMP_YesSign;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.rsa.RSAKeyPairGenerator;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.util.X509CertImpl;
import com.lordara.xsafe.util.mlog.IniSafeLog;
import com.lordara.xsafe.util.x509CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The only per-instance state is the three key-entry strings handed to every CMP client as its
 * local store entry. The lookup tables and logger are static and are filled once when the class
 * loads.
 */
public class INIPluginCertHandler{
    /**
     * Decoded at construction, after class initialization has filled STRING_DATA. The alias names
     * the store entry that requestIR fills and that getUserCert and the key getters read back, so
     * both ends of an issue call see this one field.
     */
    private String keyEntryAlias	= decodeString(STRING_DATA[214], 3, -13973);
    /**
     * Passed with the alias to every request and key getter. setKeyEntryPass replaces it for later
     * issue calls on this instance only.
     */
    private String keyEntryPass		= decodeString(71, 7, -14005);
    /**
     * Owner value given to requestIR, requestKRR and requestKUR. No setter exists, and the
     * IssueCertificate_Lordara path passes a separately decoded owner instead.
     */
    private String keyEntryOwner	= decodeString(123, 12, -13937);
    
    /**
     * Seven decoded entries, filled in the static block.
     */
    public static final String []caList;
    /**
     * Four decoded markers, filled in the static block. getBaseFolder searches for them in index
     * order inside an upper-cased system property value.
     */
    public static final String [] osNameList;
    /**
     * Plain public constants. getBaseFolder builds its result from decoded text rather than from
     * these paths.
     */
    public static final String windowBaseCertDir = "C:/Program Files/NPKI";
    public static final String macBaseCertDir = "/Library/Preferences/NPKI";
    public static final String linuxBaseCertDir = "/NPKI";
    public static final String certFileName = "signCert.der";
    public static final String certKeyFileName = "signPri.key";
    
    /**
     * Five CA names indexed by type minus 1, so YESSIGN (1) reads caName[0] and SIGNGATE (5) reads
     * caName[4]. A type outside 1 to 5 throws ArrayIndexOutOfBoundsException wherever the index is
     * taken, including while building the unsupported-type message.
     */
    public static final String []caName;
    
    public static INISAFEXSAFE xsafe_logger;
    
    /**
     * CA type codes, also used as the 1-based index into caName. INITECHCA (4) has no issue or
     * update branch here, so the dispatchers send it to their unsupported-type exception.
     */
    public static final int YESSIGN = 1;
    public static final int CORSSCERT = 2;
    public static final int SIGNKOREA = 3;
    public static final int SIGNGATE = 5;
    public static final int INITECHCA = 4;
    
    // Encoded string table, read by decodeString(); some entries are also used as numeric offsets.
    private static final short[] STRING_DATA = {113, -122, 34, -120, 828, 845, 798, 869, 870, 828, 830, 812, 794, 862, 841, 830,
            817, 825, 831, 822, 826, 847, 813, 822, 822, 840, 842, 796, 850, 826, 835, 840, 828, 824, 774, 817, 828,
            829, 832, 823, 834, 813, 828, 815, 887, 810, 870, 828, 830, 812, 794, 862, 841, 830, 817, 825, 831, 822,
            826, 847, 813, 822, 822, 840, 842, 796, 850, 826, 835, 758, 829, 880, 826, 838, 810, 826, 814, 841, 762,
            837, 819, 837, 826, 822, 826, 818, 826, 835, 793, 864, 831, 815, 824, 813, 828, 815, 887, 822, 855, 816,
            825, 847, 813, 794, 862, 841, 830, 817, 825, 831, 822, 826, 847, 813, 822, 816, 850, 826, 835, 793, 864,
            831, 815, 824, 771, 829, 880, 829, 829, 829, 829, 829, 823, 829, 829, 829, 829, 829, 829, 815, 897, 837,
            817, 843, 835, 819, 832, 813, 827, 803, 854, 848, 765, 802, 865, 823, 839, 813, 826, 833, 791, 826, 815,
            913, 826, 814, 841, 781, 862, 841, 830, 770, 802, 248, 960, 7408, 11556, -16420, -3271, 11231, 11772,
            -20680, 7832, 3176, 12984, -20519, 3803, 19226, 802, 813, 828, 815, 887, 810, 870, 828, 830, 812, 794, 862,
            841, 830, 817, 825, 831, 822, 826, 847, 813, 822, 816, 850, 826, 835, 789, 854, 847, 813, 767, 829, 880,
            833, 823, 839, 813, 826, 833, 851, 800, 826, 818, 826, 835, 821, 822, 847, 813, 794, 826, 825, 833, 835,
            831, 808, 842, 828, 818, 826, 835, 832, 759, 892, 815, 840, 820, 828, 845, 798, 869, 870, 828, 830, 812,
            794, 862, 841, 830, 817, 825, 831, 822, 826, 847, 813, 822, 816, 850, 826, 835, 793, 864, 831, 815, 824,
            828, 845, 798, 887, 822, 855, 816, 825, 847, 813, 794, 862, 841, 830, 817, 825, 831, 822, 826, 847, 813,
            822, 816, 850, 826, 835, 789, 854, 847, 813, 767, 829, 880, 828, 845, 798, 869, 870, 828, 830, 812, 794,
            862, 841, 830, 817, 825, 831, 822, 826, 847, 813, 822, 816, 850, 826, 835, 789, 854, 847, 813, 826, 814,
            841, 760, 886, 835, 826, 820, 815, 913, 826, 814, 841, 783, 869, 817, 796, 862, 841, 830, 770, 802, 875,
            825, 832, 828, 780, 862, 841, 830, 813, 828, 815, 887, 810, 870, 828, 830, 812, 794, 862, 841, 830, 817,
            825, 831, 822, 826, 847, 813, 822, 816, 850, 826, 835, 793, 864, 831, 815, 824, 771, 829, 880, 850, 826,
            835, 793, 864, 831, 815, 824, 828, 845, 798, 887, 822, 855, 816, 825, 847, 813, 794, 862, 841, 830, 817,
            825, 831, 822, 826, 847, 813, 822, 822, 840, 842, 796, 850, 826, 835, 758, 829, 880, 828, 845, 798, 887,
            822, 855, 816, 825, 847, 813, 794, 862, 841, 830, 817, 825, 831, 822, 826, 847, 813, 822, 816, 850, 826,
            835, 793, 864, 831, 815, 824, 771, 829, 880, 857, 857, 821, 844, 811, 845, 835, 754, 861, 862, 815, 829,
            827, 841, 815, 837, 817, 830, 842, 760, 859, 830, 823, 826, 819, 817, 861, 862, 825, 820, 839, 811, 840,
            751, 866, 863, 831, 821, 842, 760, 859, 830, 823, 826, 823, 820, 844, 780, 842, 827, 812, -13536, -2448,
            18468, -16597, 18253, -20680, 7832, 3176, 12984, -15367, 912, 2011, 15756, -15283, -4352, 11167, -3100, -15,
            -3249, 856, 20614, 816, 830, 826, 814, 841, 781, 862, 841, 830, 770, 802, 833, 823, 839, 813, 826, 833, 823,
            826, 817, 826, 846, 850, 826, 835, 815, 897, 837, 817, 843, 835, 819, 832, 813, 827, 803, 854, 848, 765,
            808, 842, 828, 818, 826, 835, 785, 826, 814, 833, 818, 839, 836, 824, 763, 840, 852, 825, 825, 814, 875,
            826, 762, 881, 791, 819, 839, 872, 800, 797, 842, 830, 810, 818, 826, 835, 798, 862, 819, 769, 889, 822,
            848, 818, 826, 835, 785, 862, 841, 830, 758, 882, 829, 841, 858, 811, 831, 829, 810, 850, 826, 835, 813,
            828, 815, 887, 822, 855, 816, 825, 847, 813, 794, 862, 841, 830, 817, 825, 831, 822, 826, 847, 813, 822,
            816, 850, 826, 835, 789, 854, 847, 813, 767, 829, 880, 825, 832, 824, 838, 824, 824, 826, 831, 828, 830,
            830, 827, 833, 817, 831, 825, 831, 825, 835, 76, 4548, -2140, 14748, -14234, -3962, 20680, 863, 826, -13696,
            -4481, 856, 20614, 822, 855, 826, 821, 802, 815, 913, 826, 814, 841, 789, 862, 786, 862, 841, 830, 770, 802,
            1377, -1349, 16960, -16584, -2775, 6915, 15756, -15283, -4352, 11167, -3100, -15, -3249, 856, 20614, 821,
            823, 843, 813, 828, 815, 887, 822, 855, 816, 825, 847, 813, 794, 862, 841, 830, 817, 825, 831, 822, 826,
            847, 813, 822, 822, 840, 842, 796, 850, 826, 835, 758, 829, 880, 838, 831, 774, 817, 828, 858, 814, 841,
            828, 828, 828, 828, 828, 828, 828, 843, 825, 832, 828, 780, 862, 841, 830, 828, 835, 818, 832, 827, 836,
            817, 835, 828, 821, 831, 830, 834, 815, 897, 837, 817, 843, 835, 819, 832, 813, 827, 797, 869, 817, 804,
            854, 848, 765, 802, 859, 830, 823, 826, 815, 876, 823, 820, 844, 794, 827, 812, 873, 852, 842, 828, 810,
            834, 826, 759, 854, 802};
    // Mixed into the offsets and keys passed to decodeString().
    private static int stringSeed = 84;
    
    static {
        // While stringSeed stays 84, stringSeed & 0x1ef is 68 and stringSeed | 0xffffc921 is
        // -13963. This block must stay below the STRING_DATA and stringSeed declarations, because
        // static initializers run in text order and decodeString reads both.
        caList = new String[]{decodeString(stringSeed & 0x1ef, 3, stringSeed | 0xffffc921), decodeString(239, 6, -14009), decodeString(363, 8, -13955),
                decodeString(78, 3, stringSeed | 0xffffc921), decodeString(569, 6, -13966), decodeString(404, 8, -13971), decodeString(643, 8, -13972)};
        // Order matters: getBaseFolder tests osNames[0] first, then osNames[1], then osNames[2]
        // and osNames[3] together.
        String[] osNames = new String[4];
        // stringSeed | 0x201 evaluates to 597.
        osNames[0] = decodeString(stringSeed | 0x201, 6, -13975);
        osNames[1] = decodeString(550, 2, -13965);
        // stringSeed & 0xf is 4, so the next decode yields five characters, using key 4 |
        // 0xffffc970 = -13964.
        int osLength = stringSeed & 0xf;
        osNames[2] = decodeString(235, osLength, osLength | 0xffffc970);
        osNames[3] = decodeString(749, 3, -13973);
        osNameList = osNames;
        // Entries follow the type codes, because each vendor path sends caName[type-1] as the CA
        // name.
        String[] names = new String[5];
        names[0] = decodeString(589, 8, -14009);
        // Both the offset and the length here come from a table entry, so editing STRING_DATA
        // moves this decode as well as changing its contents.
        int nameStart = STRING_DATA[228] - 1;
        int nameLength = nameStart & 0x28;
        names[1] = decodeString(nameStart, nameLength, nameLength | 0xffffc955);
        // stringSeed - 3 is 81. The next line's key, stringSeed | 0xffffc923, is -13961.
        names[2] = decodeString(stringSeed - 3, 8, -14003);
        names[3] = decodeString(150, 8, stringSeed | 0xffffc923);
        names[4] = decodeString(226, 9, -14003);
        caName = names;
        // Created last, after all the name tables are in place.
        xsafe_logger = new INISAFEXSAFE();
    }
    
    /**
     * Entry point for issuing from the YESSIGN path without an adapter. A null userPassword throws
     * NullPointerException in toCharArray before any network work. On the char[] route, a null
     * password instead just skips the private key.
     */
    public CMPResult IssueCertificate_YesSign(String ip, int port, String admin, String adminPassword, String userPassword, int type) 
    {
        return issueYesSignCertificate(ip, port, admin, adminPassword, userPassword.toCharArray(), type, null);
    }

    /**
     * Shared by YESSIGN and CORSSCERT. Fetches the CA certificate for caName[type-1], sends an
     * initialization request that stores the new certificate and key under keyEntryAlias, then
     * reads them back by that alias. CMPException failures copy the error, class and method codes.
     * Any other exception sets only the message, so callers should check isSuccess rather than the
     * codes.
     */
    private CMPResult issueYesSignCertificate(String ip, int port, String admin, String adminPassword, char[] userPW, int type, PKICMPAdapter adapter) 
    {
        IniSafeLog.debug(decodeString(37, 31, -13948));
        
        CMPResult result = new CMPResult();
            
        try {
            // The endpoint is a decoded prefix, then the host, a decoded separator, and the port.
            // The same pattern is used by every vendor path except the Lordara one.
            String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
            URI u = new URI(uri);    
            PKICMP_YesSign cmp = new PKICMP_YesSign(1, u);
            // Both steps run on this one client instance: the CA certificate fetch first, then the
            // initialization request. The getters below read what requestIR left under
            // keyEntryAlias.
            cmp.requestGetCACert(caName[type-1], admin , adminPassword);
            cmp.requestIR(keyEntryAlias, keyEntryPass, keyEntryOwner, caName[type-1] ,admin , adminPassword, 1, adapter);
            
            // The certificate is looked up by alias, so this must be the same alias passed to
            // requestIR above.
            byte [] userCert = cmp.getUserCert(keyEntryAlias);
            result.setUserCert(userCert);
            IniSafeLog.debug(decodeString(158, 11, -13933)+Hex.dumpHex(userCert));
            
            // A null userPW, for example from ReIssueCertificate with an adapter, skips key
            // export. The result is still marked successful, carrying only the certificate.
            if(userPW != null){
                byte [] key = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPW);
                IniSafeLog.debug(decodeString(135, -STRING_DATA[550], -13933)+Hex.dumpHex(key));
                result.setEncPrivateKey(key);
            }
            
            // stringSeed | 0x28a is 734, and the length is the negated table entry at 550. The
            // same call closes every issue and update path.
            IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
            result.setSuccess(true);

            IniSafeLog.debug(decodeString(0, 27, -13933));
            
        } catch (CMPException e) {
            // CMPException supplies a guide message plus error, class and method codes. All of
            // them are copied so the caller can see which stage reported the failure.
            result.setSuccess(false);
            result.setErrorMsg(e.getGuideMessage());
            result.setErrorCode(e.getErrorCode());
            result.setClassCode(e.getClassCode());
            result.setMethodCode(e.getMethodCode());
            result.setEx(e);
            // Failures come back through the returned result and are not rethrown. The stack trace
            // goes only to standard error.
            e.printStackTrace();
        
        }catch(Exception e){
            // Other exceptions leave the codes unset and put toString() in the message. Examples
            // are a URI the URI class rejects, or an out-of-range type hitting caName[type-1]
            // inside the try.
            result.setSuccess(false);
            result.setErrorMsg(e.toString());
            result.setEx(e);
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Converts the password to char[] and delegates. A null password throws NullPointerException
     * here.
     */
    public CMPResult IssueCertificate_SignKorea(String ip, int port, String admin, String adminPassword, String userPassword, int type) 
    {
        return IssueCertificate_SignKorea(ip,port,admin,adminPassword,userPassword.toCharArray(),type);
    }
    
    /**
     * Same CA-fetch, initialization-request and read-back sequence as the YESSIGN path. It takes
     * no adapter, and it always asks for the encrypted private key rather than skipping it on a
     * null password.
     */
    public CMPResult IssueCertificate_SignKorea(String ip, int port, String admin, String adminPassword, char [] userPassword, int type) 
    {
        IniSafeLog.debug(decodeString(371, 33, -13948));
        
        CMPResult result = new CMPResult();
            
        try {
            String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
            URI u = new URI(uri);    
            PKICMP_SignKorea cmp = new PKICMP_SignKorea(1, u);
            cmp.requestGetCACert(caName[type-1], admin , adminPassword);
            // This client's requestIR takes no adapter argument. Its trailing 1 matches the other
            // single-certificate vendors.
            cmp.requestIR(keyEntryAlias, keyEntryPass, keyEntryOwner, caName[type-1] ,admin , adminPassword, 1);
            
            byte [] userCert = cmp.getUserCert(keyEntryAlias);
            result.setUserCert(userCert);
            IniSafeLog.debug(decodeString(158, 11, -13933)+Hex.dumpHex(userCert));
            
            byte [] key = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
            IniSafeLog.debug(decodeString(135, -STRING_DATA[550], -13933)+Hex.dumpHex(key));
            result.setEncPrivateKey(key);
            
            IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
            result.setSuccess(true);

            IniSafeLog.debug(decodeString(251, 29, -13933));
            
        } catch (CMPException e) {
            result.setSuccess(false);
            result.setErrorMsg(e.getGuideMessage());
            result.setErrorCode(e.getErrorCode());
            result.setClassCode(e.getClassCode());
            result.setMethodCode(e.getMethodCode());
            result.setEx(e);
            e.printStackTrace();
        
        }catch(Exception e){
            result.setSuccess(false);
            result.setErrorMsg(e.toString());
            result.setEx(e);
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * sameAuth chooses a key recovery request instead of a fresh initialization request. This
     * overload only converts the password.
     */
    public CMPResult IssueCertificate_SignGate(String ip, int port, String admin, String adminPassword, String userPassword, int type, boolean sameAuth) 
    {
        return IssueCertificate_SignGate(ip,port,admin,adminPassword,userPassword.toCharArray(),type,sameAuth);
    }
    
    /**
     * Issues a pair of certificates, a signing one and a KM one, both read back by the same alias.
     * It fills userCert, userKmCert, encPrivateKey and kmEncPrivateKey, and both keys are
     * encrypted with the same userPassword. ReIssueCertificate sends SIGNGATE here with sameAuth
     * true; IssueCertificate sends it with false.
     */
    public CMPResult IssueCertificate_SignGate(String ip, int port, String admin, String adminPassword, char [] userPassword, int type, boolean sameAuth) 
    {
        IniSafeLog.debug(decodeString(185, 32, -13948));
        
        CMPResult result = new CMPResult();
            
        try {
            String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
            URI u = new URI(uri);    
            PKICMP_SignGate cmp = new PKICMP_SignGate(1, u);
            cmp.requestGetCACert(caName[type-1], admin , adminPassword);
            
            // requestKRR and requestIR take identical arguments here. Both end with 2, where the
            // single-certificate vendors pass 1.
            if(sameAuth){
                cmp.requestKRR(keyEntryAlias, keyEntryPass, keyEntryOwner, caName[type-1] ,admin , adminPassword, 2);
            }else{
                cmp.requestIR(keyEntryAlias, keyEntryPass, keyEntryOwner, caName[type-1] ,admin , adminPassword, 2);
            }
            
            byte [] userCert = cmp.getUserCert(keyEntryAlias);
            result.setUserCert(userCert);
            IniSafeLog.debug(decodeString(158, 11, -13933)+Hex.dumpHex(userCert));
            
            byte [] userKmCert = cmp.getUserEncCert(keyEntryAlias);
            result.setUserKmCert(userKmCert);
            // stringSeed | 0x109 is 349.
            IniSafeLog.debug(decodeString(stringSeed | 0x109, 14, -13933)+Hex.dumpHex(userKmCert));
            
            byte [] key = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
            IniSafeLog.debug(decodeString(135, -STRING_DATA[550], -13933)+Hex.dumpHex(key));
            result.setEncPrivateKey(key);
            
            // Uses the same alias, store password and userPassword as the signing key, so both
            // exported keys open with one password.
            byte [] kmkey = cmp.getEncUserEncPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
            IniSafeLog.debug(decodeString(STRING_DATA[254], 18, -13933)+Hex.dumpHex(kmkey));
            result.setKmEncPrivateKey(kmkey);
            
            IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
            result.setSuccess(true);

            IniSafeLog.debug(decodeString(313, 28, -13933));
            
        } catch (CMPException e) {
            result.setSuccess(false);
            result.setErrorMsg(e.getGuideMessage());
            result.setErrorCode(e.getErrorCode());
            result.setClassCode(e.getClassCode());
            result.setMethodCode(e.getMethodCode());
            result.setEx(e);
            e.printStackTrace();
        
        }catch(Exception e){
            result.setSuccess(false);
            result.setErrorMsg(e.toString());
            result.setEx(e);
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Converts the password to char[] and delegates. A null password throws NullPointerException.
     */
    public PKCS10Result makePKCS10RequestMessage(String DN, String signAlgorithm, String password, int keysize)
    {
        return makePKCS10RequestMessage(DN,signAlgorithm,password.toCharArray(),keysize);
    }
    
    /**
     * Generates a fresh RSA key pair of keysize bits and builds a PKCS#10 request for DN carrying
     * the public key, signed with the private key. It returns the Base64 of the DER encoding
     * together with the private key encrypted under password. Key generation runs before the try,
     * so a failure there propagates to the caller instead of becoming a failed result.
     */
    public PKCS10Result makePKCS10RequestMessage(String DN, String signAlgorithm, char [] password, int keysize)
    {
        CertificationRequest csr = new CertificationRequest();
        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        rsa.initialize(keysize);
        KeyPair keypair = rsa.generateKeyPair();
        PublicKey pubkey = keypair.getPublic();
        PrivateKey prikey = keypair.getPrivate();
        
        // A null or empty name falls back to a decoded default algorithm.
        if (signAlgorithm == null || "".equals(signAlgorithm)){
            signAlgorithm = decodeString(684, 19, -13937);
        }
        
        PKCS10Result pkcs10Result = null;
        
        try {
            // Public key and subject must be set before sign, because the PKCS#10 signature covers
            // both.
            csr.setPublicKey(pubkey);
            csr.setSubject(DN);
            csr.sign(prikey, new AlgorithmID(signAlgorithm) );

            // The Base64 bytes are turned into a String with the platform default charset.
            String encodeCSR = new String(Base64Util.encode(csr.getEncoded()));
            IniSafeLog.debug(decodeString(STRING_DATA[26], 18, -13933)+encodeCSR);
            
            // The private key leaves this method only in this encrypted form, protected by the
            // caller's password.
            byte [] key = INIHandlerKeyPair.getEncryptedPrivateKey(prikey, password);
            IniSafeLog.debug(decodeString(575, 14, -13933)+Hex.dumpHex(key));
            
            pkcs10Result = new PKCS10Result(key);
            pkcs10Result.setMessage(encodeCSR);
            
            IniSafeLog.debug(decodeString(522, 28, -13968));
            pkcs10Result.setSuccess(true);
        } catch (Exception e) {
            IniSafeLog.debug(e.getMessage());
            // On failure the result has no key, an empty message, and the exception text as its
            // error.
            pkcs10Result = new PKCS10Result();
            pkcs10Result.setSuccess(false);
            pkcs10Result.setMessage("");
            pkcs10Result.setErrorMsg(e.toString());
            pkcs10Result.setEx(e);
        } 
        
        return pkcs10Result;
    }
    
    /**
     * Converts the password to char[] and delegates.
     */
    public CMPResult IssueCertificate_Lordara(String ip, int port, String admin, String adminPassword, String userPassword, String DN, int type)
    {
        return IssueCertificate_Lordara(ip, port, admin, adminPassword, userPassword.toCharArray(), DN, type);
    }
    
    /**
     * Uses the generic PKICMP client with mode 2, puts DN into the URI after the port, and fetches
     * no CA certificate first. Every failure, CMP or not, comes back as a message and exception
     * only, with no codes.
     */
    public CMPResult IssueCertificate_Lordara(String ip, int port, String admin, String adminPassword, char[] userPassword, String DN, int type)
    {
        // Registers and switches the Lordara provider before any CMP work. The other issue paths
        // do not do this, so they rely on whatever provider state is already set.
        LordaraProvider.addAsProvider();
        // Registers the provider first, then switches its mode. Both calls run on every
        // invocation.
        LordaraProvider.changeMode();
        
        CMPResult result = new CMPResult();
        
        try {
            // stringSeed + 5 is 89. The DN is appended after that decoded separator, so the DN
            // text becomes part of the endpoint.
            String uri = decodeString(27, 6, -13992)+ip+decodeString(123, 0, -13946)+port+decodeString(stringSeed + 5, 0, -13935)+DN;
            URI u = new URI(uri);    
            PKICMP cmp = new PKICMP(2, u);
            // This requestIR receives a decoded owner instead of keyEntryOwner, and the caller's
            // type as its last argument. main passes 1024 through here. stringSeed | 0xffffc923 is
            // -13961.
            cmp.requestIR(keyEntryAlias, keyEntryPass, decodeString(217, 9, stringSeed | 0xffffc923), admin, adminPassword, type);            
            
            byte [] userCert = cmp.getUserCert(keyEntryAlias);
            result.setUserCert(userCert);
            
            IniSafeLog.debug(decodeString(552, 9, -14005)+userCert);
            
            // The key is encrypted with userPassword. The keypad wrapper zeroes that array only
            // after this method returns.
            result.setEncPrivateKey(cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword));
            
            IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
            result.setSuccess(true);
        } catch(Exception e){
            result.setSuccess(false);
            result.setErrorMsg(e.toString());
            result.setEx(e);
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Reissues with an adapter and a null user password. Only the YESSIGN branch forwards the
     * adapter, and that branch returns the certificate without a key.
     */
    public CMPResult ReIssueCertificate(int type, String ip, int port, String admin, String adminPassword ,PKICMPAdapter adapter) throws Exception {
        return issueCertificateByType(ip, port, admin, adminPassword, null, type, adapter);
    }
    
    /**
     * Converts the password to char[] and delegates. A null password throws NullPointerException
     * before dispatch.
     */
    public CMPResult ReIssueCertificate(String ip, int port, String admin, String adminPassword ,String userPassword, int type) throws Exception {
        return issueCertificateByType(ip, port, admin, adminPassword, userPassword.toCharArray(), type, null);
    }

    /**
     * YESSIGN keeps the adapter, and SIGNGATE switches to key recovery with sameAuth true. Every
     * other type goes through the normal IssueCertificate dispatch without an adapter, where
     * INITECHCA and unknown codes throw.
     */
    private CMPResult issueCertificateByType(String ip, int port, String admin, String adminPassword, char[] userPassword, int type, PKICMPAdapter adapter) throws Exception {
        switch (type) {
            case YESSIGN:
                    return IssueCertificate(ip, port, admin, adminPassword, userPassword, type, null, adapter);
            case SIGNGATE:
                    return IssueCertificate_SignGate(ip, port, admin, adminPassword, userPassword, type, true);
            default:
                    return IssueCertificate(ip, port, admin, adminPassword, userPassword, type, null);
        }
    }

    /**
     * Delegates with no private-key path.
     */
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, String userPassword, int type) throws Exception
    {
        return IssueCertificate(ip,port,admin,adminPassword,userPassword,type,null);
    }
    
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, String userPassword, int type, String userPRIPath) throws Exception
    {
        return IssueCertificate(ip,port,admin,adminPassword,userPassword.toCharArray(),type,userPRIPath);
    }

    
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, char[] userPassword, int type, String userPRIPath) throws Exception
    {
        return IssueCertificate(ip, port, admin, adminPassword, userPassword, type, userPRIPath, null);
    }

    /**
     * Dispatcher for first-time issuing. YESSIGN and CORSSCERT share the YESSIGN client, but only
     * YESSIGN forwards the adapter. SIGNKOREA has its own path, and SIGNGATE uses its own with a
     * fresh initialization request. Any other code throws a plain Exception naming caName[type-1],
     * or ArrayIndexOutOfBoundsException outside 1 to 5. Unlike the vendor methods, these
     * exceptions escape to the caller.
     */
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, char [] userPassword, int type, String userPRIPath, PKICMPAdapter adapter) throws Exception
    {   
    
        CMPResult result = null;
        
        switch(type)
        {
                case YESSIGN:
                        result = issueYesSignCertificate(ip, port, admin, adminPassword, userPassword, type, adapter);
                        break;
                case CORSSCERT:
                        result = issueYesSignCertificate(ip, port, admin, adminPassword, userPassword, type, null);
                        break;
                case SIGNKOREA:
                        result = IssueCertificate_SignKorea(ip, port, admin, adminPassword, userPassword, type);
                        break;
                case SIGNGATE:
                        result = IssueCertificate_SignGate(ip, port, admin, adminPassword, userPassword, type, false);
                        break; 
                default:
                                throw new Exception(decodeString(703, 18, 0)+ caName[type-1] + decodeString(stringSeed + 5, 0, -13929));
        }
        
        return result;
    }
    
    /**
     * derPass serves both for loading the old store and for encrypting the new key.
     */
    public CMPResult UpdateCertificate_YesSign(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, String derPass, int type) throws Exception{
        return updateYesSignCertificate(ip, port, admin, adminPassword, privatePath, cerPath, derPass.toCharArray(), derPass.toCharArray(), type);
    }

    /**
     * Key update for YESSIGN and CORSSCERT. It loads the existing key and certificate files with
     * derPass into the client's store under a locally decoded alias, and sends the pre-update then
     * the update request. It returns the new certificate and the new key encrypted with keyPass.
     * Being static, it ignores setKeyEntryAlias and setKeyEntryPass; error handling matches the
     * issue paths.
     */
    private static CMPResult updateYesSignCertificate(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, char[] derPass, char[] keyPass, int type) throws Exception
    {
            // The offset comes from a table entry plus 1, and the length is that offset & 0x28.
            int logStart = STRING_DATA[515] + 1;
            IniSafeLog.debug(decodeString(logStart, logStart & 0x28, -13948));
            
            CMPResult result = new CMPResult();
                    
            try {
                    // Decoded with the same arguments as the instance field initializers, so these
                    // always equal the defaults rather than any values set on an instance.
                    String keyEntryAlias	= decodeString(STRING_DATA[214], 3, -13973);
                    String keyEntryPass		= decodeString(71, 7, -14005);
                    String keyEntryOwner	= decodeString(123, 12, -13937);
                    
                    String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
                    URI u = new URI(uri);
                    
                    PKICMP_YesSign cmp = new PKICMP_YesSign(1, u);
                    // Must run before requestPreKUR: it loads the current private key and
                    // certificate under keyEntryAlias, which the update requests then name.
                    cmp.initKeyStore(caName[type-1], admin , adminPassword, privatePath, cerPath, derPass, keyEntryAlias, keyEntryPass);
                    
                    // The pre-update request goes first on the same client; requestKUR follows.
                    cmp.requestPreKUR(keyEntryAlias, keyEntryPass);
                    
                    X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(cerPath);
                    Certificate [] certs = new Certificate[1];
                    certs[0] = cert;
                    // The trailing 1 matches this vendor; the SIGNGATE updater passes 2.
                    cmp.requestKUR(keyEntryAlias, keyEntryPass, keyEntryOwner, 1);
                    
                    byte [] userCert = cmp.getUserCert(keyEntryAlias);
                    result.setUserCert(userCert);
                    IniSafeLog.debug(decodeString(552, 9, -14005)+userCert);
                    
                    // The new key is encrypted with keyPass, not derPass, so the new key can get a
                    // different password from the old file.
                    result.setEncPrivateKey(cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, keyPass));
                    
                    IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
                    result.setSuccess(true);

                    IniSafeLog.debug(decodeString(412, 32, -13933));
                    
            } catch (CMPException e) {
                    result.setSuccess(false);
                    result.setErrorMsg(e.getGuideMessage());
                    result.setErrorCode(e.getErrorCode());
                    result.setClassCode(e.getClassCode());
                    result.setMethodCode(e.getMethodCode());
                    result.setEx(e);
                    e.printStackTrace();
            
            }catch(Exception e){
                    result.setSuccess(false);
                    result.setErrorMsg(e.toString());
                    result.setEx(e);
                    e.printStackTrace();
            }
            
            return result;
    }

    /**
     * Single-password form: derPass also encrypts the new key.
     */
    public CMPResult UpdateCertificate_SignKorea(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, String derPass, int type) throws Exception{
        return UpdateCertificate_SignKorea(ip, port, admin, adminPassword, privatePath, cerPath, derPass, derPass, type);
    }

    /**
     * Converts both passwords to char[] and calls the static updater.
     */
    public CMPResult UpdateCertificate_SignKorea(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, String derPass, String keyPass, int type) throws Exception{
        return updateSignKoreaCertificate(ip, port, admin, adminPassword, privatePath, cerPath, derPass.toCharArray(), keyPass.toCharArray(), type);
    }

    /**
     * Same store-load, pre-update and update sequence as the YESSIGN updater, but with the
     * SignKorea client. The result's certificate and key are read back the same way.
     */
    private static CMPResult updateSignKoreaCertificate(
            String ip,
            int port,
            String admin,
            String adminPassword,
            String privatePath,
            String cerPath,
            char[] derPass,
            char[] keyPass,
            int type) throws Exception
    {
            // stringSeed + 5 is 89, and the length is table entry 2.
            IniSafeLog.debug(decodeString(stringSeed + 5, STRING_DATA[2], -13948));
            
            CMPResult result = new CMPResult();
                    
            try {
                    String keyEntryAlias	= decodeString(STRING_DATA[214], 3, -13973);
                    String keyEntryPass		= decodeString(71, 7, -14005);
                    String keyEntryOwner	= decodeString(123, 12, -13937);
                    
                    String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
                    URI u = new URI(uri);
                    
                    PKICMP_SignKorea cmp = new PKICMP_SignKorea(1, u);
                    cmp.initKeyStore(caName[type-1], admin , adminPassword, privatePath, cerPath, derPass, keyEntryAlias, keyEntryPass);
                    
                    cmp.requestPreKUR(keyEntryAlias, keyEntryPass);
                    
                    X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(cerPath);
                    Certificate [] certs = new Certificate[1];
                    certs[0] = cert;
                    cmp.requestKUR(keyEntryAlias, keyEntryPass, keyEntryOwner, 1);
                    
                    byte [] userCert = cmp.getUserCert(keyEntryAlias);
                    result.setUserCert(userCert);
                    IniSafeLog.debug(decodeString(552, 9, -14005)+userCert);
                    
                    result.setEncPrivateKey(cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, keyPass));
                    
                    IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
                    result.setSuccess(true);

                    IniSafeLog.debug(decodeString(444, STRING_DATA[2], -13933));
                    
            } catch (CMPException e) {
                    result.setSuccess(false);
                    result.setErrorMsg(e.getGuideMessage());
                    result.setErrorCode(e.getErrorCode());
                    result.setClassCode(e.getClassCode());
                    result.setMethodCode(e.getMethodCode());
                    result.setEx(e);
                    e.printStackTrace();
            
            }catch(Exception e){
                    result.setSuccess(false);
                    result.setErrorMsg(e.toString());
                    result.setEx(e);
                    e.printStackTrace();
            }
            
            return result;
    }


    /**
     * Both the store password and the new key's password come from derPassword.
     */
    public CMPResult UpdateCertificate_SignGate(String ip, int port, String admin, String adminPassword, 
                    String SIGNprivatePath, String SIGNcerPath, String KMprivatePath, String KMcerPath, String derPassword, int type) throws Exception{
            return updateSignGateCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, derPassword.toCharArray(), derPassword.toCharArray(), type);
    }
    
    /**
     * Loads four files, the signing and KM key and certificate pairs, into one store entry and
     * runs pre-update then update with 2. It returns both new certificates and both keys, each
     * encrypted with keyPassword. Unlike the other updaters, it loads no certificate file itself.
     */
    private static CMPResult updateSignGateCertificate(
            String ip,
            int port,
            String admin,
            String adminPassword,
            String SIGNprivatePath,
            String SIGNcerPath,
            String KMprivatePath,
            String KMcerPath,
            char[] derPassword,
            char[] keyPassword,
            int type) throws Exception
    {
            // The length here is one less than table entry 2.
            IniSafeLog.debug(decodeString(651, STRING_DATA[2] - 1, -13948));
            
            CMPResult result = new CMPResult();
                    
            try {
                    String keyEntryAlias	= decodeString(STRING_DATA[214], 3, -13973);
                    String keyEntryPass		= decodeString(71, 7, -14005);
                    String keyEntryOwner	= decodeString(123, 12, -13937);
                    
                    String uri = decodeString(STRING_DATA[599] - 1, 5, -13987)+ip+decodeString(123, 0, -13946)+port;
                    URI u = new URI(uri);
                    
                    PKICMP_SignGate cmp = new PKICMP_SignGate(1, u);
                    // The KM paths are passed alongside the signing paths to this client's
                    // initKeyStore, under the same alias and store password.
                    cmp.initKeyStore(caName[type-1], admin , adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, derPassword, keyEntryAlias, keyEntryPass);
                    
                    cmp.requestPreKUR(keyEntryAlias, keyEntryPass);
                    cmp.requestKUR(keyEntryAlias, keyEntryPass, keyEntryOwner, 2);
                    
                    byte [] userCert = cmp.getUserCert(keyEntryAlias);
                    IniSafeLog.debug(decodeString(552, 9, -14005)+Hex.dumpHex(userCert));
                    result.setUserCert(userCert);
                    
                    byte [] userKmCert = cmp.getUserEncCert(keyEntryAlias);
                    IniSafeLog.debug(decodeString(721, 13, -13933)+Hex.dumpHex(userKmCert));
                    result.setUserKmCert(userKmCert);
                    
                    // Both exported keys use keyPassword.
                    result.setEncPrivateKey(cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, keyPassword));
                    
                    result.setKmEncPrivateKey(cmp.getEncUserEncPrivateKey(keyEntryAlias, keyEntryPass, keyPassword));
                    
                    IniSafeLog.debug(decodeString(stringSeed | 0x28a, -STRING_DATA[550], 584));
                    result.setSuccess(true);

                    IniSafeLog.debug(decodeString(280, STRING_DATA[2] - 1, -13933));
                    
            } catch (CMPException e) {
                    result.setSuccess(false);
                    result.setErrorMsg(e.getGuideMessage());
                    result.setErrorCode(e.getErrorCode());
                    result.setClassCode(e.getClassCode());
                    result.setMethodCode(e.getMethodCode());
                    result.setEx(e);
                    e.printStackTrace();
            
            }catch(Exception e){
                    result.setSuccess(false);
                    result.setErrorMsg(e.toString());
                    result.setEx(e);
                    e.printStackTrace();
            }
            
            return result;
    }
    
    /**
     * Single-pair dispatcher. YESSIGN and CORSSCERT share the YESSIGN updater, and SIGNKOREA has
     * its own. SIGNGATE is not handled here and reaches the exception, so it needs an overload
     * that takes KM paths.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, String derPass, int type) throws Exception
    {
            CMPResult result;

            switch(type)
            {
                    case YESSIGN:
                    case CORSSCERT:
                            result = UpdateCertificate_YesSign(ip, port, admin, adminPassword,
                                            privatePath, cerPath, derPass, type);
                            break;
                    case SIGNKOREA:
                            result = UpdateCertificate_SignKorea(ip, port, admin, adminPassword,
                                            privatePath, cerPath, derPass, type);
                            break;
                  
                    default:
                            throw new Exception(decodeString(703, 18, 0)+ caName[type-1] + decodeString(stringSeed + 5, 0, -13929));
            }

            return result;
    }

    /**
     * SIGNGATE uses the KM paths. Every other type drops them and falls back to the single-pair
     * dispatcher, which throws for the types it lacks.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String SIGNprivatePath, String SIGNcerPath
            , String KMprivatePath, String KMcerPath, String derPassword, int type) throws Exception
    {
            CMPResult result;

            switch(type)
            {
                    case SIGNGATE:
                            result = UpdateCertificate_SignGate(ip, port, admin, adminPassword,
                                            SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, derPassword, type);
                            break;
                    default:
                            result = UpdateCertificate(ip, port, admin, adminPassword,
                                            SIGNprivatePath, SIGNcerPath, derPassword, type);
            }

            return result;
    }

    /**
     * Two-password dispatcher: one password opens the old key, the other encrypts the new one. The
     * YESSIGN and SIGNGATE branches call the private static updaters directly, while SIGNKOREA
     * goes through its public two-password wrapper.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String SIGNprivatePath, String SIGNcerPath
            , String KMprivatePath, String KMcerPath, String derPassword, String keyPassword, int type) throws Exception
    {	
            CMPResult result;

            switch(type)
            {
                    case YESSIGN:
                    case CORSSCERT:
                            result = updateYesSignCertificate(ip, port, admin, adminPassword,
                                            SIGNprivatePath, SIGNcerPath, derPassword.toCharArray(), keyPassword.toCharArray(), type);
                            break;
                    case SIGNKOREA:
                            result = UpdateCertificate_SignKorea(ip, port, admin, adminPassword,
                                            SIGNprivatePath, SIGNcerPath, derPassword, keyPassword, type);
                            break;
                    case SIGNGATE:
                            result = updateSignGateCertificate(ip, port, admin, adminPassword,
                                            SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, derPassword.toCharArray(), keyPassword.toCharArray(), type);
                            break;
                    default:
                            throw new Exception(decodeString(703, 18, 0)+ caName[type-1] + decodeString(stringSeed + 5, 0, -13929));
            }

            return result;
    }

    /**
     * Reads a decoded system property, upper-cases it with the default locale, and checks the
     * osNameList markers in order; the first match picks the folder. The first branch returns a
     * fixed decoded path, and the others append a decoded suffix to a second property's value. No
     * match returns null, and a missing first property throws NullPointerException at toUpperCase.
     */
    public String getBaseFolder()
    {
        String baseFolder = null;
        String osname = System.getProperty(decodeString(stringSeed | 0xa1, 6, -13999));
        String upperOsName = null;
        
        String [] os = osNameList;
            
        upperOsName = osname.toUpperCase();
        
        if(upperOsName.indexOf(os[0]) != -1){
            // stringSeed | 0x1a2 is 502 and 502 & 0x1d is 20. So 21 characters are decoded, with
            // key 20 | 0xffffc969 = -13955.
            int dirStart = stringSeed | 0x1a2;
            int dirLength = dirStart & 0x1d;
            baseFolder = decodeString(dirStart, dirLength, dirLength | 0xffffc969);
        }
        else if(upperOsName.indexOf(os[1]) != -1){
            // stringSeed | 0x101 is 341; the last branch reads the same property. If the property
            // is unset, string concatenation turns the null into the text null.
            String userHome = System.getProperty(decodeString(stringSeed | 0x101, 8, -14005));
            // stringSeed | 0x18a is 478 and 478 & 0x38 is 24, which gives a 25-character suffix.
            int dirStart = stringSeed | 0x18a;
            baseFolder = new String(userHome+decodeString(dirStart, dirStart & 0x38, -13935));
        }
        else if(upperOsName.indexOf(os[2]) != -1 || upperOsName.indexOf(os[3]) != -1){
            String userHome = System.getProperty(decodeString(stringSeed | 0x101, 8, -14005));
            // Both the offset and the length come from table entry 73; the length is that entry &
            // 0x1d.
            short dirStart = STRING_DATA[73];
            baseFolder = new String(userHome+decodeString(dirStart, dirStart & 0x1d, -13935));
        }
        
        return baseFolder;
    }
    
    /**
     * Only the issue paths read this field; the static update paths decode their own alias.
     */
    public void setKeyEntryAlias(String keyEntryAlias) {
        this.keyEntryAlias = keyEntryAlias;
    }

    /**
     * Read only by the issue paths; the update paths always use the decoded default.
     */
    public void setKeyEntryPass(String keyEntryPass) {
        this.keyEntryPass = keyEntryPass;
    }
    
    /**
     * Tries the first loader and, if it throws, the user-key loader. Returns true when either one
     * loads the file with this password. Any exception from both, including a missing file, gives
     * false, so false does not tell a wrong password from a bad path.
     */
    public boolean checkPrivateKeyPassword(String path, String password)
    {
        boolean result = false;
        
        try{
            INIHandlerKeyPair.loadPrivateKey(path, password);
            result = true;
        }catch(Exception e){
            try{
                INIHandlerKeyPair.loadUserPrivateKey(path, password);
                result = true;
            }catch(Exception e1){
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Re-encrypts the key file at certPath under newPass and writes the result back over the same
     * path. The new bytes are produced before the file is opened, so if that step throws, the
     * method returns false without touching the file. Any exception returns false after logging,
     * and the stream is closed in finally either way.
     */
    public boolean changePassword(String certPath, String oldPass, String newPass)
    {
        OutputStream fos = null;
        
        try{
            byte [] newKeyBytes = INIHandlerKeyPair.doPrivateKeyChangePassword(certPath, oldPass, newPass);
            
            byte [] buffer = new byte [512];
            int len = -1;
            
            ByteArrayInputStream inputStream = new ByteArrayInputStream(newKeyBytes);
            File f = new File(certPath);
            // stringSeed & 0x38 is 16, and the key 16 | 0xb6c is 2940.
            int logLength = stringSeed & 0x38;
            IniSafeLog.debug(decodeString(169, logLength, logLength | 0xb6c)+f.getAbsolutePath());
            // This returns false when the file already exists, and that result is ignored.
            // FileOutputStream then truncates the existing file.
            f.createNewFile();
            
            fos = new FileOutputStream(f);
            
            // Copies in 512-byte chunks, flushing after each. For example, 1300 bytes take writes
            // of 512, 512 and 276.
            while((len = inputStream.read(buffer)) != -1){
                    fos.write(buffer, 0, len);
                    fos.flush();
            }
            
        }catch(Exception e){
            IniSafeLog.error(e.toString(),e);
            return false;
        }finally{
        
            try{
                if(fos != null){
                    fos.close();
                }
            }catch(IOException e){
                IniSafeLog.error(e.toString(),e);
            }
            
        }
        
        return true;
    }
    
    /**
     * Loads each certificate path in array order, then loads the private key with password. Both
     * go into PKCS#12 bytes protected by that same password. An empty array passes a zero-length
     * certificate array, and any load failure propagates.
     */
    public byte [] savePKCS12(String [] certPath, String prikeyPath, String password) throws Exception
    {
        Certificate []certs = new Certificate[certPath.length];
        
        for(int i = 0 ; i < certs.length ; i++){
            certs[i] = x509CertificateInfo.loadCertificateFromFile(certPath[i]);
        }
        
        PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(prikeyPath, password);
        
        return INIHandlerKeyPair.savePKCS12(certs, privateKey, password);
    }
    
    /**
     * A pass-through; INIHandlerKeyPair sets the shape of the returned arrays.
     */
    public byte [][] loadPKCS12(String p12file, String password) throws Exception
    {
        return INIHandlerKeyPair.loadPKCS12(p12file, password);
    }
    
    /**
     * The deprecated boolean-keypad overloads decrypt into a String and call the matching String
     * overload. Unlike the int KeypadType overloads, they leave no char array to zero afterwards.
     */
    @Deprecated
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath,
            String derPass, int type, boolean keypad) throws Exception
    {
      return UpdateCertificate(ip, port, admin, adminPassword, privatePath, cerPath, KeyPadCipher.decryptString(derPass,keypad), type);
    }
      
    /**
     * Same pattern, for the KM-path update with one password.
     */
    @Deprecated
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String SIGNprivatePath, String SIGNcerPath
            , String KMprivatePath, String KMcerPath, String derPassword, int type, boolean keypad) throws Exception
    {
      return UpdateCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, KeyPadCipher.decryptString(derPassword,keypad), type);
    }
    
    /**
     * Both passwords are decrypted with the same keypad flag before the two-password dispatch.
     */
    @Deprecated
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword, String SIGNprivatePath, String SIGNcerPath
            , String KMprivatePath, String KMcerPath, String derPassword, String keyPassword, int type, boolean keypad) throws Exception
    {
      return UpdateCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath,
              KeyPadCipher.decryptString(derPassword,keypad), KeyPadCipher.decryptString(keyPassword,keypad), type);
    }
    
    /**
     * Reaches issueCertificateByType through the String overload, without an adapter.
     */
    @Deprecated
    public CMPResult ReIssueCertificate(String ip, int port, String admin, String adminPassword ,String userPassword, int type, boolean keypad) throws Exception
    {
        return ReIssueCertificate(ip, port, admin, adminPassword, KeyPadCipher.decryptString(userPassword,keypad), type);
    }
    
    @Deprecated
    public CMPResult UpdateCertificate_YesSign(String ip, int port, String admin, String adminPassword, String privatePath, String cerPath, String derPass, int type, boolean keypad) throws Exception
    {
        return UpdateCertificate_YesSign(ip, port, admin, adminPassword, privatePath, cerPath, KeyPadCipher.decryptString(derPass,keypad), type);
    }
    
    /**
     * Decrypts, then uses the String overload, which converts to char[] without zeroing it.
     */
    @Deprecated
    public CMPResult IssueCertificate_Lordara(String ip, int port, String admin, String adminPassword, String userPassword, String DN, int type, boolean keypad) throws INIXSAFEException
    {
        return IssueCertificate_Lordara(ip, port, admin, adminPassword, KeyPadCipher.decryptString(userPassword,keypad), DN, type);
    }
    
    @Deprecated
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, String userPassword, int type, boolean keypad) throws Exception
    {
        return IssueCertificate(ip, port, admin, adminPassword, KeyPadCipher.decryptString(userPassword,keypad), type);
    }
    
    @Deprecated
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, String userPassword, int type, String userPRIPath, boolean keypad) throws Exception
    {
        return IssueCertificate(ip, port, admin, adminPassword, KeyPadCipher.decryptString(userPassword,keypad), type, userPRIPath);
    }
    
    @Deprecated
    public CMPResult IssueCertificate_YesSign(String ip, int port, String admin, String adminPassword, String userPassword, int type, boolean keypad) throws INIXSAFEException
    {
        return IssueCertificate_YesSign(ip, port, admin, adminPassword, KeyPadCipher.decryptString(userPassword,keypad), type);
    }
    
    @Deprecated
    public boolean checkPrivateKeyPassword(String path, String password, boolean keypad) throws INIXSAFEException
    {
        return checkPrivateKeyPassword(path, KeyPadCipher.decryptString(password,keypad));
    }
    
    /**
     * decryptPair returns the two passwords in argument order: old first, new second.
     */
    @Deprecated
    public boolean changePassword(String certPath, String oldPass, String newPass, boolean keypad) throws INIXSAFEException
    {
        String[] passwords = KeyPadCipher.decryptPair(oldPass, newPass, keypad);
        return changePassword(certPath, passwords[0], passwords[1]);
    }
    
    @Deprecated
    public byte[] savePKCS12(String[] certPath, String prikeyPath, String password, boolean keypad) throws Exception
    {
        return savePKCS12(certPath, prikeyPath, KeyPadCipher.decryptString(password,keypad));
    }
    
    @Deprecated
    public byte[][] loadPKCS12(String p12file, String password, boolean keypad) throws Exception
    {
        return loadPKCS12(p12file, KeyPadCipher.decryptString(password,keypad));
    }
    
    /**
     * Decrypts, then builds the request through the String overload.
     */
    @Deprecated
    public PKCS10Result makePKCS10RequestMessage(String DN, String signAlgorithm, String password, int keysize, boolean keypad) throws INIXSAFEException
    {
        return makePKCS10RequestMessage(DN, signAlgorithm, KeyPadCipher.decryptString(password,keypad), keysize);
    }
    
    /**
     * Passes empty strings as the KM paths, so SIGNGATE reached through this route gets empty KM
     * file paths.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword,
            String privatePath, String cerPath, String derPass, int type, int KeypadType) throws Exception{
        return UpdateCertificate(ip, port, admin, adminPassword, privatePath, cerPath, "", "", derPass, type, KeypadType);
    }
     
    /**
     * One password serves both for loading the store and for encrypting the new keys.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword,
            String SIGNprivatePath, String SIGNcerPath, String KMprivatePath, String KMcerPath,
            String derPassword, int type, int KeypadType) throws Exception{
        return UpdateCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath,
        		derPassword, derPassword, type, KeypadType);
    }
    
    /**
     * Decrypts both passwords into char arrays and dispatches by type, calling the private
     * updaters directly. Both arrays are zeroed in finally once the updater returns or throws.
     * Unknown types throw before any network work, and both arrays are still wiped.
     */
    public CMPResult UpdateCertificate(String ip, int port, String admin, String adminPassword,
            String SIGNprivatePath, String SIGNcerPath, String KMprivatePath, String KMcerPath,
            String derPassword, String keyPassword, int type, int KeypadType) throws Exception{
        
    	char[] derPass = null;
    	char[] keyPass = null;
    	try{
    		derPass = KeyPadCipher.decryptByMode(derPassword, KeypadType);
    		keyPass = KeyPadCipher.decryptByMode(keyPassword, KeypadType);
    		CMPResult result;
    		switch(type)
    		{
    			case YESSIGN:
    			case CORSSCERT:
    				result = updateYesSignCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, derPass, keyPass, type);
    				break;
    			case SIGNKOREA:
    				result = updateSignKoreaCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, derPass, keyPass, type);
    				break;
    			case SIGNGATE:
    				result = updateSignGateCertificate(ip, port, admin, adminPassword, SIGNprivatePath, SIGNcerPath, KMprivatePath, KMcerPath, derPass, keyPass, type);
    				break;
    			default:
    				throw new Exception(decodeString(703, 18, 0)+ caName[type-1] + decodeString(stringSeed + 5, 0, -13929));
    		}
    		return result;
    	}catch(INIXSAFEProtocolException e){
    		throw e;
    	}finally{
    		// Runs on success and failure alike. If decrypting keyPassword throws, derPass has
    		// already been filled and is still wiped.
    		if(derPass != null){
    			Arrays.fill(derPass, '\0');
    		}
    		if(keyPass != null){
    			Arrays.fill(keyPass, '\0');
    		}
    	}
        
    }
    
    /**
     * Decrypts to a char array, runs the whole reissue with it, then zeroes it. Because the
     * password is non-null here, YESSIGN also exports the encrypted key.
     */
    public CMPResult ReIssueCertificate(String ip, int port, String admin, String adminPassword ,String userPassword, int type, int KeypadType) throws Exception
    {
    	char[] userPW = null;
    	try {
			userPW = KeyPadCipher.decryptByMode(userPassword, KeypadType);
			return issueCertificateByType(ip, port, admin, adminPassword, userPW, type, null);
		} catch (Exception e) {
			throw e;
		}finally{
			if(userPW != null){
				Arrays.fill(userPW, '\0');
			}
		}
                
    }
    

    /**
     * tmp is zero-filled in finally, so IssueCertificate_Lordara must finish using it before
     * returning.
     */
    public CMPResult IssueCertificate_Lordara(String ip, int port, String admin, String adminPassword, String userPassword, String DN, int type, int KeypadType) throws INIXSAFEException{
        char[] tmp =null;
        
        try{
        	// The decrypted array must stay intact until the delegated call returns, which it does
        	// because all CMP work happens inside that call.
        	tmp = KeyPadCipher.decryptByMode(userPassword, KeypadType);
            return IssueCertificate_Lordara(ip, port, admin, adminPassword, tmp, DN, type);
        }catch(INIXSAFEException e){
            throw e;
        }finally{
			if(tmp != null){
				Arrays.fill(tmp, '\0');
			}
		}
    }
    
    /**
     * Delegates with no private-key path.
     */
    public CMPResult IssueCertificate(String ip, int port, String admin, String adminPassword, String userPassword, int type, int KeypadType) throws Exception
    {
        return IssueCertificate(ip, port, admin, adminPassword, userPassword, type, null, KeypadType);
    }

	/**
	 * Decrypts, delegates to the char[] dispatcher, and zeroes the array in finally. The CMP work
	 * and key encryption finish inside the delegated call, before the wipe.
	 */
	public CMPResult IssueCertificate(String ip,
			int port,
			String adminName,
			String adminPassword,
			String userPassword,
			int type,
			String userKey,
			int KeypadType) throws Exception{
		char[] tmp = null;
		
		try {
			tmp = KeyPadCipher.decryptByMode(userPassword, KeypadType);
			return IssueCertificate(ip,port,adminName, adminPassword, tmp, type, userKey);
		} catch (Exception e) {
			throw e;
		}finally{
			if(tmp != null){
				Arrays.fill(tmp, '\0');
			}
		}
	}
    
    /**
     * Zeroes the decrypted password once the request and encrypted key are built. The returned
     * PKCS10Result holds only the encrypted key.
     */
    public PKCS10Result makePKCS10RequestMessage(String DN, String signAlgorithm, String password, int keysize, int KeypadType) throws INIXSAFEException{
        char[] tmp = null;
        
        try{
        	tmp = KeyPadCipher.decryptByMode(password, KeypadType);
            return makePKCS10RequestMessage(DN, signAlgorithm, tmp, keysize);
        }catch(INIXSAFEException e){
            throw e;
        }finally{
			if(tmp != null){
				Arrays.fill(tmp, '\0');
			}
		}
    }

	/**
	 * Standalone run: registers the provider the same way IssueCertificate_Lordara does, then
	 * issues one certificate and prints it along with the encrypted key.
	 */
	public static void main(String [] args) throws Exception
    {
        // Sets the provider up once before the issue call, even though IssueCertificate_Lordara
        // repeats both steps itself.
        LordaraProvider.addAsProvider();
        LordaraProvider.changeMode();
        
        // The offset is table entry 2 minus 1, and the length is 4, so five characters are decoded
        // with key 4 | 0xffffc98a = -13938.
        int adminStart = STRING_DATA[2] - 1;
        int adminLength = stringSeed & 0xf;
        String admin = decodeString(adminStart, adminLength, adminLength | 0xffffc98a);
        String ra_pwd = decodeString(603, 19, -14007);
        String user_pwd = decodeString(STRING_DATA[88] - 1, 7, -14001);
        String ou = decodeString(561, 8, stringSeed | 0xffffc923);
        String server = decodeString(STRING_DATA[243] - 1, 13, -13937);
        int ra_port = 8200;
        
        INIPluginCertHandler handler = new INIPluginCertHandler();
        // 1024 goes in as the type argument, which this path hands straight to requestIR.
        CMPResult result = handler.IssueCertificate_Lordara(server, ra_port, admin, ra_pwd, user_pwd, ou, 1024);
        
        // On success, prints the parsed certificate and the hex of the encrypted key. On failure,
        // prints the exception stored in the result.
        if(result.isSuccess()){
            System.out.println(new X509CertImpl(result.getUserCert()));
            System.out.println(Hex.dumpHex(result.getEncPrivateKey()));
            return;
        }
        result.getEx().printStackTrace();
    }

    // Rebuilds a string from STRING_DATA: each character is the previous one plus a stored delta.
    private static String decodeString(int index, int length, int key) {
        // The key alone fixes the first character: -13888 - key, truncated to 16 bits when stored
        // as a char.
        int value = -13888 - key;
        // Offsets are stored four below the table position of the first delta, so index 0 reads
        // STRING_DATA[4] first.
        index += 4;
        // length counts the characters after the first, so the array holds length + 1 chars. A
        // length of 0 returns one character built only from the key.
        length++;
        int pos = 0;
        short[] data = STRING_DATA;
        char[] chars = new char[length];
        length--;
        int previous = 0;
        int delta = 0;
        int state;
        if (data == null) {
            previous = index;
            delta = length;
            state = 0;
        } else {
            state = 1;
        }
        // Alternates two states. State 1 stores the current value and reads the next delta; state
        // 0 advances the index and applies it. Each later character is the previous one plus
        // STRING_DATA[i] - 828, so 828 repeats a character, 829 moves one code up and 827 one
        // down. With length 2, three characters are stored, using entries index+4 and index+5.
        while (true) {
            if (state != 0) {
                chars[pos] = (char) value;
                // The post-increment compares the slot just written, so the method returns right
                // after slot length is filled. Exactly length deltas are read, none past the last
                // character.
                if (pos++ == length) {
                    return new String(chars);
                }
                previous = value;
                delta = data[index];
                state = 0;
                continue;
            }
            index++;
            // The sum may be negative or above 65535; the char cast in the next store keeps only
            // its low 16 bits.
            value = previous + delta - 828;
            state = 1;
        }
    }

}
