package com.lordara.xsafe.util;

import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.util.Arrays;

/**
 * <p>Title: PasswordChecker</p>
 * <p>Description: 패스워드 정책을 검사하는 컴포넌트</p>
 */
public class PasswordChecker {

    public static final int CONTINOUSE_LETTER_ALPHA     = 1;
    public static final int CONTINOUSE_LETTER_NUMBER    = 2;

    public static final int CONTINOUSE_DIRECTION_FORWARD = 1;
    public static final int CONTINOUSE_DIRECTION_REVERSE = 2;

    /** 패스워드 최소 길이 */
    private int minLength = 8;
    /** 패스워드 최대 길이 */
    private int maxLength = 30;
    /** 패스워드 */
    private char[] password = null;

    /** 인코딩된 문자열 데이터 */
    private static final byte[] encodedStrings = {84, 78, 77, -77, -8, -5, 3, 2, -8, 24, -29, 11, 2, -6, 8, -11, 41, -37, 7, -17, 30,
            -37, 9, 11, 69, -30, 0, 30, -51, 3, 11, 2, -6, 8, -11, -19, 28, -5, 7, -17, 17, -2, -17, 15, -13, -13, 22,
            -5, -8, 21, -11, 3, 5, -27, 30, -17, 11, -14, 8, 8, -9, -6, -11, 26, -13, 0, 3, -3, 50, -26, 26, -8, -5, 3,
            2, -8, 40, -44, 1, -6, 11, -5, -1, -6, 2, 39, -25, -15, 0, 15, -13, 82, -67, -12, 1, -6, 11, -5, -7, 6, -6,
            2, 48, -43, -6, 84, -26, 26, -8, -5, 3, 2, -8, 24, -29, 11, 2, -6, 8, -11, 41, -37, 7, -17, 30, -37, 9, 11,
            69, -30, 0, 30, -51, 3, 11, 2, -6, 8, -11, -19, 28, -5, 7, -17, 17, -2, -17, 15, -13, -13, 22, -5, -8, 21,
            -11, 3, 5, -27, 30, -17, 11, -14, 8, 8, -9, -6, -11, 26, -13, 0, 3, -3, 50, -26, 26, -7, 7, -2, 2, -92, 92,
            -60, 60, -61, 64, -94, 93, -31, 29, -1, -1, -57, 56, -4, 2, -1, -4, -16, -34, 52, -48, -2, -30, -2, 66, 1,
            14, -2, -1, -13, -2, -1, 12, -83, 3, 11, 2, -6, 8, -11, 41, -37, 7, -17, 38, -29, -10, -1, 84, -26, 26, 0,
            58, 0, 51, 0, 52, -8, -5, 3, 2, -8, 24, -29, 11, 2, -6, 8, -11, 41, -37, 7, -17, 30, -37, 9, 11, 69, -30, 0,
            30, -70, 5, -11, -7, 14, 8, 13, -68, -1, -1, 5, -20, 9, -8, 84, -67, -12, 1, -6, 11, -5, -7, 6, -6, 2, 48,
            -43, -6, 84, -26, 26, -19, 0, 1, 0, -1, 0, -2, 0, -31, 0, -33, -8, -5, 3, 2, -8, 42, -43, -4, 8, 7, -1, -3,
            -15, 32, -37, 9, 11, 69, -30, 0, 30, -61, -8, -5, 3, 2, -8, 24, -29, 11, 2, -6, 8, -11, 41, -37, 7, -17, 30,
            -37, 9, 11, 69, -30, 0, 30, -84, 2, -3, 16, 8, -6, 52, -77, 57, 20, -45, -3, 58, 52, 51, -6, 52, -77, 57,
            20, -45, 42, 3, -12, -36, 3, 11, 2, -6, 8, -11, 44, -35, -5, 7, -17, 17, -2, -17, 15, -13, 50, -41, -5, -8,
            21, -11, 3, 5, 36, -33, -17, 11, -14, 8, 8, -9, -6, 52, -37, -13, 0, 3, -3, 42, 1, 7, -2, 2, -92, 92, -60,
            51, 13, -68, -1, -1, 5, -20, 9, -8, 84, -82, 13, -11, 11, 4, -19, 49, -43, -6, 84, -26, 26, -19, 1, -1, -2,
            13, -84, -5, 9, 11, 34, -44, -6, 7, -6, 84, -26, 26, -8, -5, 3, 2, -8, 25, -19, -11, 11, 4, -19, 15, 1, 24,
            -25, -15, 0, 15, -13, 82, -82, 13, -11, 11, 4, -19, 49, -43, -6, 84, -26, 26, -31, -33, -8, -5, 3, 2, -8,
            22, -30, 14, 1, 33, -37, 7, -17, 30, -37, 9, 11, 34, -44, -6, 7, -6, 84, -30, 0, 30, -70, 5, -11, -7, 14, 8,
            -8, -5, 3, 2, -8, 29, -39, 8, 11, -3, -13, 30, -37, 9, 11, 69, -30, 0, 30, -61, -8, -5, 3, 2, -8, 22, -30,
            14, 1, 33, -37, 7, -17, 30, -37, 9, 11, 34, -44, -6, 7, -6, 84, -30, 0, 30, -84, -1, 3, 13, 8, 5, 0, 0, 43,
            3, -12, -36, -12, 12, -77, 12, -19, 17, -5, 37, -44, -6, 7, -6, 84, -8, -5, 3, 2, -8, 22, -30, 14, 1, 33,
            -37, 7, -17, 30, -37, 9, 11, 34, -44, -6, 7, -6, 84, -84, -5, 9, 11, 34, -44, -6, 7, -6, 84, -26, 26, 3, 11,
            2, -6, 8, -11, 44, -35, -5, 7, -17, 17, -2, -17, 15, -13, 50, -41, -5, -8, 21, -11, 3, 5, 36, -33, -17, 11,
            -14, 8, 8, -9, -6, 52, -37, -13, 0, 3, -3, 42};
    /** 문자열 디코딩에 쓰이는 기준값 */
    private static int decodeSeed = 206;

