package org.mitre.jsip.proxy;

/**
 * Exception thrown when a proxy lookup fails
 */
public class SipProxyException extends Exception {
    public SipProxyException() {
	// Message used when no detail is supplied.
	this( "Error communicating with proxy server" );
    }

    public SipProxyException(String e) {
	super(e);
    }
}
