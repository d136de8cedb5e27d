/*
 * Maps a certificate's OID string to a short alias, and uses that alias to decide whether a
 * certificate passes a text filter. isMatchedCertByFilter gets the OID through
 * x509CertificateInfo.getCertOID, hands it to getAlias, and looks for the alias inside the filter.
 * getAlias compares the OID with strings rebuilt at run time by decodeString. It first picks a
 * group by one character of the OID, then matches the full OID within that group. Every string the
 * class compares against or returns comes from the shared encodedStrings table and the fixed seed,
 * so neither may change without changing all of those strings.
 */
package com.lordara.xsafe.cert;

import com.lordara.core.x509.x509CertificateInfo;

import java.security.cert.X509Certificate;

public class AliasOID {
    /**
     * Step table read by decodeString, where each entry shifts the running character code. Entries
     * 77, 78 and 79 are also passed directly as decodeString arguments. Editing any entry alters
     * every string whose walk covers it.
     */
    private static final byte[] encodedStrings = {56, 86, -103, -29, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -28, -14, -24, -29, -10, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -24, -18, -24, -18, -24, -20, -26, 32, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -25, -17, -31, -13, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -32, -10, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -32, -10, -25, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -24, -18, -24, -18, -26, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -24, -18, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -24, -18, -25, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -24, -20, -19, -25, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -24, -20, -19, -24, 29, 28, 27, 26, 25, 24, 23, 22, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -24, -22, -17, -32, -12, -23, 21, 29, -20, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -25, -17, -24, -18, -25, -18, -25, -17, -27, -18, -20, -19, -24, -20, -21, -21, -21, -22, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -25, -17, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -28, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -30, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -26, -16, -24, -18, -32, 30, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -32, 29, 28, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -28, 27, 26, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -26, -16, -24, -18, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -25, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -26, -16, -24, -18, -25, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -27, -19, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -29, -13, -31, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -29, -13, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -26, -14, -24, -18, -24, -18, -29, -13, -25, 31, 30, 29, 28, 27, 27, 26, 26, 25, 24, 23, 22, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -24, -18, -24, -18, -24, -20, -22, 21, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -22, -22, -17, -24, -18, -24, -18, -24, -20, -24, 19, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -25, -17, -24, -18, -30, -12, -26, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -25, -17, -24, -18, -30, -12, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -24, -18, -24, -20, -24, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -24, -18, -24, -20, -23, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -27, -15, -24, -18, -24, -20, -22, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -24, -20, -18, -25, -17, -27, -18, -20, -19, -25, -19, -21, -21, -21, -25, -15, -28, -14, -24, -18, -24, -18, -24, -21};
    /**
     * Never reassigned in the shown code, so every masked expression below is a constant. For
     * example 0xf7 & 61 = 53, 0xf3 & 61 = 49, 0xf6 & 61 = 52, 7 & 61 = 5, 6 & 61 = 4, 3 & 61 = 1
     * and 0xf7 & 61 & 0xf = 5.
     */
    private static int seed = 61;