    /**
     * 생성자
     *
     * @param password 패스워드(String)
     */
    public PasswordChecker(String password) {
        // A null password throws NullPointerException here.
        this.password = password.toCharArray();
    }

    /**
     * SetSPin을 통해 입력 된 비밀번호를 처리한다.
     * @param spinPwd SPin통해 입력 된 패스워드
     * @param isInput 사용자에게 입력받은 비밀번호인지 여부
     * @throws Exception
     */
    @Deprecated
    public PasswordChecker(String spinPwd, boolean isInput) throws Exception {
        this.password = KeyPadCipher.decryptOptionally(spinPwd, isInput).toCharArray();
    }

    /**
     * SetSPin을 통해 입력 된 비밀번호를 처리한다.
     * @param spinPwd SPin통해 입력 된 패스워드
     * @param spinAction SPin통해 실행 된 행동
     * @throws Exception
     */
    public PasswordChecker(String spinPwd, int spinAction) throws Exception {
        // Keeps the char array from KeyPadCipher.decryptByMode directly, so clearPassword wipes that same
        // array.
        this.password = KeyPadCipher.decryptByMode(spinPwd, spinAction);
    }

    /**
     * 패스워드를 메모리에서 삭제한다.
     */
    public void clearPassword() {
        // Zeroes the characters before dropping the reference. Every check afterwards throws
        // NullPointerException, so call this only once checking is done.
        Arrays.fill(this.password, '\0');
        this.password = null;
    }

