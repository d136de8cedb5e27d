/*
 * Keeps certificate lists (sign, KM, GPKI encryption and CA) in memory for one shared instance
 * tied to the app's internal files directory, and supplies the storage, path and flag hooks that
 * the CertificateManager base calls to fill and query them. The static load flags, locale flag and
 * issuer DN filter are shared state: changing the filter or the locale clears the flags so that
 * later load passes know to reread. getInstance builds the instance once, then calls the user and
 * CA load methods on every call. Other methods turn stored or imported data into DER certificate
 * and private key byte arrays, delete a directory under external storage, and copy certificate
 * directories found by a plain CertificateManager into the internal path. Every literal string is
 * rebuilt at run time by decodeString from the static short table.
 */
package com.lordara.xsafe.cert;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.xsafe.util.AndroidExternalStorage;
import com.lordara.xsafe.util.mlog.IniSafeLog;
import com.lordara.xsafe.util.x509CertificateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 앱 내부 저장소 기반 인증서 관리자<BR>
 * 
 * @see CertUtil
 * @see x509CertificateInfo
 *
 */
public class InternalCertificateManager extends CertificateManager{
	
	/**
	 * Storing a new filter clears the static load flags through reloadCertificates and does
	 * nothing else. The lists keep their current contents until a later load pass refills them.
	 */
	public static void setIssuerDnFilter(String value)
	{
		if (issuerDnFilter != value)
		{
			issuerDnFilter = value;
			InternalCertificateManager.reloadCertificates();
		}
	}
	
	public static String getIssuerDnFilter()
	{
		return issuerDnFilter;
	}
	
	/**
	 * The instance is created only on the first call, using that call's context. Later calls reuse
	 * it and ignore their context argument. Both load methods still run on every call, so each
	 * getInstance repeats the user and CA certificate load.
	 */
	public static InternalCertificateManager getInstance(Context context)
	{
		if (instance == null) {

			instance = new InternalCertificateManager(context);
		}

		// android에서는 매번 불러준다.
		instance.loadAllUserCert();
		instance.loadCACert();

		return instance;
	}
	
	@Override
	protected void clearCertificatesCache()
	{
		// Only the user, KM and GPKI lists are emptied or created here. caCertList is reset
		// separately by ClearCACertStorage.
		if (certList == null) {certList = new ArrayList();}
		else{certList.clear();}
		
		if (kmCertList == null) {kmCertList = new ArrayList();}
		else{kmCertList.clear();}
		
		if (gpkiEncCertList == null) {gpkiEncCertList = new ArrayList();}
		else{gpkiEncCertList.clear();}
	}
	
	@Override
	protected boolean checkCertificatesCache()
	{
		// Returns true when at least one of the four lists was null and had to be created. In that
		// case the load flags are also cleared, so the caller can refill the lists. The fields are
		// initialized where they are declared, so they are null only if something assigned null to
		// them.
		boolean checkCert = false;
		
		if (certList == null)
		{
			certList = new ArrayList();
			checkCert = true;
		}
		
		if (kmCertList == null)
		{
			kmCertList = new ArrayList();
			checkCert = true;
		}
		
		if (gpkiEncCertList == null)
		{
			gpkiEncCertList = new ArrayList();
			checkCert = true;
		}
		
		if (caCertList == null)
		{
			caCertList = new ArrayList();
			checkCert = true;
		}
		
		if (checkCert)
		{
			this.reloadCertList();
		}
		
		return checkCert;
	}
	
	// SD 카드 경로는 사용하지 않는다.
	@Override
	protected String getAndroidSdcardPath(){
		
		// Always returns null. getUserCertPath therefore only logs this value and never searches
		// an external path.
		return null;
		
	}
	
	// 안드로이드 내장 경로를 얻는다.
	@Override
	protected String getAndroidInternalPath(){
		
		 String internal = null;
		 
		 // Without a context the result is null. Callers that concatenate it, such as
		 // getAndroidPathByPriority, then get the text "null" in front of their suffix.
		 if( context != null ){
			 
			 internal = context.getFilesDir().getAbsolutePath();
		 }
		 
		 return internal;
		 
	}
	
	// 안드로이드 인증서 경로를 얻는다.
	@Override
	protected String getAndroidPathByPriority()
	{	
		// Root that copyNPKIDir copies into: the internal files directory followed by a fixed
		// suffix from the table.
		return getAndroidInternalPath() + decodeString(encodedData[220], 141, encodedData[298]);
	}
	
	@Override
	protected void addCertStorage(CertInfo certInfo)
	{
		// The add hooks append without checking for duplicates, so loading the same entry twice
		// without clearing first lists it twice.
		certList.add(certInfo);
	}
	
	@Override
	protected void addCACertStorage(CertInfo certInfo)
	{
		caCertList.add(certInfo);
	}
	
	@Override
	protected void addKMCertStorage(CertInfo certInfo)
	{
		kmCertList.add(certInfo);
	}
	
	@Override
	protected void addGPKIEncCertStorage(CertInfo certInfo)
	{
		gpkiEncCertList.add(certInfo);
	}
	
