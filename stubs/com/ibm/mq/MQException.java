// Stand-in for the MQ client class of this name (see README).
package com.ibm.mq;

import java.io.PrintStream;

/**
 * A failed call, with its completion and reason codes. Each new exception is printed to log,
 * unless log is null.
 */
public class MQException extends Exception {
	public static PrintStream log = System.err;
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode) {
		super("MQException: completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
		if (log != null) {
			log.println(getMessage());
		}
	}
}
