package com.galrania.core.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common string, regex and file helpers
 * */
public class CommonUtil {
	/**
	 * Mobile number pattern
	 * */
	public final static String REGEX_MOBILE = "((((13|18)[0-9])|(15[^4,\\D]))\\d{8})";
	/**
	 * Email pattern
	 * */
	public final static String REGEX_EMAIL = "(([\\w_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w\\-]+\\.)+))([A-z]{2,4}|[0-9]{1,3})(\\]?))";
	/**
	 * Weibo @mention pattern
	 * */
	public final static String REGEX_WEIBO_AT = "(@[A-z0-9\\u4e00-\\u9fa5\\w\\-]+)";
	/**
	 * Weibo #topic# pattern
	 * */
	public final static String REGEX_WEIBO_TOPIC = "(#([^\\#|.]+)#)";

	/**
	 * Checks whether the string is an email address
	 * 
	 * @param email
	 * @return true if it matches the email pattern
	 */
	public static boolean isEmail(String email) {
		if (isEmpty(email))
			return false;
		// The pattern is compiled on every call. matches() requires the whole string to fit, so
		// text around an address makes it fail.
		Pattern pattern = Pattern.compile(REGEX_EMAIL);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Checks whether the string is a mobile number
	 * 
	 * @param mobile
	 * @return true if it matches the mobile pattern
	 */
	public static boolean isMobile(String mobile) {
		if (isEmpty(mobile))
			return false;
		// Whole-string match of exactly 11 digits, so a number with a country prefix or spaces is
		// rejected.
		Pattern p = Pattern.compile(REGEX_MOBILE);
		Matcher matcher = p.matcher(mobile);
		return matcher.matches();
	}

	/**
	 * Collects all matches of the regex in the content
	 * 
	 * @param content
	 * @param regex
	 * @return the matches, or null if content or regex is empty
	 */
	public static List<String> getMatchs(String content, String regex) {
		List<String> items = null;
		// Returns null, not an empty list, for null or empty content or regex, so callers must
		// check for null. No match gives an empty list. Whitespace-only content is still searched,
		// unlike isEmpty.
		if (content == null || content.equals("") || regex == null
				|| regex.equals("")) {
			return items;
		}
		items = new ArrayList<String>();
		Pattern p1 = Pattern.compile(regex);
		Matcher match = p1.matcher(content);
		while (match!=null && match.find())
			items.add(match.group());
		
		return items;
	}

	/**
	 * Checks for null or blank
	 * 
	 * @param s
	 * @return true if null or only whitespace
	 */
	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty, e.g. "  ".
		return s == null || s.trim().length() < 1;
	}

	/**
	 * Returns the part of the string between start and end
	 * 
	 * @param s
	 * @param start
	 * @param end
	 * @return the substring, or "" if neither marker is found
	 */
	public static String subString(String s, String start, String end) {
		if (!TextUtils.isEmpty(s)) {
			// Continues when either marker is null or at least one given marker occurs in s. When
			// both are given and neither occurs, the result is "".
			if ((start == null || end == null)
					|| (start != null && end != null && (s.contains(start) || s
							.contains(end)))) {
				// A missing marker falls back to the start or end of s. Example: s "a[b]c", start
				// "[", end "]" gives indexes 2 and 3, so "b".
				int startIndex = 0;
				int endIndex = s.length();
				if (start != null && s.contains(start)) {
					startIndex = s.indexOf(start) + start.length();
				}
				if (end != null && s.contains(end)) {
					endIndex = s.indexOf(end);
				}
				// When end occurs before start, s is returned unchanged.
				if (startIndex <= endIndex) {
					s = s.substring(startIndex, endIndex);
				}
			} else {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Multi-TextColor
	 * 
	 * @param s
	 * @param regs
	 * @param colors
	 * @return the text with each regex match colored
	 */
	public static SpannableString getColoredText(String s, String[] regs,
			int[] colors) {
		SpannableString sp = new SpannableString(s);
		if (TextUtils.isEmpty(s) || regs == null || regs.length < 1
				|| colors == null || colors.length < 1) {
			return sp;
		}
		// When colors is shorter than regs, the remaining patterns reuse the last color given.
		int color = colors[0];
		for (int i = 0; i < regs.length; i++) {
			if (colors != null && colors.length > i) {
				color = colors[i];
			}
			Pattern p = Pattern.compile(regs[i]);
			Matcher m = p.matcher(s);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				sp.setSpan(new ForegroundColorSpan(color), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sp;
	}

	/**
	 * Returns the lower-case file extension including the dot
	 * 
	 * @param fileName
	 * @return the extension, or "" if there is none
	 */
	public static String getFileExt(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return "";
		}
		if (!fileName.contains(".")) {
			return "";
		}
		// Uses the last dot, e.g. "a.tar.GZ" gives ".gz". A name ending in a dot gives ".".
		return fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
	}

	/**
	 * Returns the file name part of a path
	 * 
	 * @param filePath
	 * @return the file name
	 */
	public static String getFileName(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return "";
		}
		if (filePath.contains(File.separator)) {
			int last = filePath.lastIndexOf(File.separator);
			// Always true, since lastIndexOf is below length. A path ending in the separator gives
			// "".
			if ((last + 1) <= filePath.length()) {
				return filePath.substring(last + 1);
			}
			return "";
		}
		return filePath;
	}

	/**
	 * Deletes a file or a directory with its contents
	 * 
	 * @param file
	 */
	public static void deleteFile(File file) {
		// Removes children depth-first before their directory. Results of delete are ignored, so a
		// directory whose child could not be removed stays.
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// listFiles returns null on an I/O error. The directory is then deleted directly,
			// which fails if it is not empty.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				deleteFile(f);
			}
			file.delete();
		}
	}
}
