// Stand-in for the MQ client class of this name, and for the queue manager behind it (see README).
package com.ibm.mq;

import java.io.File;

/**
 * A queue manager is a folder named after it under the data folder: the system property mqdata,
 * default "mqdata" in the working directory. Its queues are its subfolders.
 */
public class MQQueueManager {
	private File folder;

	public MQQueueManager(String queueManagerName) throws MQException {
		File named = new File(System.getProperty("mqdata", "mqdata"), queueManagerName);
		if (!named.isDirectory()) {
			// unknown queue manager name
			throw new MQException(2, 2058);
		}
		folder = named;
	}

	/**
	 * Uses only queueName; the real class also limits the handle to what the open options request.
	 */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
			String dynamicQueueName, String alternateUserId) throws MQException {
		if (folder == null) {
			// connection ended
			throw new MQException(2, 2018);
		}
		File queueFolder = new File(folder, queueName);
		if (!queueFolder.isDirectory()) {
			// unknown queue name
			throw new MQException(2, 2085);
		}
		return new MQQueue(queueName, queueFolder);
	}

	public void disconnect() throws MQException {
		if (folder == null) {
			throw new MQException(2, 2018);
		}
		folder = null;
	}
}