	@Override
	protected void ClearCACertStorage(){
		// Creates the CA list if it is null, otherwise empties it. This is separate from
		// clearCertificatesCache, which leaves the CA list untouched.
		if (caCertList == null) {caCertList = new ArrayList();}
		else{caCertList.clear();}
	}
	
	@Override
	public ArrayList getCertList()
	{
		// The getters hand out the live field lists, so whatever a caller changes in them is seen
		// by this manager.
		return this.certList;
	}
	
	@Override
	public ArrayList getKMCertList()
	{
		return this.kmCertList;
	}
	
	@Override
	public ArrayList getGPKIEncCertList()
	{
		return this.gpkiEncCertList;
	}
	
	@Override
	public ArrayList getCaCertList()
	{
		return this.caCertList;
	}
	
	public static void setLocale(String value)
	{
		boolean flags;
		// The value is compared case-insensitively with a fixed table string, and the result
		// becomes the new flag. Only a change of the flag stores it, re-runs init on an existing
		// instance and clears the load flags. A null value throws a NullPointerException at
		// equalsIgnoreCase.
		if ((flags = value.equalsIgnoreCase(decodeString(-encodedData[368], 313, -encodedData[368]))) != localeFlag)
		{
			localeFlag = flags;
			if (instance != null)
				instance.init();
			
			InternalCertificateManager.reloadCertificates();
		}
	}
	
	@Override
	protected boolean getLocale()
	{
		return localeFlag;
	}
	
	public static void reloadCertificates()
	{
		// Static form of reloadCertList. It can be called before any instance exists because all
		// three flags are static.
		allCertLoaded = false;
		userCertLoaded = false;
		caCertLoaded = false;
	}
	
	
	@Override
	protected void reloadCertList()
	{
		allCertLoaded = false;
		userCertLoaded = false;
		caCertLoaded = false;
	}
	
	@Override
	protected boolean isAllCertLoad() {
		// Every flag accessor reads or writes a static field, so the state belongs to the class
		// rather than to one object.
		return allCertLoaded;
	}
	
	@Override
	protected boolean isUserCertLoad() {
		return userCertLoaded;
	}
	
	@Override
	protected boolean isCAcertLoad() {
		return caCertLoaded;
	}
	
	@Override
	protected void setAllCertLoad(boolean flag) {
		allCertLoaded = flag;
	}
	
	@Override
	protected void setUserCertLoad(boolean flag) {
		userCertLoaded = flag;
	}
	
	@Override
	protected void setCAcertLoad(boolean flag) {
		caCertLoaded = flag;
	}
	
	@Override
	protected String getClassName()
	{
		// Class name used as the tag inside the entry and exit log lines of this class.
		return decodeString(encodedData[100], 1114, encodedData[163] + 1);
	}
	
	@Override
	protected ArrayList getUserCertPath()
	{
		// Builds a list of search directories holding either nothing or one path.
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(key & 0xbd, 686, encodedData[68]));
		
		ArrayList rtn = new ArrayList();
		// Only secondProperty decides anything; firstProperty is only logged. If the second
		// property is unset, getProperty returns null and the toLowerCase call throws.
		String firstProperty = System.getProperty(decodeString(encodedData[829], 900, -encodedData[301]));
		String secondProperty = System.getProperty(decodeString(encodedData[769], 1056, -encodedData[209]));

		IniSafeLog.debug( decodeString(encodedData[829], encodedData[829] | 0x414, encodedData[213])+firstProperty);

		// The internal directory is added only when the lowercased property contains a fixed table
		// substring.
		if( secondProperty.toLowerCase().indexOf(decodeString(encodedData[829], encodedData[829] | 0x1be, encodedData[760])) != -1 )
		{	
			String sdcard;
			sdcard = this.getAndroidSdcardPath();
			IniSafeLog.debug( decodeString(encodedData[826], -encodedData[828], encodedData[213]) + sdcard);

			String strAndroid = this.getAndroidInternalPath();
			IniSafeLog.debug( decodeString(encodedData[45], 476, encodedData[213]) + strAndroid);

			if( strAndroid != null )
			{
       	 		// Candidate directory: the internal files path plus a table suffix. It is added
       	 		// only if it already exists as a directory.
       	 		File usrCertSto = new File( strAndroid + decodeString(encodedData[652], 309, encodedData[298]) );

				if(usrCertSto.isDirectory()){	
					rtn.add(usrCertSto.getAbsolutePath());
					
				}
			}
		}
		
		IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(key & 0xbd, 686, encodedData[68]) );

		return rtn;
	}
	
	/**
	 * Returns either two arrays or four. Slot 0 holds the DER sign certificate and slot 1 the raw
	 * bytes of its private key file; slots 2 and 3 hold the KM certificate and key.
	 */
	public byte[][] getCertificateData(int index)
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(encodedData[906] - 1, 314, encodedData[68]));
		IniSafeLog.debug( decodeString(encodedData[302], 1049, encodedData[213]) + index);
		
		byte certAndKey[][] = null;
		
		try
		{
			String cert = getUserCertificatePath(index);	// 사용자 서명  인증서
			String pri  = getUserPrivateKeyPath(index);	// 사용자 서명  개인키
			String encCert = getUserKMCertificatePath(index);	// 사용자 암호  인증서
			String encPri = getUserKMPrivateKeyPath(index);	// 사용자 암호  개인키
		
			// The result is null when the sign certificate or its key path is missing. It is also
			// null when any read fails, because the catch below logs the error and clears the
			// result.
			if(cert != null && pri != null){


				// The KM pair is included only when both KM paths exist; otherwise the array is
				// sized for the sign pair alone.
				if( encCert != null && encPri != null)
				{
					certAndKey = new byte[4][];
					certAndKey[2] = CertUtil.getCertificate(encCert).getEncoded();
					certAndKey[3] = CertUtil.filePathToByteArray(encPri);
				}
				else
				{
					certAndKey = new byte[2][];
				}

				certAndKey[0] = CertUtil.getCertificate(cert).getEncoded();
				certAndKey[1] = CertUtil.filePathToByteArray(pri);
			}
		}
		catch( Exception e)
		{
			IniSafeLog.error(e.toString(), e);

			certAndKey = null;
		}

		IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[205], 660, encodedData[68]));
		
		return certAndKey;
	}
	
	/**
	 * Decrypts Base64 ciphertext with a key derived from namePath. The decrypted text must hold a
	 * Base64 private key, then a separator, then the certificate text. Returns slot 0 as the DER
	 * certificate and slot 1 as the key bytes.
	 */
	public byte[][] importCertificateData(String namePath, String certInfo) throws INIXSAFEException
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(encodedData[100] + 1, 417, encodedData[68]));
		IniSafeLog.debug( decodeString(encodedData[826], encodedData[163], encodedData[213]));
		IniSafeLog.debug( decodeString(encodedData[826], 1094, encodedData[213]));
		
		byte[] certByte = null;
		byte[] hashkey = null;
		byte[] ivbyte = null;
		int index = -1;
		
		try
		{
			// Any failure in decoding or hashing is logged and rethrown as a single fixed error
			// code.
			certByte = Base64Util.decode(certInfo.getBytes());
			
			hashkey = new byte[16];
			// The 16-byte key is the first 16 bytes of a digest of namePath's bytes, and the IV is
			// the first 16 bytes of a digest of that digest. Both therefore depend only on
			// namePath. A digest shorter than 16 bytes makes arraycopy throw, which ends in the
			// catch below.
			byte[] digest = iniMD.doDigest(namePath.getBytes(), decodeString(encodedData[84] - 1, 1105, encodedData[45] ));
			System.arraycopy(digest, 0, hashkey, 0, hashkey.length);
			
			ivbyte = new byte[16];
			byte[] digest2 = iniMD.doDigest(digest, decodeString(encodedData[84] - 1, 1105, encodedData[45]));
			System.arraycopy(digest2, 0, ivbyte, 0, ivbyte.length);
		}
		catch(Exception e){
						
			IniSafeLog.error(decodeString(encodedData[763], encodedData[763] | 0x2eb, encodedData[31]) + e.toString(), e);
			
			throw new INIXSAFEException( decodeString(encodedData[31], 108, -15052) , decodeString(encodedData[84] - 1, encodedData[353], -encodedData[89]));
		}
		
		byte [] decrypt = null;
		
		try
		{
			
			decrypt = inicipher.Symmetric_decrypt(ivbyte, hashkey, decodeString(encodedData[906], -encodedData[121], encodedData[45]), certByte);
			
		}catch(Exception e){
			IniSafeLog.error(decodeString(-encodedData[32], 581, encodedData[175]) + e.toString(), e);
			
			throw new INIXSAFEException( decodeString(-encodedData[32], 581, encodedData[175]) , decodeString(encodedData[84] - 1, 644, encodedData[2]));
		}
		
		String strPrvKey = new String(decrypt);	// 복호화된 정보
		
		// The text before the separator is the private key. The certificate starts two characters
		// after the separator's start. For example, with the separator at index 4, the key is
		// chars 0 to 3 and the certificate starts at char 6.
		index = strPrvKey.indexOf(decodeString(-encodedData[368], 899, -encodedData[39]));
		if( index >= 0)
		{
			String pri = strPrvKey.substring(0, index);		// private key
			String cer = strPrvKey.substring(index+2);		// certificate
			
			byte[][] certAndKey;
			
			try
			{
				certAndKey = new byte[2][];
				X509Certificate cert = x509CertificateInfo.loadCertificate(cer);
				byte[] priKey = Base64Util.decode(pri.getBytes());
				
				certAndKey[0] = cert.getEncoded();
				certAndKey[1] = priKey;
			}
			catch (INIXSAFEException e)
			{
				// Errors of the library's own exception type pass through unchanged; every other
				// error becomes one fixed code.
				throw e;
			}
			catch (Exception e)
			{
				IniSafeLog.error(decodeString(encodedData[318], 338, encodedData[175]), e);
				String method = decodeString(-encodedData[89], 365, encodedData[175]);
				int value = encodedData[84] - 1;
			 	throw new INIXSAFEException(method, decodeString(value, value | 0x10c, -encodedData[89]));
			}
			
			IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[163] + 1, 276, encodedData[68]));
			
			return certAndKey;
		}
		
		// Reached only when the separator is missing from the decrypted text.
		IniSafeLog.error(decodeString(encodedData[353], encodedData[353] | 0x331, key & 0xbd));
		
		throw new INIXSAFEException(decodeString(encodedData[354], 209, encodedData[175]), decodeString(encodedData[84] - 1, encodedData[107], -encodedData[89]));
	}	
	
	/**
	 * Loads every entry of a PKCS#12 file and returns an array with twice as many slots as
	 * entries. The sign pair goes in slots 0 and 1, and a non-sign pair goes in slots 2 and 3.
	 */
	private byte[][] loadPkcs12Certs(String p12file, String password) throws INIXSAFEException
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(-encodedData[521], 616, encodedData[68]) );
		IniSafeLog.debug( decodeString(-encodedData[25], 647, encodedData[213]) + p12file );
		IniSafeLog.debug( decodeString(encodedData[876], key | 0x301, encodedData[213]) );
		
		byte[][] certs = null;
	
		try
		{
			Vector certlist = INIHandlerKeyPair.loadsPKCS12(p12file, password);
			
			int totalNum = certlist.size();
			IniSafeLog.debug( decodeString(encodedData[652], 272, encodedData[107]) + totalNum + decodeString(encodedData[100], 955, encodedData[353]) );
			
			// Example: two entries give four slots. A single entry that is not a sign certificate
			// leaves both slots null, because slots 2 and 3 are written only when there is more
			// than one entry. Three entries give six slots, of which 4 and 5 stay null. Later
			// entries of the same kind overwrite earlier ones.
			certs = new byte[totalNum << 1][];
			for(int i=0; i<totalNum; i++)
			{
				byte[][] certAndPriKey = (byte[][])(certlist.get(i));
				X509Certificate cert = x509CertificateInfo.loadCertificate(certAndPriKey[0]);
				
				// 서명용인증서
				if(CertUtil.isSignCert(cert)==true)
				{
					certs[0] = cert.getEncoded();
					certs[1] = certAndPriKey[1];
				}
				// 암호용인증서
				else
				{
					if(totalNum > 1)
					{
						certs[2] = cert.getEncoded();
						certs[3] = certAndPriKey[1];
					}
				}
				
			}
		}
		catch (INIXSAFEException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// String.valueOf turns a null message into "null", so the equals calls below cannot
			// throw. Each known message maps to its own error code, and anything else is wrapped
			// as it is.
			String msg = String.valueOf(e.getMessage());
			
			if(msg.equals(decodeString(key & 0xbd, 141, encodedData[255])))
			{
				throw new INIXSAFEException( decodeString(encodedData[105], 1139, -21508) , decodeString(encodedData[84] - 1, 986, encodedData[228]));
			}
			else if(msg.equals(decodeString(-encodedData[297], 516, encodedData[100] + 1))) 
			{
				throw new INIXSAFEException( decodeString(encodedData[40], encodedData[45], -13920) , decodeString(encodedData[84] - 1, 989, encodedData[228]));
			}
			else if(msg.equals(decodeString(-encodedData[13], -encodedData[13] | 0x400, encodedData[100] + 1)))
			{
				throw new INIXSAFEException( decodeString(encodedData[45], 441, -13920) , decodeString(encodedData[84] - 1, 980, encodedData[228]));
			}
			else if(msg.equals(decodeString(encodedData[876], 1156, encodedData[0])))
			{
				throw new INIXSAFEException( decodeString(-encodedData[25], 553, -14472) , decodeString(encodedData[84] - 1, 952, encodedData[228]));
			}
			else if(msg.equals(decodeString(encodedData[91], 539, -encodedData[13])))
			{
				throw new INIXSAFEException( decodeString(encodedData[40], 495, -encodedData[13]) , decodeString(encodedData[84] - 1, (encodedData[84] - 1) | 0x394, encodedData[228]));
			}
			else
			{
				throw new INIXSAFEException(e);
			}
		}
		
		IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[31], 992, encodedData[68]));
		
		return certs;
	}
	
	public byte[][] importCertificateData_v12(String p12file, String password, boolean useEncryption) throws INIXSAFEException
	{
		// The password is first passed through the decrypt helper, which is told whether it was
		// encrypted, and the result is used to open the file.
		String pwd = NFilterXSafeUtil.decryptValue(password, useEncryption);
		
		return loadPkcs12Certs(p12file, pwd);
	}
	
	
	/**
	 * Parses the DER bytes and hands the certificate and key to the overloaded saveCertificate.
	 * Every exception is logged and reported as false.
	 */
	public boolean saveCertificate(byte[] certificate, byte[] privateKey)
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(key & 0xbd, 563, encodedData[68]));
		
		int flag = 0;	// error
		
		try{
			
			saveCertificate((x509CertificateInfo.loadCertificate(certificate)), privateKey);
			
			flag = 1;	// success
		}catch(Exception e){
			IniSafeLog.error(e.toString(), e);
		}
		
		IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(key & 0xbd, 563, encodedData[68]));
		
		return (flag == 1);
	}
	
	public	boolean deleteNPKIDir()
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(encodedData[769], 460, encodedData[68]));
		
		boolean rtn = false;
		File f;
		String strSdCard = null;
	
		// When external storage is unavailable, strSdCard stays null and the path below starts
		// with "null".
		if( AndroidExternalStorage.isAvailable() )
		{
			strSdCard = Environment.getExternalStorageDirectory().getPath();
		}
		
		IniSafeLog.debug( decodeString(encodedData[826], -encodedData[828], encodedData[213]) + strSdCard);

		// Uses the same table suffix as the internal directory in getUserCertPath, here placed
		// under external storage.
		f = new File(strSdCard + decodeString(encodedData[652], 309, encodedData[298]));
		rtn = this.deleteDirectory(f);
		
		// Load flags are cleared whatever the delete result, so the next load pass rereads the
		// lists.
		this.reloadCertList();
		
		IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[769], 460, encodedData[68]));
		
		return rtn;
	}
	
	/**
	 * Deletes depth first, children before their parent. Results for the children are ignored, so
	 * the return value reflects only the top directory.
	 */
	private boolean deleteDirectory(File dir)
	{
		File[] children;
		int length;
		int idx;
		
		if(dir.isDirectory() && dir.exists())
		{
			children = dir.listFiles();
			length = children.length;
			
			for(idx=0; idx<length; idx++)
			{
				if(children[idx].isDirectory())
					this.deleteDirectory(children[idx]);
				else if (children[idx].isFile())
					this.deleteFile(children[idx]);
			}
		}
		
		return this.deleteFile(dir);
	}
	
	private boolean deleteFile(File file)
	{		
		boolean rtn = false;
		
		try
		{
			// The file is first renamed to its path plus the current milliseconds, for example
			// /a/b becomes /a/b12345, and the renamed path is then deleted. The result of renameTo
			// is not checked. If the rename fails, deleting the new name fails, and false is
			// returned.
			String tmpPath = file.getAbsolutePath() + System.currentTimeMillis();

			File renameFile = new File(tmpPath);
			file.renameTo(renameFile);
			rtn = renameFile.delete();
		}
		catch (Exception e)
		{
			IniSafeLog.debug(decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[769], 159, encodedData[68]) + e.getMessage());
		}
		
		return rtn;
	}
	
	/**
	 * Returns true without copying when external storage is unavailable. Otherwise returns false
	 * if space is short or a copy fails.
	 */
	public boolean copyNPKIDir()
	{
		IniSafeLog.debug( decodeString(encodedData[652], -encodedData[222], -encodedData[95]) + getClassName() + decodeString(encodedData[91], 737, encodedData[68]));
		
		boolean rtn = true;
	
		if( AndroidExternalStorage.isAvailable() )
		{
			String src;

			// A fresh base CertificateManager supplies the source lists, so the copied entries
			// come from its own loading rather than from this instance's lists.
			CertificateManager cfm = new CertificateManager();

			ArrayList tempCertList = cfm.getCertList();
			ArrayList tempKmCertList = cfm.getKMCertList();
			
			ArrayList tempCACertList = cfm.getCaCertList();


			// The size estimate counts sign entries twice, then KM and CA entries once each, at
			// 3000 bytes per count. Example: 3 sign, 2 KM and 1 CA give 3×2+2+1 = 9 counts, which
			// is 27000 bytes. This is compared with the free bytes on the data partition, computed
			// as block size times available blocks.
			int certlistSize	= (tempCertList.size() << 1)		+		tempKmCertList.size()		+		tempCACertList.size();
			
			boolean copy = true;

			File sdCardFile = Environment.getDataDirectory();
	        StatFs statFs = new StatFs(sdCardFile.getPath());
	        long nSize = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
	        
	        IniSafeLog.debug( decodeString(encodedData[31], 704, encodedData[213]) + nSize);
	        
	        long estimatedSize = (certlistSize * 3000);
	        IniSafeLog.debug(decodeString( key & 0xad, (key & 0xad) | 0x8b, encodedData[213]) + (estimatedSize));
	        
	        // 여유 공간이 부족하면 복사하지 않는다.
	        if( estimatedSize > nSize )
	        {
	        	copy = false;
	        }
	               
			if( !copy )
			{
				return false;
			}
			
			// 내부 저장소로 인증서 파일들을 복사한다.
			if( tempCertList != null && tempCertList.size() > 0 )
			{
				String strDest;

				int nPos;
				int len = tempCertList.size();
				for( int i = 0; i < len; i++ )
				{
					// The first failed copy stops this loop. Because rtn stays false, the KM and
					// CA lists are also skipped.
					if( rtn == false ){	
						break;
					}										
					src = ((CertInfo)tempCertList.get(i)).path;
					
					// Each entry is copied from the position of a fixed table marker in its path,
					// placed under getAndroidPathByPriority. Paths without the marker are skipped.
					nPos = src.indexOf(decodeString(encodedData[84] - 1, 657, encodedData[100] + 1));
					
					if(nPos != -1)
					{	
						strDest = this.getAndroidPathByPriority() + src.substring(nPos);
						
						rtn = copyDirectory(src, strDest);
					}
				}
			}
			
			if( tempKmCertList != null && tempKmCertList.size() > 0 )
			{
				if(rtn==true){
					String strDest;

					int nPos;
					int len = tempKmCertList.size();
					for( int i = 0; i < len; i++ )
					{
						if( rtn == false ){
							break;
						}
						src = ((CertInfo)tempKmCertList.get(i)).path;
						
						nPos = src.indexOf(decodeString(encodedData[84] - 1, 657, encodedData[100] + 1));
						
						if(nPos != -1)
						{
							strDest = this.getAndroidPathByPriority() + src.substring(nPos);
							rtn = copyDirectory(src, strDest);

						}
					}
				}
			}
			
			if( tempCACertList != null && tempCACertList.size() > 0 ){
				

				if(rtn==true){
				
					String strDest;

					int nPos;
					int len = tempCACertList.size();
					for( int i = 0; i < len; i++ )
					{	
						if( rtn == false ){
							break;
						}
						src = ((CertInfo)tempCACertList.get(i)).path;
						
						nPos = src.indexOf(decodeString(encodedData[84] - 1, 657, encodedData[100] + 1));
						if(nPos != -1)
						{
							strDest = this.getAndroidPathByPriority() + src.substring(nPos);
							rtn = this.copyDirectory(src, strDest);

						}
					}
				}
			}
			
			// Clears the load flags so the copied directories are picked up on the next load pass.
			this.reloadCertList();
			IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[205], 926, encodedData[68]));
			
			return	rtn;
		}
		else
		{
			IniSafeLog.debug( decodeString(encodedData[652], 305, encodedData[213]) + getClassName() + decodeString(encodedData[318], encodedData[652], encodedData[68]));	
		} 
	
		return true;
	}
	
	
	/**
	 * Copies only the regular files directly inside source; subdirectories are not entered.
	 * Returns true only if every file copied without an I/O error.
	 */
	private static boolean copyDirectory(String source, String destination)
	{
		boolean rtn = false;
		
		File srcDir = null;
		File destDir = null;
		FileInputStream src = null;
		FileOutputStream dest = null;
		File[] files;
		int len;
		int idx;
		String path;
		String destPath;
		byte buffer[];

		destDir = new File(destination);

		if(!destDir.exists()){
				// The destination tree is created before anything is read, so it exists even if
				// the copy then fails.
				destDir.mkdirs();	// 디렉토리가 생성되면 복사를 못하더라고 상위 경로까지는 생성 되도록한다.

		}
		
			
			srcDir = new File(source);
			files = srcDir.listFiles();
			 

			len = files.length;		
		try
		{	
		
			for( idx = 0; idx < len; idx++ )
			{
				if(files[idx].isDirectory() == false){
										
					path = files[idx].getAbsolutePath();
		 
        			// The destination name is the file's absolute path with the source prefix
        			// removed. Example: source /s/d with file /s/d/x gives destination + "/x".
        			// This relies on the listed paths starting with the source string as given.
        			destPath = destination + path.substring( source.length() );	
        			
        			src = new FileInputStream(path);
        			dest = new FileOutputStream(destPath);
        				
        			buffer = new byte[2048];
        			
        			int n = 0;
        			 
        			while ((n = src.read(buffer, 0, buffer.length)) != -1) {  					
					    dest.write(buffer, 0, n);
        			
        			}
        				
        				
					src.read(buffer);
					
					src.close();
					src = null;
					dest.close();
					dest = null;
				}
			}
			
			rtn = true;

		}catch( FileNotFoundException e ) {
				IniSafeLog.debug(decodeString( key & 0xad, encodedData[46], encodedData[220]) + e.getMessage());
				
		}catch( IOException e ){
				IniSafeLog.debug(decodeString( encodedData[100] + 1, 1025, encodedData[220]) + e.getMessage());
				
		}finally
		{
			try
			{
				if(src != null)
					src.close();
			}
			catch( IOException e ){}
			
			try
			{
				if(dest != null)
					dest.close();
			}
			catch( IOException e ){}
		}

			
		return rtn;
	}
	
	
	/**
	 * A new object always has a null context, so the check always passes. The context is stored
	 * and the load flags are cleared.
	 */
	private InternalCertificateManager(Context context)
	{		
		if( this.context == null )
		{
			this.context = context;
			
			this.reloadCertList();
		}
	}
	
	/**
	 * These flags are static, so clearing them through any path affects every use of the class.
	 */
	private static boolean allCertLoaded = false;
	private static boolean userCertLoaded = false;
	private static boolean caCertLoaded = false;
	private static boolean localeFlag = false;
	
	private static String issuerDnFilter;
	
	/**
	 * Single instance, created on demand by getInstance.
	 */
	private static InternalCertificateManager instance = null;

	private ArrayList certList = new ArrayList();
	private ArrayList caCertList = new ArrayList();
	private ArrayList kmCertList = new ArrayList();
	private ArrayList gpkiEncCertList = new ArrayList();
	
	private Context context = null;
	
	/**
	 * Source table for decodeString. Each character after the first is the previous character plus
	 * a table entry plus 14. Changing one entry therefore shifts every later character of each
	 * string that reads it.
	 */
	private static final short[] encodedData = {33, -112, 17, 23, -16, -14, -10, -16, -14, -12, -11, -11, -21, -48, 30, -13, -5,
			-103, 24, 21, -11, -21, -37, 19, -9, -60, 27, -8, -21, -24, -45, 37, -35, -12, -3, -10, -25, -8, -15, -92,
			55, -83, 12, -40, -27, 51, 6, -15, -26, -35, 19, -16, -96, 12, -40, -766, 3706, -2982, 13906, -15076, -4804,
			19838, -15074, -6266, 3262, 4062, -545, -5323, 14, 19772, 39, -2, -13, -5, -57, -12, -19, -16, -19, 23, -5,
			-88, -13, -23, 68, -27, 1, -13, -17, -18, -92, 56, -19, -3, -7, -28, -22, -29, -14, -27, 45, -27, 37, -29,
			-50, 53, -16, 3, -28, -82, 12, -40, 4310, 14, -8774, 19446, -14518, 535, -2191, 16118, -18974, -906, 19838,
			-21522, 6990, 2334, -5942, 18070, -14513, -5367, 19838, -14109, 14081, -14858, -3290, -3430, 21522, -17426,
			1203, 5229, -3942, -857, -4091, 14, 19772, 17, -11, -34, 3, -11, -14, -9, -9, -21, -48, 37, -35, -12, -3,
			-10, -25, -8, -15, 40, -13, -7, -21, 1, -29, -45, 21, -11, -21, -75, -13, 38, -75, 12, -40, -27, 21, 30,
			-13, -5, -103, 68, -17, -8, -28, -13, -10, -1, -103, 31, 10, -6, -12, -11, -7, -103, 37, 8, 3, -35, -75, 44,
			9, -19, -29, -74, -23, -1, -27, 13, -6, -11, -5, -17, -27, -83, 70, -19, -93, 25, 16, 1, -98, 21, 20, -1,
			-12, -25, -17, -11, -20, -16, 5, -29, -57, -40, -21410, 5698, -3790, 19446, -14518, 535, -2191, -5418,
			21522, -14952, -799, -4091, 14, 19772, -28, 34, -27, -14977, -1218, 16118, -14518, 535, -2191, 16118,
			-17210, -3150, -658, 2878, 18070, -15894, 4963, -63, -4729, -31, 826, 14844, -14, -14, -14, -17, 45, -10,
			-11, -15, -11, -12, -63, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -47, 15, 5, -33, -79, 63, -22, 1,
			-26, -7, -25, -21, -14, 3, -44, 45, 17, -12, -19, -16, -5, 43, -16, 1, -63, 20, -1, -12, -25, -17, -11, -20,
			-16, 5, -29, -47, 15, 5, -33, -71, -13, 38, -16, -14, -13, 13, -6, -11, -5, -17, -27, -83, 70, -19, -93, 37,
			0, 7, -31, -83, 21, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -69, 13, -6, -11, -5, -17, -27, -83, 70,
			-19, -93, 37, 0, 7, -31, -83, 21, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -57, -40, -14518, 535,
			-2191, -1966, 18070, -14382, -105, 3493, -8914, 19838, -14109, 14081, -14858, -3290, -3430, 21522, -17426,
			1203, 5229, -3942, -857, -4091, 14, 19772, 45, -10, -11, -15, -11, -12, -63, 20, -1, -12, -25, -17, -11,
			-20, -16, 5, -29, -47, 15, 5, -33, -71, -13, 38, -766, 3706, -2982, 13906, -15076, -4804, 19838, 34, 20,
			-17, -7, -27, -19, -13, -1, -14587, -5323, 14, 19772, 40, -13, -7, -21, 1, -29, -37, -12, -19, -16, -19, 23,
			-5, -88, -13, 38, -27, 27, 23, -8, -29, -1, -18, -27, -3, -90, 63, -22, -6, -12, -11, -7, -103, 12, -40,
			-19, -22, 2, -48, -13, -32, -10777, -4934, 1161, 14494, -15082, -4729, -31, 14, 19772, -1, -24, 0, -17, -20,
			-19, 19, -42, 20, -32, -9, -53, 29, -19, -6, -11, -23, -3, -26, -9, -54, 37, -35, -12, -3, -10, -25, -8,
			-15, -19, -22, 2, -48, -13, 5, 37, -35, -12, -3, -10, -25, -8, -15, -3307, -1709, 19446, -19646, 5110, 2478,
			-2489, -5323, 14, 19772, 55, -32, 7, -31, -48, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -75, -13, 38,
			13, -6, -11, -5, -17, -27, -83, 70, -19, -93, 22, 19, -16, 1, -7, -23, -10, -72, -40, -17209, 6453, 14,
			10686, -14858, -3290, -3430, 21522, -17426, 1203, 5229, -3942, -857, -4091, 14, 19772, 45, -10, -11, -15,
			-11, -12, -63, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -47, 15, 5, -33, -16, 9, -83, -13, -24, -13,
			38, -15, -14, -13, -27, 66, -19, -22, 2, -80, -13, -32, 12, -40, -12, -19, -16, 43, -16, 1, -63, 20, -1,
			-12, -25, -17, -11, -20, -16, 5, -29, -47, 15, 5, -33, -79, 63, -22, 1, -26, -7, -25, -21, 43, -16, 1, -45,
			16, -28, -1, -61, 20, -1, -12, -50, 3, 5, -26, -78, -13, 38, -27, 19, 31, -24, 0, -17, -20, -19, -82, 24,
			30, -27, -14, -38, 10, -6, -12, -11, -7, -103, 37, 8, 3, -35, -75, 44, 9, -19, -29, -74, -23, 12, -40, 39,
			-2, -13, -5, -57, -12, -19, -16, -19, 23, -5, -88, -13, 38, 31, -14, -17, -11, -96, 65, -26, -14, 4, -17,
			-14, -27, -15, -82, 54, 3, -17, -23, -9, -21, -85, 68, -27, -18, -11, -9, -9, -21, -85, 55, -5, -25, 1, -7,
			-23, -10, -29, -15, -82, 53, -12, -1, -12, -25, -17, -11, -20, -16, 5, -29, -83, 65, -11, -96, 66, -12, -23,
			-1, -35, 5, -29, -83, 61, -20, 6, -89, 6, -17, -1, -27, -83, 59, -4, -97, 64, -13, -93, 55, 5, -22, -15,
			-11, -12, -29, -15, -82, 53, -12, -1, -12, -25, -17, -11, -20, -16, 5, -29, -69, -28, 38, 13, -93, 55, 5,
			-22, -15, -11, -12, -98, 53, -12, -1, -12, -25, -17, -11, -20, -16, 5, -29, -83, 58, -21, 4, -97, 70, -19,
			-93, 66, -12, -27, -16, -12, -15, -13, -69, -27, 66, -29, 4, -14, -10, -22, -11, -28, -82, 12, -40, -14,
			-10, -83, 50, -27, -2, -22, -28, -14, -15, -35, 6, -15, -13, -34, 19, -19, -22, 2, -44, 13, 3, -11, -14, -9,
			-9, -21, 39, -2, -13, -5, -57, -12, -19, -16, -19, 23, -5, -88, -13, -23, 68, -27, 1, -13, -17, -18, -92,
			70, -16, -11, -30, -22, -18, -14, -10, 53, -12, -1, -12, -25, -17, -11, -20, -16, 5, -29, 0, -97, 56, -2,
			-17, -16, -91, 34, -19, -22, 2, -48, -13, -18, -18, -14, -12, -18, -14, -11, -18, -14, -14, -18, -14, -13,
			45, -10, -11, -15, -11, -12, -63, 20, -1, -12, -25, -17, -11, -20, -16, 5, -29, -47, 15, 5, -33, -16, 9,
			-83, -13, -32, 63, -22, 1, -26, -7, -25, -21, -11, -11, -21, -48, 30, -13, -5, -103, 27, -8, -24, 37, -35,
			-12, -3, -10, -25, -8, -15, -92, 55, -83, 12, -40, -27, 59, -19, 6, -102, 12, -40, -23, 7, -35, -65, 54,
			-11, -21, -8, -25, -10, -22, -69, 50, -27, -2, -22, 19, -42, 20, -32, -9, -38, 20, -17, -7, -27, -19, -13,
			-1, -59, 37, -35, -12, -3, -10, -25, -8, -15, -27, 55, -5, -25, -8, -9, -22, -5, -93, 12, -40, -25, -21,
			-30, -27, 33, -10, -65, 12, -40, 23, -8, -29, -1, -18, -27, -3, -55, 20, -1, -12, -25, -17, -11, -20, -16,
			5, -29, -38, 6, -1, -27, -8, -16, -1, 6990, 2334, 12142, -16874, -594, 122, 6562, -10822, 21522, -18000,
			4052, 13906, -15076, -675, -4091, 14, 19772, 4, -19, -43, 6, 37, -35, -12, -3, -10, -25, -8, -15};
	
	private static int key = 118;
	
	static {
		
		// The issuer DN filter starts as a fixed table string.
		issuerDnFilter = decodeString(encodedData[220], 175, -encodedData[297]);

	}
	
	// 인코딩된 테이블에서 문자열을 복원한다.
	private static String decodeString(int offset, int length, int delta)
	{
		// Rebuilds a string of 71 minus offset characters: for example, offset 66 gives 5
		// characters. The first character's code is delta plus 32. Each next code is the previous
		// code plus encodedData at the running index plus 14, with the index starting at length
		// plus 4 and rising by one for each character.
		delta += 32;
		short c_value[] = encodedData;
		int i = 0;
		int size = 71 - offset;
		length += 4;
		char c[] = new char[size];
		int prev = 0;
		int step = 0;
		boolean emit;

		if (c_value == null) {
			prev = delta;
			step = size;
			emit = false;
		} 
		else {
			emit = true;
		}

		while (true) 
		{
			if (emit) {
				c[i] = (char) delta;
				if (++i == size) {
					return new String(c);
				}
				prev = delta;
				step = c_value[length];
				emit = false;
				continue;
			}

			length++;
			delta = prev + step + 14;
			emit = true;
		}
	}

}
