/*
 * Wraps one IBM MQ queue manager connection: construct it with the queue manager name, optionally
 * set hostname, channel and port, then call connect, open queues, put or get messages, close
 * queues and finally disconnectMQ. The MQQueueManager that connect creates is held in a field that
 * every queue-opening method uses, so connect must succeed before any of them. MQ failures are
 * rethrown as QSenderException carrying the queue manager or queue name, except in closeQueue and
 * receiveMessage.
 */
package com.ibm.wbi.utils.qsender;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

public class QSMQManager {
	private String qManagerName=null;
	private MQQueueManager queueManager=null;
	private String hostname = "";
	private String channel = "";
	private int port = 0;

	/**
	 * MQException.log is static, so building any instance turns off MQ exception logging for the
	 * whole JVM, not just this object.
	 */
	public QSMQManager(String qm) {
		this.qManagerName=qm;

		// Disable the MQException log
		MQException.log = null;

	}
	public void connect() throws QSenderException {

		try {
			// A non-zero port is the only trigger for client settings; with port 0 the
			// MQEnvironment statics are left as they are. These fields are static, so they are
			// shared by every MQQueueManager created afterwards in the JVM.
			if (this.port != 0 ) {
				MQEnvironment.hostname = this.hostname;
				MQEnvironment.channel = this.channel;
				MQEnvironment.port = this.port;
				MQEnvironment.properties.put("transport","MQSeries");
			}
			queueManager=new MQQueueManager(this.qManagerName);
		} catch (MQException mqe) {
			throw new QSenderException("Unable to create queue manager named ["
					+ this.qManagerName
					+ "], Exception: "
					+ mqe);
		}

	}
	public void disconnectMQ() throws QSenderException {

		try {
			// Requires a successful connect first, since queueManager starts out null.
			this.queueManager.disconnect();
		} catch (MQException mqe) {
			throw new QSenderException("Disconnect Failed for Queue Manager: "
					+ " ["
					+ this.qManagerName
					+ "], Exception: "
					+ mqe);
		}
		
	}
	public MQQueue openQueueForOutput(String qName) throws QSenderException {

		MQQueue queue=null;
		// output | inquire | fail if quiescing
		int openOptions = 8240;
			
		try {
			queue = this.queueManager.accessQueue(qName, openOptions, null, null, null);
		} catch (MQException mqe) {
			throw new QSenderException("Unable to open queue named ["
					+ qName
					+ "], Exception: "
					+ mqe);
		}

		return queue;
	}
	/**
	 * Any MQException from close is ignored, so callers can close queues during cleanup without
	 * handling errors.
	 */
	public void closeQueue(MQQueue q) {
		try {
			q.close();
		} catch (MQException mqe) {
		}
	}
	public MQQueue openQueueForInput(String qName) throws QSenderException {
		MQQueue queue=null;
		// input shared | fail if quiescing
		int openOptions = 8194;
			
		try {
			queue = this.queueManager.accessQueue(qName, openOptions, null, null, null);
		} catch (MQException mqe) {
			throw new QSenderException("Unable to open queue named ["
					+ qName
					+ "], Exception: "
					+ mqe);
		}

		return queue;
	}
	public void sendMessage(MQQueue q, MQMessage msg) throws QSenderException {
		
		// pmo.options starts from the defaults set by the constructor, and the flag below is added
		// rather than assigned so those defaults are kept.
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// new message id
		pmo.options += 64;
		
		try {
			q.put(msg,pmo);
		} catch (MQException mqe) {
			throw new QSenderException("Unable to put to queue named ["
					+ q.name
					+ "], Exception: "
					+ mqe);
		} 
	
	}
	/**
	 * Fills a new message by a get with default options and returns null if the get throws any
	 * MQException.
	 */
	public MQMessage receiveMessage(MQQueue q) {
		
		MQMessage msg=new MQMessage();
		MQGetMessageOptions gmo=new MQGetMessageOptions();
		 // the default options are OK...;
		try {
			q.get(msg, gmo);

		} catch (MQException mqe) {
			return null;
		}
		
		return msg;
	}
	public String getChannel() {
		return channel;
	}

	public String getHostname() {
		return hostname;
	}

	public String getQManagerName() {
		return qManagerName;
	}

	public MQQueueManager getQueueManager() {
		return queueManager;
	}

	public void setChannel(String string) {
		channel = string;
	}

	public void setHostname(String string) {
		hostname = string;
	}

	public void setQManagerName(String string) {
		qManagerName = string;
	}

	public void setQueueManager(MQQueueManager manager) {
		queueManager = manager;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int i) {
		port = i;
	}

}
