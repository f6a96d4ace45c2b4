/*
 * Reads a properties file named on the command line and connects to an MQ queue manager. It then
 * builds a pattern-to-queue table from a mapping file and puts each regular file of an input
 * directory as one message on the queue whose pattern its name contains. main drives everything on
 * the single QSender instance: loadParameters fills parameters, loadQueueMappings fills the
 * parallel filenames and queues lists, and the send loop uses getQueue, readOutputFile and
 * sendMessage for each file. Sending can be throttled by batch size and sleep time, and a full
 * queue causes either a discard or a wait.
 */
package com.ibm.wbi.utils.qsender;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;

/**
 * One instance per process, reached through getInstance; main and its finally block both rely on
 * getting that same object back.
 */
public class QSender {

	private static QSender instance = null;
	private QSMQManager qsMQManager = null;
	private QSenderArgs qSenderArgs = null;
	/**
	 * filenames and queues are parallel: entry i of filenames is a name pattern and entry i of
	 * queues is the opened queue for it, both in mapping-file order.
	 */
	private ArrayList filenames = new ArrayList();
	/**
	 * The same MQQueue object appears once for each pattern mapped to it.
	 */
	private ArrayList queues = new ArrayList();
	private Properties parameters = null;
	private boolean verbose = false;
	
private QSender() {
	super();
}
/**
 * Creates the instance lazily on the first call; the second null check inside the class lock stops
 * two threads that both saw null from each creating one.
 */
public static QSender getInstance() {
	
	if (instance == null) {
		synchronized(QSender.class) {
			if (instance == null) {
				instance = new QSender();
			}
		}
	}
	
	return instance;
}
/**
 * Every property read below must be present: a missing key makes getProperty return null and the
 * trim or substring throws, which, like every other failure here, ends in the Throwable catch that
 * prints the error and stack trace.
 */
public static void main(String[] argv) {
	
	try {

		QSender qs = QSender.getInstance();

		qs.setQSenderArgs(new QSenderArgs(argv));
		
		// Validate the program arguments
		String validatReturnValue = qs.getQSenderArgs().validateArgs();
		if (!validatReturnValue.equals(QSenderArgs.VALID)) {
			throw new QSenderException("Invalid Parameters: "+validatReturnValue+
									", "+qs.getQSenderArgs().getUsage());
		}
		
		// Load parameters required for program
		qs.parameters = qs.loadParameters();

		System.out.println(qs.getParametersString());

		// Only the first character counts, so "Y", "yes" or "y" turn verbose on; an empty value
		// throws.
		if ((qs.parameters.getProperty("verbose").substring(0,1).equalsIgnoreCase("Y"))) {
			qs.verbose = true;
		}

		// Create Queue Manager Connection
		qs.qsMQManager = new QSMQManager(qs.parameters.getProperty("qmgr").trim());
		// In client mode hostname, channel and port are passed to QSMQManager; otherwise port
		// stays 0 and connect leaves MQEnvironment alone.
		if ((qs.parameters.getProperty("mqclient").trim().substring(0,1).equalsIgnoreCase("Y"))) {
			qs.qsMQManager.setHostname(qs.parameters.getProperty("hostname").trim());
			qs.qsMQManager.setChannel(qs.parameters.getProperty("serverconnectionchannel").trim());
			try {
				int qport = Integer.valueOf(qs.parameters.getProperty("port").trim()).intValue();
				qs.qsMQManager.setPort(qport);
			} catch (NumberFormatException nfe) {
				throw new QSenderException("Non-integer Port specified: "+qs.parameters.getProperty("port").trim());
			}
		}
		
		System.out.println("Connecting to MQ Manager...");
		qs.qsMQManager.connect();

		// Load Queue mappings into local arrays
		System.out.println("Loading queue mapping file...");
		// Must follow connect, because each mapping line opens its queue on the connected queue
		// manager.
		qs.loadQueueMappings();
		
		// Process Files
		
		// Dump total and free memory before
		System.out.println("Memory usage before loading filenames from input directory: "+
							"\n   Total Memory: "+Runtime.getRuntime().totalMemory()+
							"\n    Free Memory: "+Runtime.getRuntime().freeMemory());

		ArrayList badFileNames = new ArrayList();


		System.out.println("Loading filenames from input directory...");
		File inputDir = new File(qs.parameters.getProperty("inputdirectory").trim());
		if (inputDir.isDirectory()) {
			File[] fileList = inputDir.listFiles();

			/* Get batch send parameters */
			long batchSize = 0;
			long sleepTime = 0;
			try {
				// batchsize and sleeptime are parsed once, before the loop; either one being 0
				// turns throttling off.
				batchSize = Long.valueOf(qs.parameters.getProperty("batchsize").trim()).longValue();
			} catch (NumberFormatException nfe) {
				throw new QSenderException("Non-integer batchsize specified: "+qs.parameters.getProperty("batchsize").trim());
			}
			try {
				sleepTime = Long.valueOf(qs.parameters.getProperty("sleeptime").trim()).longValue();
			} catch (NumberFormatException nfe) {
				throw new QSenderException("Non-integer sleeptime specified: "+qs.parameters.getProperty("sleeptime").trim());
			}
			
			long totalAttempted = 0;
			long discardedQueueFull = 0;
			long discardedNameNoMatch = 0;
			long numberSent = 0;
			boolean queueFullCheckDisabled = false;
			
			// Dump total and free memory after
			System.out.println("Memory usage after loading filenames from input directory: "+
								"\n   Total Memory: "+Runtime.getRuntime().totalMemory()+
								"\n    Free Memory: "+Runtime.getRuntime().freeMemory());
			System.out.println("Attempting to send "+fileList.length+" files...");
			for (int i=0;i<fileList.length;i++) {
				if (!fileList[i].isDirectory()) {
					totalAttempted++;
					// Pauses after every batchSize files: with batchsize 3 and sleeptime 500,
					// files 1 to 3 raise numberSent to 3, and file 4 sleeps 500 ms, resets the
					// count to 0 and then counts itself as 1.
					if ((sleepTime != 0) && (batchSize != 0)) {
						if (numberSent == batchSize) {
							Thread.sleep(sleepTime);
							numberSent = 0;
						}
					}
					
					// Counted before the queue lookup, so files that are later discarded or
					// unmatched still use up the batch.
					numberSent++;
					// Get byte array of output file contents
					byte[] fileContents = qs.readOutputFile(fileList[i]);
					// Get output file name
					String fileName = fileList[i].getName();
					// Get queue for output
					MQQueue outputQueue = qs.getQueue(fileName);
					if (outputQueue != null) {
						// If Queue depth is at maximum depth, then wait or discard, else send message
						int maximumDepth = 100;
						int currentDepth = 1;
						try {
							maximumDepth = outputQueue.getMaximumDepth();
							currentDepth = outputQueue.getCurrentDepth();
						} catch (MQException mqe) {
							queueFullCheckDisabled = true;
						}
						if (currentDepth < maximumDepth) {
							qs.sendMessage(fileName,fileContents,outputQueue);
						} else {
							// A sleeptime of 0 means a full queue drops the file and counts it;
							// any other value waits for room instead.
							if (sleepTime == 0) {
								// Don't wait for room
								discardedQueueFull++;
								if (qs.verbose) {
									System.out.println("*** Warning: Queue, "+outputQueue.name+", has reached its maximum depth: "+maximumDepth+", Message discarded");
								}					
							} else {
								// Wait for room in the queue...
								System.out.println("*** Warning: Queue, "+outputQueue.name+", has reached its maximum depth: "+maximumDepth+", Waiting until there is room...");
								// Re-reads the depth every sleepTime ms until it falls below the
								// maximum; an MQException from this inquiry is not caught here and
								// ends the run through the outer catch.
								while (currentDepth >= maximumDepth) {
									Thread.sleep(sleepTime);
									currentDepth = outputQueue.getCurrentDepth();
								}
								qs.sendMessage(fileName,fileContents,outputQueue);
							}
						}
					} else {
						// A file whose name contains no pattern is not sent; its name is kept for
						// the summary printed after the loop.
						discardedNameNoMatch++;
						badFileNames.add(fileName);
						if (qs.verbose) {
							System.out.println("*** Warning: Queue match not found for file: "+fileName);
						}
					}
				}
				// release the processed entry
				fileList[i] = null;
			}
			System.out.println("Number of file sends attempted: "+totalAttempted);
			System.out.println("Number of files discarded due to full queue: "+discardedQueueFull);
			System.out.println("Number of files discarded due to filename not matching: "+discardedNameNoMatch);
			for (ListIterator iter = badFileNames.listIterator();iter.hasNext();) {
				String badFileName = (String)iter.next();
				System.out.println("     "+badFileName);
			}
			if (queueFullCheckDisabled) {
				System.out.println("Queue-full checking disabled, "+"At least one of the output queues was remote.");
			}
		} else {
			throw new QSenderException("Specified Input Directory, "+
					qs.parameters.getProperty("inputdirectory").trim()+", is not a directory");
		}
		
	} catch (Throwable t) {
		System.out.println("*** ERROR: Unexpected Program Exception, QSender terminated ***"+
							"\n"+t);
			t.printStackTrace();
	} finally {
		// Close queues that were opened
		try {
			// Runs after failures too, so qsMQManager or its queue manager may still be null; the
			// resulting exception, like any disconnect failure, is swallowed by the empty catch. A
			// queue mapped by several patterns is closed once per entry, and closeQueue ignores
			// errors from the repeated closes.
			for (Iterator iter=getInstance().queues.iterator();iter.hasNext();) {
				MQQueue queue = (MQQueue)iter.next();
				getInstance().qsMQManager.closeQueue(queue);							
			}
			getInstance().qsMQManager.disconnectMQ();
		} catch (Throwable e) {
			
		}
	}
	
}
/**
 * Each mapping line has the form pattern=queue, for example "ORD = ORDERS.IN", giving pattern
 * "ORD" and queue "ORDERS.IN"; lines without "=" and lines whose first non-blank character is "#"
 * are skipped. A queue name already opened by an earlier line reuses that MQQueue instead of
 * opening it again, and any open failure aborts loading.
 */
private void loadQueueMappings() throws IOException,QSenderException {

	// Open input stream for input file name to output queue name mapping file
	BufferedReader queuemappingfile = 
		new BufferedReader(new FileReader(parameters.getProperty("queuemappingfile").trim()));

	try {
	// first record should be priming read
	String line = queuemappingfile.readLine();

	MQQueue queue = null;
	String filename = null;
	String queueName = null;
	int indexOfEqual = -1;
	
	while(line != null) {
		
		indexOfEqual = line.indexOf("=");

		// Requiring "=" first also guarantees the trimmed line is non-empty, so substring(0,1)
		// below cannot fail.
		if (indexOfEqual != -1) {

			// eliminate lines commented out
			if (!line.trim().substring(0,1).equals("#")) {
				// Only the first "=" splits the line, so a queue name may itself contain "=".
				filename = line.substring(0,indexOfEqual).trim();
				queueName = line.substring(indexOfEqual+1).trim();
				// add filename to array of filenames
				filenames.add(filename);
					
				// Find or open output queue
				queue = null;
				queue = findQueueReference(queues, queueName);
				if (queue == null) {
					queue = qsMQManager.openQueueForOutput(queueName);
				}
				// Added even when the queue was found, keeping queues the same length as filenames
				// so index i still pairs a pattern with its queue.
				queues.add(queue);

			} // end if not remark line
		} // end if line has equal delimiter

		// read next line from file
		line = queuemappingfile.readLine();
	}
	} finally {
		// Closed on every exit, including when opening a queue throws.
		queuemappingfile.close();
	}

}
/**
 * Reads the file named by -f with Properties.load, so keys are case-sensitive and a later
 * duplicate key overrides an earlier one.
 */
private java.util.Properties loadParameters() throws IOException,QSenderException {

	File parametersFile = new File(qSenderArgs.getParametersFile());
	FileInputStream in = new FileInputStream(parametersFile);

	Properties parameters = new Properties();

	// Load properties from the stream
	try {
		parameters.load(in);
	} finally {
		in.close();
	}

	return parameters;
}
/**
 * Linear search by the name each MQQueue reports; returns null when nothing matches.
 */
private MQQueue findQueueReference(ArrayList queues,String queueName) throws IOException {

	MQQueue queue = null;
	
	for (Iterator iter = queues.iterator();iter.hasNext();) {
		queue = (MQQueue)iter.next();
		if (queue.name.equals(queueName)) {
			return queue;
		}
		// Reset so that a loop ending without a match returns null rather than the last queue
		// inspected.
		queue = null;
	}
	return queue;

}
/**
 * codepage, encoding and msgtype are parsed again for every message; a bad value fails this send
 * with a QSenderException, which ends the whole run through main's catch.
 */
private void sendMessage(String fileName, byte[] fileContents,
	MQQueue outputQueue) throws IOException,QSenderException {
	MQMessage msg = new MQMessage();

	try {
		int codepage = Integer.valueOf(parameters.getProperty("codepage").trim()).intValue();
		msg.characterSet = codepage;
	} catch (NumberFormatException nfe) {
		throw new QSenderException("Non-integer codepage specified: "+parameters.getProperty("codepage").trim());
	}
	try {	
		int encoding = Integer.valueOf(parameters.getProperty("encoding").trim()).intValue();
		msg.encoding = encoding;
	} catch (NumberFormatException nfe) {
		throw new QSenderException("Non-integer encoding specified: "+parameters.getProperty("encoding").trim());
	}	
	try {
		int msgtype = Integer.valueOf(parameters.getProperty("msgtype").trim()).intValue();	
		msg.messageType = msgtype;
	} catch (NumberFormatException nfe) {
		throw new QSenderException("Non-integer msgtype specified: "+parameters.getProperty("msgtype").trim());
	}

	// If a 10-character value is specified, drop its first and last characters.
	StringBuffer sb = new StringBuffer(parameters.getProperty("format").trim());
	// A quoted value such as "ABCDEFGH", 10 characters with its quotes, becomes ABCDEFGH; any
	// other length is used as given. Deleting index 9 before index 0 keeps both indexes pointing
	// at the original positions.
	if (sb.length() == 10) {		
		sb = sb.deleteCharAt(9);
		sb = sb.deleteCharAt(0);		
	}

	msg.format = sb.toString();	
	msg.replyToQueueManagerName = parameters.getProperty("replyqm").trim();
	msg.replyToQueueName = parameters.getProperty("replyq").trim();

	// The correlation id carries the file name's bytes in the platform default charset.
	msg.correlationId = fileName.getBytes();
	
	// The file's raw bytes become the body unchanged; characterSet and encoding only describe
	// them.
	msg.write(fileContents);

	qsMQManager.sendMessage(outputQueue,msg);
	
	if (verbose) {
		System.out.println("File, "+fileName+", sent to queue: "+outputQueue.name);
	}

}

/**
 * Sizes the buffer from File.length and loops because one read may return fewer bytes than asked,
 * each pass continuing at offset until the buffer is full.
 */
private byte[] readOutputFile(File outputFile) throws IOException {

	FileInputStream in = null;
	byte[] contents = new byte[(int)outputFile.length()];

	try {
		int readLength = 0;
		in = new FileInputStream(outputFile);
        for(int offset=0; offset < contents.length; offset += readLength) {
            readLength = in.read(contents, offset, contents.length - offset);
        }
	} finally {
		if (in != null) {
			in.close();
		}
	}

	return contents;

}
/**
 * Returns the queue mapped to the first filename pattern contained in the given name.
 * @return com.ibm.mq.MQQueue
 * @param filename java.lang.String
 */
private MQQueue getQueue(String filename) throws IOException {
	
	MQQueue queue = null;

	int numFilenames = queues.size();
	
	// Patterns are tried in mapping-file order and matched as substrings: with "ORD" listed before
	// "ORDER", file "ORDER_7.xml" goes to the "ORD" queue.
	for (int i=0; i<numFilenames;i++) {
		if (filename.indexOf((String)filenames.get(i)) != -1) {
			queue = (MQQueue)queues.get(i);
			break;
		}
	}
	
	return queue;
	
}
/**
 * Needs loadParameters first; every value is trimmed except replyqm and replyq, which print as
 * stored, so a missing key other than those two throws.
 */
public String getParametersString() {

	String parametersString = "*** QSender Program Paramters ***"+
								"\n   Parameters file = "+qSenderArgs.getParametersFile()+
								"\n   batchsize = ["+parameters.getProperty("batchsize").trim()+"]"+
								"\n   codepage = ["+parameters.getProperty("codepage").trim()+"]"+
								"\n   encoding = ["+parameters.getProperty("encoding").trim()+"]"+
								"\n   format = ["+parameters.getProperty("format").trim()+"]"+
								"\n   hostname = ["+parameters.getProperty("hostname").trim()+"]"+
								"\n   inputdirectory = ["+parameters.getProperty("inputdirectory").trim()+"]"+
								"\n   mqclient = ["+parameters.getProperty("mqclient").trim()+"]"+
								"\n   msgtype = ["+parameters.getProperty("msgtype").trim()+"]"+
								"\n   port = ["+parameters.getProperty("port").trim()+"]"+
								"\n   qmgr = ["+parameters.getProperty("qmgr").trim()+"]"+
								"\n   queuemappingfile = ["+parameters.getProperty("queuemappingfile").trim()+"]"+
								"\n   replyqm = ["+parameters.getProperty("replyqm")+"]"+
								"\n   replyq = ["+parameters.getProperty("replyq")+"]"+
								"\n   serverconnectionchannel = ["+parameters.getProperty("serverconnectionchannel").trim()+"]"+
								"\n   sleeptime = ["+parameters.getProperty("sleeptime").trim()+"]"+
								"\n   verbose = ["+parameters.getProperty("verbose").trim()+"]"+
								"\n ****************************";
								
	
		return parametersString;
}
/**
 * @return com.ibm.wbi.utils.qsender.QSenderArgs
 */
private QSenderArgs getQSenderArgs() {
	return qSenderArgs;
}
/**
 * @param newQSenderArgs com.ibm.wbi.utils.qsender.QSenderArgs
 */
private void setQSenderArgs(QSenderArgs newQSenderArgs) {
	qSenderArgs = newQSenderArgs;
}
}
