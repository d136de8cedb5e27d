/*
 * Checked exception that carries a string error code and a separate error message alongside the
 * standard Throwable message and cause. The public constants are the codes callers set, grouped by
 * their leading digit into the 1000, 2000, 3000, 4000 and 5000 ranges. Only the (message, errCode)
 * constructor fills both extra fields. With the other constructors, errorCode stays at its default
 * and errorMessage stays null until the setters are called.
 */
package com.lordara.xsafe.cert;

public class INIXSAFEException extends Exception
{
  private static final long serialVersionUID = -6297933331308984190L;
  /**
   * Defaults to an empty string rather than null, so getErrorCode never returns null unless a
   * caller sets null explicitly.
   */
  private String errorCode = "";
  /**
   * Stays null unless the two-argument constructor or setErrorMessage sets it. getErrorMessage can
   * therefore return null even when getMessage does not.
   */
  private String errorMessage = null;
  
  
  /**
   * The codes are plain strings, not numbers, so callers must compare them with equals and not by
   * numeric range.
   */
  public static final String FAIL_TO_ENCRYPT = "1000";
  
  public static final String FAIL_TO_DECRYPT = "1001";
  
  public static final String FAIL_TO_CERT_ENCODE = "1002";
  
  public static final String FAIL_TO_R_ENCODE = "1003";
  
  public static final String FAIL_TO_GET_VID_RANDOM = "1004";
  
  
  public static final String FAIL_TO_SAVE_CERT = "2001";
  
  public static final String FAIL_TO_GET_CERT = "2002";
  
  public static final String FILE_NOT_FOUND = "2003";
  
  public static final String FAIL_TO_READ_ENCINFO = "2004";
  
  public static final String FAIL_TO_IO = "2005";
  
  public static final String NO_FILE_PATH = "2006";
  
  
  public static final String NOT_MATCHED_PASSWORD = "4000";
  
  public static final String NO_ALGORITHM = "4001";
  
  public static final String NO_PROVIDER = "4002";
  
  public static final String INVALID_PKCS12_FORMAT = "4003";
  
  public static final String INVALID_ASN1_FORMAT = "4004";
  
  public static final String FAIL_TO_BASE64_ENCODE = "4005";
  
  public static final String FAIL_TO_BASE64_DECODE = "4006";
  
  public static final String FAIL_TO_SIGNCERT_CHANGE_PASSWORD = "4007";
  
  public static final String FAIL_TO_KMCERT_CHANGE_PASSWORD = "4008";
  
  public static final String FAIL_TO_GPKI_ENCCERT_CHANGE_PASSWORD = "4009";
  
  public static final String NOT_MATCHED_PASSWORD_SIGNPRI_KEY = "4010";
  
  public static final String NOT_MATCHED_PASSWORD_KMPRI_KEY = "4011";
  
  
  public static final String NULL_PARAMETER = "3000";
  
  public static final String FAIL_TO_HASH = "3001";
  
  public static final String DUPLICATED_SESSIONKEY_ID = "3002";
  
  public static final String INVALID_PARAMETER = "3003";
  
  public static final String FAIL_TO_GET_RANDOM = "3004";
  
  public static final String FAIL_TO_FIND_VALUE = "3005";
  
  public static final String FAIL_TO_ENC_ENVELOPED_DATA = "3006";
  
  public static final String FAIL_TO_NFILTER_DECRYPT = "3007";
  
  
  public static final String SPECIAL_CHARACTER_INVALID_ARGUMENT_ERROR = "5000";
  
  public INIXSAFEException()
  {
    super();
  }
  
  public INIXSAFEException(String message)
  {
    super(message);
  }

  /**
   * Stores the message twice: in Throwable, where getMessage reads it, and in errorMessage, where
   * getErrorMessage reads it. Later calls to setErrorMessage change only the second copy.
   */
  public INIXSAFEException(String message, String errCode)
  {
    super(message);
    
    this.errorMessage = message;
    this.errorCode = errCode;
  }  
  
  /**
   * Keeps e as the cause. Throwable then derives getMessage from the cause, while errorCode
   * remains empty and errorMessage remains null.
   */
  public INIXSAFEException(Exception e)
  {
    super(e);
  }

  /**
   * Declared void, so Java treats this as an ordinary instance method and not a constructor.
   * Calling it on an existing instance only replaces errorCode, exactly like setErrorCode.
   */
  public void INIXSAFEException(String errCode)
  {
    errorCode = errCode;
  }

  public void setErrorCode(String errCode)
  {
    this.errorCode = errCode;
  }

  public String getErrorCode()
  {
    return errorCode;
  }


  public void setErrorMessage(String message)
  {
    errorMessage = message;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }


  private static final byte[] codeTable = {55, -12, -24, -74, 3, 2, 2, 3, 2, -2, 3, 2, -1, 3, 2, 0, 3, 2, 1, 4, 2, 1, 4, 2, -4, 4, 2, -3, 4, 2, -2, 4, 2, -1, 4, 2, 0, 5, 2, 0, 5, 2, 1, 5, 2, 2, 5, 2, -5, 5, 2, -4, 5, 2, -3, 5, 2, -2, 5, 2, -1, 6, 2, 2, 6, 2, 1, 6, 2, 0, 6, 2, -1, 6, 1, 3, 6, 1, 2, 6, 2, -2, 6, 2, -3, 6, 2, -4, 6, 2, -5, 6, 2, -6, 6, 2, -7, 7, 2, 2};
}
