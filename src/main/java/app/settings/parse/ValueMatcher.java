/*
 * The single test each matcher implements: true when the given string is an acceptable value.
 */
package app.settings.parse;

public interface ValueMatcher {

	boolean matches(String s);
	
}
