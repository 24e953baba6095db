package app.settings.parse;

import printer.filetransfer.TextValidator;

// The format argument is ignored; values are only checked by TextValidator.

public class FormatMatcher implements ValueMatcher {

	public FormatMatcher(String format) {
	}

	@Override
	public boolean matches(String s) {
		return TextValidator.isValid(s);
	}
	
}
