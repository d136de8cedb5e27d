/*
 * Holds display data for one certificate — owner, issuer, type, expiry text, file paths and
 * storage location — and renders it as a single line. The nine-argument constructor reads the
 * certificate file at certPath to format its notAfter date into expireDate, and the other
 * argument-taking constructors delegate to it. toString joins the fields with labels and a
 * repeated separator, all rebuilt by decodeString from this class's own byte table.
 */
package com.lordara.xsafe.cert;

import com.lordara.xsafe.util.x509CertificateInfo;

import java.text.SimpleDateFormat;

/**
 * 인증서 정보를 가지고 있는 객체<BR>
 */
public class CertInfo
{
	public int index = 0;
	public String user;
	public String issuer;
	public String type;
	public String expire;
	public String expireDate;
	/**
	 * Path fields default to the empty string, so the no-argument constructor leaves them
	 * non-null, while user, issuer, type, expire and expireDate stay null.
	 */
	public String path = "";
	public String certPath = "";
	public String privKeyPath = "";
	public String extPrivKeyPath = "";
	
	/**
	 * Holds EXTERNAL_STORAGE or INTERNAL_STORAGE. Left unset by the no-argument constructor, it is
	 * 0, which equals EXTERNAL_STORAGE.
	 */
	public int storageType;
	public final static int EXTERNAL_STORAGE = 0;	//외부 인증서 저장소
	public final static int INTERNAL_STORAGE = 1;	//내부 인증서 저장소

	
	public CertInfo(){};
	
	public CertInfo( int index, String user, String issuer, String type, String expire, String path, String certPath, String privKeyPath, int storageType )
	{
		this.index = index;
		this.user = user;
		this.issuer = issuer;
		this.type = type;
		this.expire = expire;
		this.path = path;
		this.certPath = certPath;
		this.privKeyPath = privKeyPath;
		this.storageType = storageType;

		// The date pattern is rebuilt before the try, so only loading and formatting the
		// certificate are guarded.
		SimpleDateFormat dateFormat = new SimpleDateFormat( decodeString(encodedStrings[17], encodedStrings[17] | 0x27, encodedStrings[17]) );
		try
		{
			// Any failure here, such as a missing or unreadable file, is printed and leaves
			// expireDate null. Construction still succeeds, and toString then shows "null" for the
			// date.
			expireDate = dateFormat.format( x509CertificateInfo.loadCertificateFromFile( certPath ).getNotAfter() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public CertInfo( int index, String user, String issuer, String type, String expire, String path, String certPath, String privKeyPath )
	{
		// Callers without a storage type are treated as external storage.
		this( index, user, issuer, type, expire, path, certPath, privKeyPath, EXTERNAL_STORAGE );
	}
	
	public CertInfo( int index, String user, String issuer, String type, String expire, String path, String certPath, String privKeyPath, String extPrivKeyPath, int storageType )
	{
		this( index, user, issuer, type, expire, path, certPath, privKeyPath, storageType );
		// Set after delegation, because the nine-argument constructor has no extPrivKeyPath
		// parameter.
		this.extPrivKeyPath = extPrivKeyPath;
	}
	
	@Override
	public String toString()
	{
		StringBuffer m_cert = new StringBuffer();
		m_cert.append( decodeString( -encodedStrings[41], encodedStrings[18], encodedStrings[26] ) );
		m_cert.append( index );
		// The same arguments produce the same separator, which is appended after every field
		// except the last one shown.
		m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );
		m_cert.append( decodeString( -encodedStrings[27], 0x23, -encodedStrings[41] ) );
		m_cert.append( user );
		m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );
		m_cert.append( decodeString( encodedStrings[6], -encodedStrings[27], encodedStrings[26] ) );
		m_cert.append( issuer );
		m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );
		m_cert.append( decodeString( -encodedStrings[27], encodedStrings[26], -encodedStrings[27] ) );
		m_cert.append( type );
		m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );

		m_cert.append( decodeString( encodedStrings[6], encodedStrings[23], encodedStrings[10] ) );
		m_cert.append( expireDate );
		m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );
		
		m_cert.append( decodeString( encodedStrings[5], encodedStrings[4]-1, encodedStrings[10] ) );
		m_cert.append( expire );

        // Storage type is appended only for internal storage, so external certificates end with
        // the expire text.
        if( storageType == INTERNAL_STORAGE ){
            m_cert.append( decodeString( encodedStrings[38], encodedStrings[18], 0x53 ) );
            m_cert.append( decodeString( encodedStrings[22], encodedStrings[10], encodedStrings[26] ) );
            m_cert.append( storageType );
        }

		return m_cert.toString();
	}


    // Decodes an obfuscated string held in encodedStrings
    private static String decodeString( int whichString, int beginIndex, int endIndex ) {
        // Because index is incremented before each store, the first table entry read is at
        // beginIndex + 5. The result is 10 - whichString characters long, starting from code 121 -
        // endIndex.
        int index = beginIndex + 4;
        int value = 121 - endIndex;
        int length = 10 - whichString;
        byte[] bytes = new byte[ length ];
        int currentIndex = -1;
        while( true ) {
            index++;
            bytes[ ++currentIndex ] = ( byte )value;
            if( currentIndex == length - 1 )
                return new String( bytes, 0 );
            // Each next code is the previous one plus the entry minus 10, so an entry of 10
            // repeats the previous character.
            value = value + encodedStrings[ index ] - 10;
        }
    }


    private final static byte encodedStrings[] = 
    {
        99, 18, 79, 87, 29, 2, 3, 19, -3, -30, 20, 10, 
        12, -6, 23, -43, 15, 0, 11, 29, -49, 15, 1, -1, 
        -30, 15, 16, -5, 23, 6, -3, 21, -37, 29, 2, 3, 
        19, -3, 9, -29, 8, -4, 23, -43, 10, 10, 10, -66, 
        42, 10, -22, 65, 10
    };
}
