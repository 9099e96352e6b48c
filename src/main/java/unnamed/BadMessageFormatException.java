/*
 * Signals a malformed midlet message, always carrying one fixed text.
 */
package unnamed;

public final class BadMessageFormatException extends FormException {

	public BadMessageFormatException() {
		super("Bad MidletMessage Format.");
	}
}
