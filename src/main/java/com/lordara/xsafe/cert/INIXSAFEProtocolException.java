/*
 * Checked exception that pairs a message with an integer error code; both can be given at
 * construction or changed afterwards through the setters.
 */
package com.lordara.xsafe.cert;

/**
 * 플러그인 데이터 프로토콜 (INIPluginDataHandler) 처리 중 발생하는 예외 (숫자 에러 코드)
 */
public class INIXSAFEProtocolException extends Exception
{
  private static final long serialVersionUID = 1L;
  private int errorCode = 0;
  private String errorMessage = null;

  public INIXSAFEProtocolException()
  {
    super();
  }

  public INIXSAFEProtocolException(String message, int errCode)
  {
    super(message);

    // Kept apart from getMessage(), so setErrorMessage later changes only this copy.
    this.errorMessage = message;
    this.errorCode = errCode;
  }

  public void setErrorCode(int errCode)
  {
    this.errorCode = errCode;
  }

  public int getErrorCode()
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
}
