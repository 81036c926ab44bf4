/*
 * Checks e-mail, user name and password strings against fixed regular expressions, compiling each
 * pattern per call and reporting whether the whole string matches; a null argument makes matcher
 * throw.
 */
package com.velbevia.gudianshucheng.store.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidationUtil {

	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static boolean isUserNameValid(String nickname) {
		boolean isValid = false;
		// Allows 1 to 20 non-whitespace characters of any script, so "张三" passes and "a b" fails.
		String expression = "^[\\S]{1,20}$";
		CharSequence inputStr = nickname;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static boolean isPasswordValid(String password) {
		boolean isValid = false;
		// Same rule with a minimum of 6: "abc12" fails and "abc123" passes.
		String expression = "^[\\S]{6,20}$";
		CharSequence inputStr = password;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			isValid = true;
		}
		return isValid;
	}
}
