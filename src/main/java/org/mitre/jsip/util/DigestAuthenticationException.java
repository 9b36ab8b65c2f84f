/*
 * Checked exception for digest authentication failures, with a default message.
 */
package org.mitre.jsip.util;

public class DigestAuthenticationException extends Exception {
    public DigestAuthenticationException() {
	this( "Sip Header invalid" );
    }

    public DigestAuthenticationException(String e) {
	super(e);
    }
}
