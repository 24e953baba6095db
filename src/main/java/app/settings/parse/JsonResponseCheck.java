/*
 * Tells transceiveUntil that a reply is complete once its bytes parse as JSON.
 */
package app.settings.parse;

import app.printer.connection.ResponseMatcher;

public class JsonResponseCheck implements ResponseMatcher {
	
	@Override
	public boolean matches(byte[] response) {
		return JsonHelper.isJsonBytes(response);
	}
	
}