    /**
     * 패스워드최소길이 검사
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkMinLength() {
        // The bound is inclusive. Neither setter validates its argument, so a minimum above the
        // maximum makes one of the two checks fail for every password.
        if(this.password.length >= this.minLength) return true;
        else return false;
    }

    /**
     * 패스워드최소길이 설정
     *
     * @param minLength int 최소길이
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * 패스워드최대길이 검사
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkMaxLength() {
        if(this.password.length <= this.maxLength) return true;
        else return false;
    }

    /**
     * 패스워드최대길이 설정
     *
     * @param maxLength int 최대길이
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * 패스워드문자형태 검사
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkTypeOfCharacter() {
        int alphabetCount = 0;
        int numberCount = 0;
        int specialCount = 0;

        for(int i=0; i<this.password.length; i++) {
            char passwdChar = this.password[i];

            // 특문
            if( (passwdChar >= 0x20 && passwdChar <= 0x2f) ||
                (passwdChar >= 0x3a && passwdChar <= 0x40) ||
                (passwdChar >= 0x5b && passwdChar <= 0x60) ||
                (passwdChar >= 0x7b && passwdChar <= 0x7e) ) {
                specialCount = 1;
            }
            // 숫자
            else if(passwdChar >= '0' && passwdChar <= '9') {
                numberCount = 1;
            }
            // 영문
            else if( (passwdChar >= 'A' && passwdChar <= 'Z') ||
                     (passwdChar >= 'a' && passwdChar <= 'z') ) {
                alphabetCount = 1;
            }
        }

        // Each counter is only ever set to 1, so the sum is the number of distinct kinds present,
        // from 0 to 3, and at least two are required. Characters outside these ASCII ranges count
        // as none of the kinds.
        if( (alphabetCount + numberCount + specialCount) < 2 ) return false;
        else return true;
    }

    /**
     * 문자반복회수 검사.(두회반복 금지)
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkRepeatedLetter() {
        // The default of 3 rejects three identical characters in a row and allows two.
        return checkRepeatedLetter(3);
    }

    /**
     * 연속글자수 검사. (3글자이상 연속글자 금지)
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkContinousLetter() {
        return checkContinousLetter(3);
    }

    /**
     * 문자반복회수 검사
     *
     * @param charCount 비밀번호에서 문자가 반복되는 회수.
     * @return boolean true 해당, false 미해당
     */
    public boolean checkRepeatedLetter(int charCount) {
        IniSafeLog.debug(decodeString(encodedStrings[316], encodedStrings[52], 172)+charCount+decodeString(encodedStrings[26], encodedStrings[6], 401));
        boolean passed = true;     // 두회반복수 만족하면

        if(charCount == 1) {
            // 같은 글자 반복을 1회로 체크하면 모두 반복으로 처리되기 때문에
            // 허용수가 1회인것과 같다. 허용수가 1회일 때는 체크하지 않도록,
            // false를 리턴한다.
            return false;
        }

        // Since 1 has already returned, only 0 or negative limits get here, and they fall back to
        // 3.
        if(charCount <= 1) {
            IniSafeLog.debug(decodeString(encodedStrings[46], encodedStrings[234], decodeSeed + 4));
            charCount = 3;
        }

        int verifediter = 0;    // 같은글자 반복 회수 저장 변수

        // 비밀번호의 각 글자를 검사한다.
        // 루프회수를 password.length 까지 하면, index out of bound exception을 유발하기 때문에
        // 루프 회수를 password.length - 1 까지 한다.
        // 루프내에서는 항상 다음 인덱스의 글자와 비교한다.
        for(int i=0; i<this.password.length-1; i++) {

            // Compares each character with the next one, so a password of 0 or 1 characters never
            // fails this check.
            if( this.password[i] == this.password[i+1] ) {
                verifediter++;

                // For example, with charCount 3, "aaa" gives two equal adjacent pairs, so
                // verifediter reaches 2 and the check fails. Any different character resets the
                // count to 0.
                if(verifediter >= charCount-1) {
                    // charCount회 이상 반복되면, 검사 종료.
                    // n회 반복이면, verifediter가 n-1이 된다. (두회연속은 verifediter 가 1이 됨음)
                    passed = false;
                    break;
                }
            }
            else {
                // 같은 글자 반복이 끊어지면 verifediter를 0으로 리셋한다.
                verifediter = 0;
            }
        }

        return passed;
    }

    /**
     * 연속글자수 검사
     *
     * @param charCount 비밀번호의 연속되는 글자 회수
     * @return boolean true 해당, false 미해당
     */
    public boolean checkContinousLetter(int charCount) {
        // Uses letter kind 3, so the default pattern applies, and checks forward only.
        return checkContinousLetter(charCount, 3, CONTINOUSE_DIRECTION_FORWARD);
    }

