// Stand-in for the MQ client class of this name, and for the queue behind it (see README).
package com.ibm.mq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A queue is a folder; each message is one file in it, numbered in the order it was put. A file
 * MAXDEPTH in the folder holds the maximum depth (5000 without it); a file REMOTE makes it a remote
 * queue, whose depths cannot be inquired.
 */
public class MQQueue {
	public String name;
	private File folder;

	MQQueue(String name, File folder) {
		this.name = name;
		this.folder = folder;
	}

	/**
	 * Never checks MAXDEPTH, unlike a real queue, which rejects a put once it is full with reason
	 * 2053.
	 */
	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		File[] messages = messages();
		long number = 1;
		if (messages.length > 0) {
			String last = messages[messages.length - 1].getName();
			number = Long.parseLong(last.substring(0, last.length() - 4)) + 1;
		}
		File written = new File(folder, number + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(written))) {
			message.store(out);
		} catch (IOException e) {
			throw new MQException(2, 2195);
		}
		// A reader sees the message only once it is whole.
		if (!written.renameTo(new File(folder, String.format("%019d.msg", number)))) {
			throw new MQException(2, 2195);
		}
	}

	/**
	 * Ignores options: the real get can wait for a message, while this one fails at once on an
	 * empty folder.
	 */
	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		File[] messages = messages();
		if (messages.length == 0) {
			// no message available
			throw new MQException(2, 2033);
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(messages[0]))) {
			message.load(in);
		} catch (IOException e) {
			throw new MQException(2, 2195);
		}
		messages[0].delete();
	}

	public int getCurrentDepth() throws MQException {
		checkLocal();
		return messages().length;
	}

	public int getMaximumDepth() throws MQException {
		checkLocal();
		File maximumDepth = new File(folder, "MAXDEPTH");
		if (!maximumDepth.exists()) {
			return 5000;
		}
		try {
			return Integer.parseInt(new String(Files.readAllBytes(maximumDepth.toPath()), "US-ASCII").trim());
		} catch (IOException e) {
			throw new MQException(2, 2195);
		}
	}

	public void close() throws MQException {
		open();
		folder = null;
	}

	private void checkLocal() throws MQException {
		if (new File(open(), "REMOTE").exists()) {
			// depth is not an attribute of a remote queue
			throw new MQException(2, 2068);
		}
	}

	private File open() throws MQException {
		if (folder == null) {
			// handle closed
			throw new MQException(2, 2019);
		}
		return folder;
	}

	private File[] messages() throws MQException {
		File[] messages = open().listFiles((dir, fileName) -> fileName.endsWith(".msg"));
		Arrays.sort(messages);
		return messages;
	}
}
