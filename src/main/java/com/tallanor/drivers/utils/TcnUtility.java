/*
 * Converts hex text to bytes and checks whether a string consists only of decimal digits.
 */
package com.tallanor.drivers.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcnUtility {

	/**
	 * hexString转成byte[]
	 * 
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals(""))
			return null;
		if (hexString.startsWith("0x")||  hexString.startsWith("0X")) {
			hexString = hexString.substring(2);
		}
		// A single character is padded, so "A" becomes "0A" and yields one byte of value 10.
		if (hexString.length() == 1) {
			hexString = "0" + hexString;
		}
		hexString = hexString.toUpperCase();
		int length  = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// Each pair of characters forms one byte: for "1F", 1 shifted left by four gives 16,
			// and ORing in 15 gives 31.
			b[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return b;
	}

	/**
	 * char转成byte
	 * 
	 * @param c
	 * @return byte
	 */
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Null or empty input returns false. Otherwise only strings made entirely of the characters 0
	 * to 9 pass, so "123" is true and "12a" is false.
	 */
	public static boolean isDigital(String str) {
		if (null == str ||str.length() < 1) {
			return false;
		}
		Pattern p = Pattern.compile("^[0-9]*$");
		Matcher m = p.matcher(str);
		if (!m.matches()) {
			return false;
		}
		return true;
	}
}