    /**
     * 연속글자수 검사
     *
     * @param charCount 비밀번호의 연속되는 글자 회수
     * @param letterKind 체크할 글자 종류 (1: 알파벳, 2: 숫자, 그 외: 기본 패턴)
     * @param verifedMode 검사 방향 (1: 정방향, 2: 역방향, 그 외: 정방향 두 번)
     * @return boolean true 해당, false 미해당
     */
    public boolean checkContinousLetter(int charCount, int letterKind, int verifedMode) {
        IniSafeLog.debug(decodeString(encodedStrings[591], encodedStrings[52], 561)+charCount+decodeString(encodedStrings[26], encodedStrings[6], 401));
        boolean passed = true;  // 연속글자수가 charCount 미만

        // A limit of 1 is reported as failing immediately and never scans the password.
        if(charCount == 1) {
            // 연속된 글자 비교에서 1회로 체크하면 연속된 글자가 없어도 반복으로 처리되기 때문에
            // 허용수가 1회인것과 같다. 허용수가 1회일 때는 체크하지 않도록,
            // false를 리턴한다.
            return false;
        }

        // This is reached only for zero or negative limits, which fall back to 3.
        if(charCount <= 0) {
            IniSafeLog.debug(decodeString(encodedStrings[63], encodedStrings[234], 365));
            charCount = 3;
        }

        // Holds the number of passes. Reverse mode uses one pass over the reversed copy; any mode
        // other than 1 or 2 scans the unreversed password twice.
        int passCount = -1;          // 검사 반복 회수

        // Default pattern used when letterKind is neither 1 nor 2. Kind 1 and kind 2 replace it
        // below.
        String letterPattern = decodeString(-encodedStrings[226], encodedStrings[52], 268);    // 실제 체크에 쓰일 패턴 값을 저장할 변수

        if(letterKind == CONTINOUSE_LETTER_ALPHA) {
            letterPattern = decodeString(encodedStrings[18], encodedStrings[52], 278);
        }
        if(letterKind == CONTINOUSE_LETTER_NUMBER) {
            letterPattern = decodeString(encodedStrings[435], encodedStrings[52], encodedStrings[199]);
        }

        char[] changedArr = null;   // 역방향을 체크하도록 지정된 경우 역방향 배열을 저장할 변수

        if(verifedMode == CONTINOUSE_DIRECTION_FORWARD) {
            // 정방향만 체크하도록 설정되어 있음
            passCount = 1;
        }
        else if (verifedMode == CONTINOUSE_DIRECTION_REVERSE) {
            // 역방향만 체크하도록 설정되어 있음
            passCount = 1;
            // Reversing the copy lets the ascending-only pair test catch descending runs. For
            // example, "cba" becomes "abc".
            changedArr = new char[this.password.length];

            int maxIndex = changedArr.length - 1;
            for (int i = 0; i <= maxIndex; i++) {
                changedArr[i] = this.password[ (maxIndex - i) ];
            }

        } else {
            // 그 외의 값: 정방향 배열을 두 번 검사한다.
            passCount = 2;
        }

        int verifiSeq = 0;  // 검사 회차

        int verifiIter = 0; // 연속글자수 체크 변수

        // 하나라도 연속글자수 만족 여부가 불만족이면 수행 즉시 종료.
        if(changedArr != null){
            // The outer loop stops as soon as one pass finds a run, so later passes only run when
            // no run was found.
            while(passed && verifiSeq < passCount) {
                for(int i=0; i<changedArr.length-1; i++) {
                    if(isSequentialPair(changedArr[i], changedArr[i+1], letterPattern)) {
                        verifiIter++;

                        // charCount 3 fails once two adjacent ascending pairs occur in a row. For
                        // example, "abc" gives pairs a-b and b-c, so verifiIter reaches 2.
                        if(verifiIter >= charCount-1) {
                            // n회 반복이면, iter가 n-1이 된다. (두회연속은 iter 가 1이 됨음)
                            passed = false;
                            break;
                        }
                    }
                    else {
                        verifiIter = 0;
                    }
                }

                verifiIter = 0;
                // The reversed copy is wiped and released after its only pass, so this branch can
                // never run a second pass.
                Arrays.fill(changedArr, '\0');
                changedArr = null;
                verifiSeq++;
            }
        }else{
            while(passed && verifiSeq < passCount) {
                for(int i=0; i<this.password.length-1; i++) {
                    if(isSequentialPair(this.password[i], this.password[i+1], letterPattern)) {
                        verifiIter++;

                        if(verifiIter >= charCount-1) {
                            // n회 반복이면, iter가 n-1이 된다. (두회연속은 iter 가 1이 됨음)
                            passed = false;
                            break;
                        }
                    }
                    else {
                        verifiIter = 0;
                    }
                }

                verifiIter = 0;
                verifiSeq++;
            }
        }
        return passed;
    }

