/*
 * Accepts only values equal to one of the trimmed, comma-separated entries; the comparison is
 * case-sensitive, and the value itself is not trimmed.
 */
package app.settings.parse;

import java.util.ArrayList;
import java.util.List;

public class ListMatcher implements ValueMatcher {
	private List<String> values = new ArrayList<String>();
	
	public ListMatcher(String range) {
		for (String s : range.split(",")) {
			values.add(s.trim());
		}
	}
	
	@Override
	public boolean matches(String s) {
		return values.contains(s);
	}	
}
