// SKELETON stand-in
package com.lordara.core.exception;
public class INICoreException extends Exception {
	public INICoreException() {}
	public INICoreException(String m) { super(m); }
}