    /**
     * True only when ch2 is exactly one code point above ch1 and the regex removes both characters
     * completely. For example, 'a' then 'b' qualifies if the pattern covers letters, while 'a'
     * then 'c' never does.
     */
    private static boolean isSequentialPair(char ch1, char ch2, String regex) {

        boolean sequential = false;
        if(ch1 + 1 == ch2) {
            String strChChk = "";
            strChChk += ch1;
            strChChk += ch2;
            String emptyTmp = strChChk.replaceAll(regex, "");
            if(emptyTmp != null && emptyTmp.length() == 0) {
                sequential = true;
            }
        }
        return sequential;
    }

    /**
     * 문자종류 조합 개수 검사
     *
     * @param letterCount 조합개수
     * @param addSpecialLetter 추가되는 특수문자
     * @return boolean true 해당, false 미해당
     * @throws INIXSAFEException 공인인증서 라이브러리 내에서 에러 발생시
     */
    public boolean checkUsedCharTypeCount(int letterCount, String addSpecialLetter) throws INIXSAFEException {
        // Exceptions from checkSpecialCharType propagate, so a disallowed character ends this
        // check with an exception rather than false. A letterCount of 0 or less always passes.
        IniSafeLog.debug(decodeString(-encodedStrings[381], encodedStrings[52], -encodedStrings[381])+letterCount+decodeString(-encodedStrings[35], encodedStrings[199], 420)+addSpecialLetter+decodeString(encodedStrings[26], encodedStrings[6], 401));
        int kindCount = 0;          // 사용된 글자 종류 개수
        if(checkAlphabetType())     // 알파벳 검증
            kindCount++;

        if(checkNumberType())       // 숫자 검증
            kindCount++;

        if(checkSpecialCharType(addSpecialLetter))   // 특수문자 검증
            kindCount++;

        IniSafeLog.debug(decodeString(encodedStrings[267], encodedStrings[234], 185)+letterCount +decodeString(encodedStrings[267], encodedStrings[184], encodedStrings[102])+kindCount);
        if(kindCount >= letterCount){
            IniSafeLog.debug(decodeString(-encodedStrings[187], encodedStrings[52], 86));
            return true;
        }else{
            IniSafeLog.debug(decodeString(encodedStrings[316], encodedStrings[52], decodeSeed & 0x3bb));
            return false;
        }
    }

    /**
     * 비밀번호에 알파벳(대소문자구분 없음) 포함 여부 검사
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkAlphabetType(){
        boolean hasAlphabet = false;
        for(int i=0; i<this.password.length; i++) {
            int letter = this.password[i];
            if( letter >= 65 && letter <= 90 || // A ~ Z
                letter >= 97 && letter <= 122 ) { // a ~ z
                hasAlphabet = true;
                break;
            }
        }
        IniSafeLog.debug(decodeString(encodedStrings[46], encodedStrings[52], 329)+Boolean.toString(hasAlphabet));
        return hasAlphabet;
    }

    /**
     * 비밀번호에 숫자 포함 여부 검사
     *
     * @return boolean true 해당, false 미해당
     */
    public boolean checkNumberType(){
        boolean hasNumber = false;
        for(int i=0; i<this.password.length; i++) {
            int letter = this.password[i];
            if( letter >= 48 && letter <= 57) {
                hasNumber = true;
                break;
            }
        }
        IniSafeLog.debug(decodeString(encodedStrings[358], encodedStrings[52], 106)+Boolean.toString(hasNumber));
        return hasNumber;
    }

