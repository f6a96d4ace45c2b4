/*
 * Extends Throwable directly, so it is checked; main reports it through its catch of Throwable.
 */
package com.ibm.wbi.utils.qsender;

public class QSenderException extends Throwable {

public QSenderException(String msg) {
	super(msg);
}
}
