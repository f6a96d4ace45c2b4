// Stand-in for the MQ client class of this name (see README).
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The header fields that QSender sets, and a body that is written to and read from in order.
 */
public class MQMessage {
	public int characterSet;
	public int encoding;
	public int messageType;
	/**
	 * Empty here; a real message starts with the eight-blank format meaning no format.
	 */
	public String format = "";
	public String replyToQueueManagerName = "";
	public String replyToQueueName = "";
	/**
	 * Empty here; a real message starts with a 24-byte correlation id.
	 */
	public byte[] correlationId = new byte[0];
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int readPosition = 0;

	public void write(byte[] bytes) throws IOException {
		body.write(bytes);
	}

	public int getDataLength() throws IOException {
		return body.size() - readPosition;
	}

	public void readFully(byte[] bytes) throws IOException {
		if (bytes.length > getDataLength()) {
			throw new EOFException();
		}
		System.arraycopy(body.toByteArray(), readPosition, bytes, 0, bytes.length);
		readPosition += bytes.length;
	}

	void store(DataOutputStream out) throws IOException {
		out.writeInt(characterSet);
		out.writeInt(encoding);
		out.writeInt(messageType);
		out.writeUTF(format);
		out.writeUTF(replyToQueueManagerName);
		out.writeUTF(replyToQueueName);
		out.writeInt(correlationId.length);
		out.write(correlationId);
		out.writeInt(body.size());
		body.writeTo(out);
	}

	void load(DataInputStream in) throws IOException {
		characterSet = in.readInt();
		encoding = in.readInt();
		messageType = in.readInt();
		format = in.readUTF();
		replyToQueueManagerName = in.readUTF();
		replyToQueueName = in.readUTF();
		correlationId = new byte[in.readInt()];
		in.readFully(correlationId);
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		body = new ByteArrayOutputStream();
		body.write(bytes);
		readPosition = 0;
	}
}
