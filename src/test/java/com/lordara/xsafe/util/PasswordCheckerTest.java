/*
 * Covers PasswordChecker's rules on plain-text passwords: length bounds, character types, repeated
 * and consecutive characters, and the allowed set of special characters. It uses one strong
 * sample, one weak sample and targeted edge cases.
 */
package com.lordara.xsafe.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lordara.xsafe.cert.INIXSAFEException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password rules (keypad-encrypted input: KeyPadPasswordTest). */
@RunWith(RobolectricTestRunner.class)
public class PasswordCheckerTest {

	@Test
	public void strongPasswordPassesEveryRuleAndWeakOneFails() throws Exception {
		PasswordChecker strong = new PasswordChecker("Qw7!kz2@Rp");
		assertTrue(strong.checkMinLength() && strong.checkMaxLength() && strong.checkTypeOfCharacter()
				&& strong.checkRepeatedLetter() && strong.checkContinousLetter()
				&& strong.checkUsedCharTypeCount(3, "!@"));
		// aaabcd has 6 characters, all lowercase, a run of three a's and the sequence abcd, so it
		// fails each rule checked below.
		PasswordChecker weak = new PasswordChecker("aaabcd");
		assertFalse(weak.checkMinLength());
		assertFalse(weak.checkTypeOfCharacter());
		assertFalse(weak.checkRepeatedLetter());
		assertFalse(weak.checkContinousLetter());
		assertFalse(weak.checkUsedCharTypeCount(2, "!@"));
	}

	@Test
	public void lengthBoundsAreInclusive() {
		// abcd1234 has 8 characters, one over a maximum of 7 and one under a minimum of 9.
		PasswordChecker c = new PasswordChecker("abcd1234");
		assertTrue(c.checkMinLength());
		c.setMaxLength(7);
		assertFalse(c.checkMaxLength());
		c.setMinLength(9);
		assertFalse(c.checkMinLength());
	}

	@Test
	public void repeatedAndContinuousLetters() {
		// xaaz9876 contains the pair "aa" and the descending digit run 9876.
		PasswordChecker c = new PasswordChecker("xaaz9876");
		assertTrue(c.checkRepeatedLetter());
		// A limit of 2 or 1 rejects the run of two a's that the default limit allows.
		assertFalse(c.checkRepeatedLetter(2));
		assertFalse(c.checkRepeatedLetter(1));
		assertTrue(c.checkContinousLetter(3, 2, 1));
		assertFalse(c.checkContinousLetter(3, 2, 2));
		// The ascending run 1234 fails with the same arguments under which 9876 passed.
		assertFalse(new PasswordChecker("q1234w").checkContinousLetter(3, 2, 1));
		// xyz is a run of three letters: a limit of 3 rejects it and a limit of 4 accepts it.
		assertFalse(new PasswordChecker("pxyzq").checkContinousLetter(3, 1, 1));
		assertTrue(new PasswordChecker("pxyzq").checkContinousLetter(4, 1, 1));
	}

	@Test
	public void specialCharacters() throws Exception {
		assertTrue(new PasswordChecker("ab!12").checkSpecialCharType("!@"));
		assertFalse(new PasswordChecker("ab12").checkSpecialCharType("!@"));
		// A special character outside the allowed set throws instead of returning false, and an
		// apostrophe throws even when it is listed as allowed.
		assertThrows(INIXSAFEException.class, () -> new PasswordChecker("ab#12").checkSpecialCharType("!@"));
		assertThrows(INIXSAFEException.class, () -> new PasswordChecker("ab'12").checkSpecialCharType("'"));
		// ab12 uses two character types, so a count of 2 passes and a count of 3 fails.
		assertTrue(new PasswordChecker("ab12").checkUsedCharTypeCount(2, "!@"));
		assertFalse(new PasswordChecker("ab12").checkUsedCharTypeCount(3, "!@"));
	}
}
