/*
 * Reformats personal names: reorderName moves the part after the last comma to the front, and for
 * live queries a name with no lowercase letter is lowercased and re-capitalized word by word. Each
 * word is tried against six statically loaded rule lists in order, then an all-vowel or
 * all-consonant check, else only its first letter is capitalized. matchStart and matchEnd pass a
 * match's span from the matching helpers to the capitalizing ones, and trailingLength passes the
 * reorder point from formatName to splitName, so each instance holds per-call state.
 */
package com.talmelix.network;

import com.talmelix.ecid.EcidUtils;

public class NameFormatter {
	
	private static String vowels = "aeiouy";
	private static String consonants = "bcdfghjklmnpqrstvwxz";

	private int matchStart;
	private int matchEnd;
	private int trailingLength;
	
	private int capitalizeFirst(StringBuffer name) {
		capitalizeChar(name, matchStart, matchEnd);
		return matchEnd;
	}

	/**
	 * A word is a run of lowercase letters, digits and apostrophes; after lowercasing, spaces,
	 * hyphens and other marks end it.
	 */
	private int findWordEnd(StringBuffer name, int pos) {
		while (pos < name.length()) {
			char c = name.charAt(pos);
			if (c != '\'' && !Character.isDigit(c) && !Character.isLowerCase(c)) return pos;
			pos++;
		}
		return name.length();
	}
	
	private int capitalizeRange(StringBuffer name, int start, int end) {
		while (start < end) {
			name.setCharAt(start, Character.toUpperCase(name.charAt(start)));
			start++;
		}
		// Returns end + 1 to step past the separator after the word.
		return end + 1;
	}

	static String firstRules[];
	static String secondRules[];
	static String thirdRules[];
	static String fourthRules[];
	static String fifthRules[];
	static String sixthRules[];
	
	/**
	 * Must run before formatName on a live query, since the lists start out null; each string is
	 * lowercased and split on '|', and an empty string gives an empty list.
	 */
	public static void loadRules(String rules1, String rules2, String rules3,
			String rules4, String rules5, String rules6) {
		firstRules = split(rules1.toLowerCase(), '|');
		secondRules = split(rules2.toLowerCase(), '|');
		thirdRules = split(rules3.toLowerCase(), '|');
		fourthRules = split(rules4.toLowerCase(), '|');
		fifthRules = split(rules5.toLowerCase(), '|');
		sixthRules = split(rules6.toLowerCase(), '|');
	}

	private boolean isVowel(char c) {
		return vowels.indexOf(c) != -1;
	}
	
	private boolean matchesAt(StringBuffer name, String match, int pos) {
		if (match.length() + pos > name.length()) return false;
		for (int i = 0; i < match.length(); i++, pos++) {
			if (name.charAt(pos) != match.charAt(i)) return false;
		}
		return true;
	}
	
	private boolean findRuleAt(StringBuffer name,
			String[] rules, int pos) {
		for (int i = 0; i < rules.length; i++) {
			if (matchesAt(name, rules[i], pos)) {
				matchStart = pos;
				matchEnd = pos + rules[i].length();
				return true;
			}
		}
		return false;
	}

