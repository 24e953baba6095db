/*
 * Accepts strings that parse as long integers within an inclusive range such as 0-100. Text such
 * as 1.5, or anything beyond the long range, is rejected.
 */
package app.settings.parse;

import java.util.List;

import printer.filetransfer.RegexUtil;

public class LongRangeMatcher implements ValueMatcher {

	long min = Long.MIN_VALUE;
	long max = Long.MAX_VALUE;

	public LongRangeMatcher(String range) {
		List<String> values = RegexUtil.matchGroups("^(.+)-(.+)$", range);
		if (values.size() == 3) {
			// Bounds that are not integers make the constructor throw NumberFormatException.
			min = Long.parseLong(values.get(1));
			max = Long.parseLong(values.get(2));
		}
	}

	@Override
	public boolean matches(String s) {
		long n;
		boolean ret = false;
		
		try {
			n = Long.parseLong(s);
		} catch (NumberFormatException e) {
			return false;
		}
		
		if ((n >= min) && (n <= max)) {
			ret = true;
		}
		
		return ret;
	}
	
}
