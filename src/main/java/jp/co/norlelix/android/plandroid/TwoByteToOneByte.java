/*
 * Turns fullwidth Latin letters, digits and the symbols listed in SIGNS2 into their ASCII forms by
 * subtracting a fixed offset, and leaves every other character unchanged.
 */
package jp.co.norlelix.android.plandroid;

//文字列内の全角文字を半角文字へ変換するためのクラス

public class TwoByteToOneByte {

	//全角文字と半角文字のUniCode値の差
	private static final int DIFFERENCE = 0xFEE0;

	//変換対象となる記号文字
	private static char[] SIGNS2 = new char[] { 0xFF01, 0xFF03, 0xFF04, 0xFF05,
			0xFF06, 0xFF08, 0xFF09, 0xFF0A, 0xFF0B, 0xFF0C, 0x2212, 0xFF0E,
			0xFF0F, 0xFF1A, 0xFF1B, 0xFF1C, 0xFF1D, 0xFF1E, 0xFF1F, 0xFF20,
			0xFF3B, 0xFF3D, 0xFF3E, 0xFF3F, 0xFF5B, 0xFF5C, 0xFF5D, };

	//文字列内の全角文字を半角文字へ変換する
	public static String convert(String target) {
		// A null target throws NullPointerException here.
		char[] chars = target.toCharArray();
		StringBuilder sb = new StringBuilder();

		for (char c : chars) {
			if ((0xFF21 <= c && c <= 0xFF3A) || 
					(0xFF41 <= c && c <= 0xFF5A) || 
					(0xFF10 <= c && c <= 0xFF19) || 
					is2Sign(c)) {
				// マイナス記号は全角ブロック外のため差分では変換できない
				if (c == 0x2212) {
					c = '-';
				} else {
					// For example 0xFF21 - 0xFEE0 = 0x41, which is 'A'.
					c = (char) (c - DIFFERENCE);
				}
			}
			sb.append(c);
		}

		return sb.toString();
	}

	//判定対象の文字が全角文字の記号文字かどうかを判定する
	private static boolean is2Sign(char target) {
		// This is a linear scan of the table for each character, run only after the three range
		// tests have failed.
		for (char c : SIGNS2) {
			if (c == target) {
				return true;
			}
		}
		return false;
	}
}
