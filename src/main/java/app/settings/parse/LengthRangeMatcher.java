/*
 * Accepts strings whose length lies in an inclusive range such as 1-32. Without a match the range
 * is 0 to Integer.MAX_VALUE, so any string passes.
 */
package app.settings.parse;

import java.util.List;

import printer.filetransfer.RegexUtil;

public class LengthRangeMatcher implements ValueMatcher {

	int min = 0;
	int max = Integer.MAX_VALUE;

	public LengthRangeMatcher(String range) {
		List<String> values = RegexUtil.matchGroups("^(.+)-(.+)$", range);
		if (values.size() == 3) {
			// Bounds that are not integers make the constructor throw NumberFormatException.
			min = Integer.parseInt(values.get(1));
			max = Integer.parseInt(values.get(2));
		}
	}

	@Override
	public boolean matches(String s) {
		int len = s.length();
		boolean ret = ((len >= min) && (len <= max));
		return ret;
	}
	
}