    /**
     * Returns null for a null or short OID, or when nothing in the last group matches. Otherwise
     * it tests the character at index 13, and if that fails the character at index 17, against
     * one-character rebuilt strings to pick a group. Within a group, full-OID candidates are tried
     * in order and the first match wins. Several different OIDs can map to the same alias.
     */
    protected String getAlias( String oid ){
        String retval = null;

        // Both substring(13,14) and substring(17,18) need at least 18 characters. Without this
        // guard a shorter OID would throw StringIndexOutOfBoundsException instead of yielding
        // null.
        if (oid == null || oid.length() < 18)
            return null;

        // The rebuilt string is compared with a one-character substring, so this branch is taken
        // only when that string is exactly the OID's character at index 13.
        if( decodeString( seed&0xf3, encodedStrings[77], 547 ).equals( oid.substring( 13,14 ) ) ){
            // The final else gives this group a default alias, so any OID reaching this group gets
            // a non-null result even if it matches none of the candidates.
            if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, 356 ).equals( oid ) )
                retval = decodeString( 7&seed, encodedStrings[78], 0x80 |seed );
            else if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, 276 ).equals( oid ) )
                retval = decodeString( 7&seed, encodedStrings[78], 184 );
            else if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, 377 ).equals( oid ) )
                retval = decodeString( seed&7, encodedStrings[78], 187 );
            else if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, 316 ).equals( oid ) )
                retval = decodeString( seed&7, encodedStrings[78], encodedStrings[78] | 0xa0 );
            else if( decodeString( 0xf7 & seed, 3, 214 ).equals( oid ) )
                retval = decodeString( seed&7, encodedStrings[78], 182 );
            else if( decodeString( 0xf7 & seed, 3, 256 ).equals( oid ) )
                retval = decodeString( seed&7, encodedStrings[78], 160 );
            else if( decodeString( 0xf7 & seed, 3, 235 ).equals( oid ) )
                retval = decodeString( seed&7, encodedStrings[78], 138 );
            else
                retval = decodeString( 7&seed, encodedStrings[78], 185 );
        }
        else if( decodeString( 0xf6 & seed, encodedStrings[77], 550 ).equals( oid.substring( 13,14 ) ) ){
            // Second group, selected by a different character at index 13. The same ordered
            // matching applies, also ending in a default alias.
            if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, (0xf7 & seed & 0xf) | 0x292 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], encodedStrings[78] | 0x2c8 );
            else if( decodeString( 0xf7 & seed, 3, 181 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], 732 );
            else if( decodeString( 0xf7 & seed, 3, 782 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], 731 );
            else if( decodeString( 0xf7 & seed, 0xf7 & seed & 0xf, 682 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], 734 );
            else if( decodeString( 0xf7 & seed, 2, 804 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], 730 );
            else if( decodeString( 0xf7 & seed, 3, 159 ).equals( oid ) )
                retval = decodeString( 6&seed, encodedStrings[78], 729 );
            else
                retval = decodeString( 6&seed, encodedStrings[78], 733 );
        }
        else {
            // Reached only when index 13 matched neither group. The character at index 17 now
            // selects among three subgroups, each ending in its own default.
            if( decodeString( 0xf7&seed, encodedStrings[77], 551 ).equals( oid.substring( 17,18 ) ) ){
                if( decodeString( 0xf7&seed, 3, 464 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 554 );
                else if( decodeString( 0xf7&seed, 3, 443 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 553 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, 728 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 548 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, (0xf7&seed&3) | 0x2c0 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 551 );
                else if( decodeString( 0xf7&seed, 3, 400 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 550 );
                else if( decodeString( 0xf7&seed, 0, 578 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 522 );
                else if( decodeString( 0xf7&seed, 0, 602 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[79], 521 );
                else if( decodeString( 0xf7&seed, 2, encodedStrings[79] ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 547 );
                else if( decodeString( 0xf7&seed, 0, 546 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 549 );
                else if( decodeString( 0xf7&seed, 2, 0 ).equals( oid ) )
                    retval = decodeString( 3, encodedStrings[78], 257 );
                else
                    retval = decodeString( 3, encodedStrings[78], 552 );
             }
            else if( decodeString( 0xf6&seed, encodedStrings[77], 550 ).equals( oid.substring( 17,18 ) ) ){
                // With whichString 2, decodeString starts at character code 100 for every alias in
                // this subgroup.
                if( decodeString( 0xf7&seed, 3, 519 ).equals( oid ) )
                    retval = decodeString( 2, encodedStrings[78], 401 );
                else if( decodeString( 0xf7&seed, 3, 485 ).equals( oid ) )
                    retval = decodeString( 2, encodedStrings[78], 379 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, 114 ).equals( oid ) )
                    retval = decodeString( 2, encodedStrings[78], 358 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, (0xf7&seed&3) | 0x88 ).equals( oid ) )
                    retval = decodeString( 2, encodedStrings[78], 357 );
                else
                    retval = decodeString( 2, encodedStrings[78], 378 );
            }
            else if( decodeString( 50, encodedStrings[77], 547 ).equals( oid.substring( 17,18 ) ) ){
                // Two candidates in this subgroup map to the same alias, because both calls pass
                // endIndex 190.
                if( decodeString( 0xf7&seed, 3, 623 ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 193 );
               else if( decodeString( 0xf7&seed, 3, 644 ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 192 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, (0xf7&seed&3) | 0x2c ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 190 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, 68 ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 190 );
                else if( decodeString( 0xf7&seed, 0xf7&seed&3, (0xf7&seed&3) | 0x5a ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 188 );
                else if( decodeString( 0xf7&seed, 2, 760 ).equals( oid ) )
                    retval = decodeString( 3&seed, encodedStrings[78], 186 );
                else
                    retval = decodeString( 3&seed, encodedStrings[78], encodedStrings[78] | 0xa8 );
            }
            else if( decodeString( 0xf7&seed, 3, 337 ).equals( oid ) )
                retval = decodeString( 0&seed, encodedStrings[78], 761 );
            else if( decodeString( 0xf7&seed, 3, 297 ).equals( oid ) )
                retval = decodeString( 0&seed, encodedStrings[78], 738 );
            else if( decodeString( 0xf7&seed, 3, 422 ).equals( oid ) )
                retval = decodeString( 0&seed, encodedStrings[78], 737 );

            // Runs after the whole chain above, so an OID starting with this 14-character prefix
            // (length 25 - 11) gets this alias even if a subgroup already set one, defaults
            // included.
            if( oid.startsWith( decodeString( 0xf7&seed, 11, 498 ) ) )
                retval = decodeString( 0&seed, encodedStrings[78], 736 );
        }

        // Null here means the OID passed the length guard, but no group character, no listed OID
        // and the prefix all failed to match.
        return retval;
    }

    /**
     * A null, empty or whitespace-only filter accepts every certificate. Otherwise the certificate
     * passes only when its alias is found, and that alias occurs in the filter text.
     */
    public boolean isMatchedCertByFilter(X509Certificate currentCert, String cert_filter){

    	boolean b_result = true;
        // trim() makes a blank filter such as "   " count as no filter at all.
        if(cert_filter == null || cert_filter.trim().equals("" ))  return b_result;


        String a_alias = null;

        // getAlias returns null for a null or short OID, which leads to the false result further
        // down.
        if( (a_alias = getAlias(x509CertificateInfo.getCertOID(currentCert))) != null){
            // indexOf is a plain substring test, not a token match. An alias "ab" passes a filter
            // "xaby", and also any filter containing a longer alias that has "ab" inside it.
            if( cert_filter.indexOf(a_alias) != -1 )
            {
            	b_result = true;
                return b_result ;
            }

            // The alias is known but absent from the filter.
            return false;
        }

        // a filter is set but the certificate has no known alias
        return false;
    }

    // Decodes an obfuscated string held in encodedStrings
    private static String decodeString( int whichString, int beginIndex, int endIndex ) {
		// Starting character code. For example, whichString 53 gives 49 and whichString 5 gives
		// 97.
		int value = 102 - whichString;
		// The result is 25 - beginIndex characters long: beginIndex 3 gives 22, 5 gives 20 and 11
		// gives 14. beginIndex must stay below 25, because length 0 makes the first store throw
		// and a negative length throws NegativeArraySizeException.
		int length = 25 - beginIndex;
		int currentIndex = 0;
        // Position where the table walk starts; endIndex 547 starts at 261. The walk reads length
        // - 1 entries, so index + length - 2 must stay inside encodedStrings.
        int index = 808 - endIndex;
		byte[] bytes = new byte[ length ];

        while( true ) {
            bytes[ currentIndex++ ] = ( byte )value;
            if( currentIndex == length )
                return new String( bytes, 0 );
            // Each later code is the previous one minus the table entry minus 21. An entry of -21
            // repeats the previous character, and -22 raises the code by one.
            value = value - encodedStrings[ index ] - 21;
            index++;
        }
    }

}