	private boolean matchesRuleSpan(StringBuffer name,
			String[] rules, int start, int end) {
		int span = end - start;
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].length() != span) continue;
			if (!matchesAt(name, rules[i], start)) continue;
			matchStart = start;
			matchEnd = end;
			return true;
		}
		return false;
	}

	private static String[] split(String string, char c) {
		String[] parts;
		if (string == null || string.length() == 0) {
			parts = new String[] {};
		} else {
			parts = new String[countChar(string, c) + 1];
			int start = 0;
			int n = 0;
			int end;
			while ((end = string.indexOf(c, start)) != -1) {
				parts[n++] = string.substring(start, end);
				start = end + 1;
			}
			parts[n++] = string.substring(start);
		}
		return parts;
	}

	private static int countChar(String string, char c) {
		int count = 0;
		int pos = 0;
		while (true) {
			pos = string.indexOf(c, pos);
			if (pos == -1) break;
			count++;
			pos++;
		}
		return count;
	}
	
	private int capitalizeMatch(StringBuffer name) {
		capitalizeRange(name, matchStart, matchEnd);
		return matchEnd;
	}
	
	private int capitalizeChar(StringBuffer name, int pos, int end) {
		char oc = name.charAt(pos);
		char nc = Character.toUpperCase(oc);
		name.setCharAt(pos, nc);
		return end + 1;
	}

	private boolean isConsonant(char c) {
		return consonants.indexOf(c) != -1;
	}
	
	private boolean hasLowercase(String name) {
		boolean found = false;
		for (int i = 0; i < name.length(); i++) {
			if (Character.isLowerCase(name.charAt(i))) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private int getMatchEnd(StringBuffer name) {
		return matchEnd;
	}
	
	/**
	 * 'smith, john' becomes 'john smith' with trailingLength 4; without a comma trailingLength is
	 * 0.
	 */
	private String reorderName(String name) {
		int comma;
		trailingLength = 0;
		name = EcidUtils.trimBoth(name, ',');
		if ((comma = name.lastIndexOf(',')) != -1) {
			String trailing = name.substring(comma + 1).trim();
			trailingLength = trailing.length();
			String head = name.substring(0, comma).trim();
			name = trailing + " " + head;
		}
	    return name.trim();
	}

	/**
	 * True when the whole word is only vowels or only consonants from the fixed sets, such as
	 * 'jfk', which formatName then uppercases entirely.
	 */
	private boolean matchesSyllable(StringBuffer name, int pos, int end) {
		matchStart = pos;
		matchEnd = end;
		if (isVowel(name.charAt(pos))) {
			while (true) {
				pos++;
				if (pos >= end) return true;
				if (!isVowel(name.charAt(pos))) return false;
			}
		} else if (isConsonant(name.charAt(pos))) {
			while (true) {
				pos++;
				if (pos >= end) return true;
				if (!isConsonant(name.charAt(pos))) break;
			}
		}
		return false;
	}
	
	public String formatName(String inName, boolean liveQuery) {
		String name = reorderName(inName);
		// Names already containing a lowercase letter, and all non-live queries, keep their
		// reordered form.
		if (!liveQuery || hasLowercase(name)) return name;
		
		int pos = 0;
		boolean followIllegal = false;
		name = name.toLowerCase();
		StringBuffer nameBuffer = new StringBuffer(name);
		while (pos < nameBuffer.length()) {
			int end = findWordEnd(nameBuffer, pos);
			// A separator clears followIllegal, so a pending capital never carries into the next
			// word.
			if (pos == end) {
				pos++;
				followIllegal = false;
				continue;
			}
			if (followIllegal) {
				pos = capitalizeChar(nameBuffer, pos, end);
				followIllegal = false;
			} else if (matchesRuleSpan(nameBuffer, firstRules, pos, end)) {
				pos = getMatchEnd(nameBuffer);
			} else if (matchesRuleSpan(nameBuffer, secondRules, pos, end)) {
				pos = capitalizeMatch(nameBuffer);
			} else if (matchesRuleSpan(nameBuffer, thirdRules, pos, end)) {
				pos = capitalizeFirst(nameBuffer);
			} else if (findRuleAt(nameBuffer, fourthRules, pos)) {
				pos = capitalizeChar(nameBuffer, pos, end);
			} else if (findRuleAt(nameBuffer, fifthRules, pos)
					&& (end < matchEnd || end - matchEnd >= 2)) {
				// after a prefix, the first letter of the remainder gets capitalized
				pos = getMatchEnd(nameBuffer);
				// With at least two letters after the prefix, 'mc' in the fifth list turns
				// 'mcdonald' into 'mcDonald' on the next pass.
				followIllegal = true;
			} else if (findRuleAt(nameBuffer, sixthRules, pos)
					&& (end < matchEnd || end - matchEnd >= 2)) {
				pos = capitalizeFirst(nameBuffer);
				// The sixth list also capitalizes the prefix, so 'mc' there gives 'McDonald'.
				followIllegal = true;
			} else if (matchesSyllable(nameBuffer, pos, end)) {
				pos = capitalizeRange(nameBuffer, pos, end);
			} else {
				pos = capitalizeChar(nameBuffer, pos, end);
			}
		}
		return nameBuffer.toString();
	}

	/**
	 * Uses trailingLength from the latest formatName call, so pass the name it returned: 'john
	 * smith' with 4 gives 'john' and 'smith', and no comma gives null.
	 */
	public String[] splitName(String name) {
		String names[];
		if (trailingLength == 0 || trailingLength >= name.length())
			names = null;
		else
			names = new String[] {
				name.substring(0, trailingLength).trim(),
				name.substring(trailingLength).trim()
			};
		return names;
	}

}
