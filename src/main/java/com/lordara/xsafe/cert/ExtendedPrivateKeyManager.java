/*
 * Checks for and writes an extra private-key file on disk. saveExtPrivateKey creates missing
 * parent directories, writes the bytes, and turns file errors into INIXSAFEException with a code
 * rebuilt by decodeString.
 */
package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExtendedPrivateKeyManager
{
	public boolean isExtPrivateKey( String path )
	{
		File file = new File( path );
		// Only tests existence, so a directory at this path also counts as present.
		if( file.exists() )
			return true;
		return false;
	}
	
	public void saveExtPrivateKey( String path, byte[] data ) throws INIXSAFEException
	{
		// make the parent directory if it does not exist
		String dir = new File(path).getAbsoluteFile().getParent();
		File f = new File(dir);
		// The result of mkdirs is ignored. If the directory cannot be made, the FileOutputStream
		// constructor fails and is reported through the FileNotFoundException branch.
		f.mkdirs();
		
		// write private key file
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it must be caught first to receive its
			// own code.
			throw new INIXSAFEException(e.toString(), decodeString(encodedStrings[5]-1, encodedStrings[5]-1, encodedStrings[5]-1));
		} catch (IOException e) {
			throw new INIXSAFEException(e.toString(), decodeString(encodedStrings[5], encodedStrings[5]-1, encodedStrings[5]-1));
		} finally {
			// closes the file on the error path too; a second close does nothing
			try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
	}
    
    // Decodes an obfuscated string held in encodedStrings
    private static String decodeString( int beginIndex, int endIndex, int whichString ) {
        // The result has 4 - 3 * whichString characters, so whichString must be 1 or less. The
        // walk starts at table index 7 - 3 * beginIndex with code 50 - 3 * endIndex.
        int index = 7 - beginIndex * 3;
        int value = 50 - endIndex * 3;
        int length = 4 - whichString * 3;
        byte[] bytes = new byte[ length ];
        int currentIndex = -1;
        while( true ) {
            bytes[ ++currentIndex ] = ( byte )value;
            if( currentIndex == length - 1 )
                return new String( bytes, 0 );
            // Each next code is the previous one minus the entry plus 1, so an entry of 1 repeats
            // the previous character.
            value = value - encodedStrings[ index ] + 1;
            index++;
        }
    }


    private final static byte encodedStrings[] = 
    {
        55, -12, -24, -74, 3, 1, -4, 3, 1, -2
    };
}
