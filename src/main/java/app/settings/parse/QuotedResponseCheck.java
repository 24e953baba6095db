/*
 * Accepts a reply once both its first and last bytes are double quotes (0x22); a single quote byte
 * satisfies both ends.
 */
package app.settings.parse;

import app.printer.connection.ResponseMatcher;

public class QuotedResponseCheck implements ResponseMatcher {
	
	@Override
	public boolean matches(byte[] response) {
		return ((response[0] == 0x22) && (response[response.length-1] == 0x22));
	}
	
}
