/*
 * Single-method callback: implementers put the work to run in activate().
 */
package org.mitre.jsip.util;

public interface PollTask {

   void activate();

}
