/*
 * Checked exception for failed adaptive stream setup or control, with message and cause
 * constructors.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

public class AdaptiveStreamException extends Exception {
	
	public AdaptiveStreamException(Throwable t) { super(t); }
	public AdaptiveStreamException(String msg) { super(msg); }
	public AdaptiveStreamException(String msg, Throwable t) { super(msg, t); }
}
