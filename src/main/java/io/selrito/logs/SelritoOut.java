package io.selrito.logs;

/**
 * The content of a selrito_out directory, once {@link SelritoOutLoader} has read all of it.
 */
public final class SelritoOut {

	/**
	 * Package-private, so only code in io.selrito.logs, such as the loader, creates one.
	 */
	SelritoOut() {

	}
}
