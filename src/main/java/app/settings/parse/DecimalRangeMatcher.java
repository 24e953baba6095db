/*
 * Accepts strings that parse as decimals within an inclusive range written as min-max, such as
 * 1.5-9.0. The bounds are kept as text and parsed on every match.
 */
package app.settings.parse;

import java.math.BigDecimal;
import java.util.List;

import printer.filetransfer.RegexUtil;

public class DecimalRangeMatcher implements ValueMatcher {

	String min = String.valueOf(-Double.MAX_VALUE);
	String max = String.valueOf(Double.MAX_VALUE);

	public DecimalRangeMatcher(String range) {
		// The greedy first group ends at the last hyphen, so -5-10 gives min -5 and max 10;
		// without a match the bounds stay at plus and minus Double.MAX_VALUE.
		List<String> values = RegexUtil.matchGroups("^(.+)-(.+)$", range);
		if (values.size() == 3) {
			min = values.get(1);
			max = values.get(2);
		}
	}

	@Override
	public boolean matches(String s) {
		BigDecimal n1; 
		BigDecimal n2;
		
		boolean ret = false;
		
		BigDecimal num = new BigDecimal(0);
		boolean isNum = false;
		try {
			num = new BigDecimal(s);
			isNum = true;
		} catch (NumberFormatException e) {
			isNum = false;
		}
		if (!isNum) return false;
		
		try {
			n1 = new BigDecimal(min);
			n2 = new BigDecimal(max);
			
			// compareTo ignores scale, so 2.0 and 2.00 both equal a bound of 2.
			if ((num.compareTo(n1) >= 0) && (num.compareTo(n2) <= 0)) {
				ret = true;
			}
		} catch (NumberFormatException e) {
			// an unparseable range accepts any number
			ret = true;
		}
		
		return ret;
	}
	
}