    /**
     * 비밀번호에 특수문자 포함 여부 검사
     *
     * @param addSpecialLetter 추가되는 특수문자
     * @return boolean true 해당, false 미해당
     * @throws INIXSAFEException 비밀번호에 포함되면 안되는 값이 포함된 경우
     */
    public boolean checkSpecialCharType(String addSpecialLetter) throws INIXSAFEException {
        for(int i=0;i< this.password.length;i++){
            char chk = this.password[i];
            if( chk == '\'' ||
                chk == '\"' ||
                chk == '|' ||
                chk == '\\'){
                // A quote, double quote, pipe or backslash anywhere aborts with an exception
                // before any counting, even if it appears in addSpecialLetter.
                IniSafeLog.debug(decodeString(decodeSeed & 0x17d, encodedStrings[52], 524));
                throw new INIXSAFEException(decodeString(encodedStrings[102], encodedStrings[267], 258), decodeString(encodedStrings[6], encodedStrings[580], encodedStrings[192] - 1));
            }
        }
        boolean hasSpecial = false;
        // The built-in special character list applies only when addSpecialLetter is null or empty;
        // a non-empty value replaces it entirely.
        String devideLetter = decodeString(encodedStrings[36], encodedStrings[26], encodedStrings[26] | 0x1c0);
        if(addSpecialLetter != null && addSpecialLetter.length()>0){
            devideLetter = addSpecialLetter;
        }

        // 허용 특수문자 목록을 정규식에 맞게 변환한다.
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], encodedStrings[435] | 0xb8), decodeString(encodedStrings[7], encodedStrings[435], 339));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], 187), decodeString(encodedStrings[7], encodedStrings[435], 337));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], encodedStrings[435] | 0x10a), decodeString(encodedStrings[7], encodedStrings[435], encodedStrings[435] | 0x189));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], encodedStrings[435] | 0x109), decodeString(encodedStrings[7], encodedStrings[435], encodedStrings[435] | 0x18b));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], encodedStrings[435] | 0x88), decodeString(encodedStrings[7], encodedStrings[435], encodedStrings[435] | 0x149));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], 139), decodeString(encodedStrings[7], encodedStrings[435], 331));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], 186), decodeString(encodedStrings[7], encodedStrings[435], encodedStrings[435] | 0x14b));
        devideLetter=devideLetter.replaceAll(decodeString(encodedStrings[78], encodedStrings[435], encodedStrings[435] | 0x10b), decodeString(encodedStrings[7], encodedStrings[435], 401));

        char[] addedLetters = devideLetter.toCharArray();

        for(int i=0; i<this.password.length; i++) {
            int letter = this.password[i];
            // Any character that is not an ASCII digit or letter counts as special, including
            // non-ASCII characters. Such a character must appear in the allowed list or an
            // exception is thrown instead of returning false.
            if( letter < 48 || letter > 57) {
                if( letter < 65 || letter > 90 ) {
                    if( letter < 97 || letter > 122 ) {
                        hasSpecial = true;

                        boolean check = true;
                        for(int j=0; j<addedLetters.length; j++) {
                            if(letter == addedLetters[j]) {
                                check = false;
                                break;
                            }
                        }
                        if(check){
                            IniSafeLog.debug(decodeString(-encodedStrings[92], encodedStrings[52], 628)+addSpecialLetter+decodeString(encodedStrings[26], encodedStrings[6], 401));
                            throw new INIXSAFEException(decodeString(encodedStrings[76], encodedStrings[267], encodedStrings[26]) + addSpecialLetter + decodeString(encodedStrings[26], encodedStrings[26] | 0x37, 524), decodeString(encodedStrings[6], encodedStrings[580], encodedStrings[192] - 1));
                        }
                    }
                }
            }
        }
        if(hasSpecial){
            IniSafeLog.debug(decodeString(encodedStrings[188], encodedStrings[52], 307));
            return true;
        }else{
            IniSafeLog.debug(decodeString(encodedStrings[20], encodedStrings[52], 395));
            return false;
        }
    }

    // 인코딩된 문자열 데이터에서 문자열을 복원한다.
    private static String decodeString(int lastIndex, int start, int offset) {
        // Rebuilds one string from encodedStrings: the first byte is 96 - start, and each later
        // byte subtracts the next table entry, reading from index 632 - offset (offset 401 starts
        // at index 231). The result has lastIndex + 1 bytes, so every call must keep lastIndex >=
        // 0 and stay inside the table.
        byte[] data = encodedStrings;
        int value = 96 - start;
        int index = 632 - offset;
        byte[] bs = new byte[lastIndex + 1];
        for (int i = 0; ; i++) {
            bs[i] = (byte) value;
            if (i + 1 == bs.length) {
                // This deprecated String(byte[], int hibyte) constructor uses each byte as the low
                // 8 bits of a char with a zero high byte, so output stays in the 0x00-0xFF range
                // whatever the platform charset.
                return new String(bs, 0);
            }
            value = value - data[index];
            index++;
        }
    }
}
