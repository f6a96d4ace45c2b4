/*
 * Runs QSender end to end: each test writes input files, a queue mapping and a parameters file
 * into a per-test temporary folder, starts QSender in a child JVM, and checks what it printed and
 * what reached the queues. Queue manager QM1 and its queues are folders under mqdata, which both
 * JVMs are pointed at, so put and receiveAll here see what the child sends. receiveAll empties the
 * queue it reads.
 */
package com.ibm.wbi.utils.qsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs QSender as its users do, in a child JVM, on files written to a temporary folder, and reads
 * the stand-in's queues back through QSMQManager.
 */
public class QSenderTest {

	/**
	 * Baseline for every run; parameters() replaces or removes single keys, so a test writes only
	 * what it changes.
	 */
	private static final String[] SETTINGS = {"batchsize=0", "sleeptime=0", "codepage=1208",
			"encoding=273", "msgtype=8", "format=MQSTR", "replyqm=QM2", "replyq=REPLY", "qmgr=QM1",
			"mqclient=N", "hostname=localhost", "port=1414", "serverconnectionchannel=CHANNEL", "verbose=Y"};

	/**
	 * A fresh folder per test, so no queue, message or input file carries over.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private File mqdata;
	private File input;
	private Process process;

	@Before
	public void setUp() throws IOException {
		mqdata = temp.newFolder("mqdata");
		input = temp.newFolder("input");
		// Points this JVM's queue managers at the folders the child gets through -Dmqdata; it must
		// precede any QSMQManager here.
		System.setProperty("mqdata", mqdata.getPath());
		// Creating a queue folder also creates QM1, which the queue manager constructor requires;
		// QM9 is never created.
		queue("ORDERS");
		queue("INVOICES");
	}

	@After
	public void tearDown() {
		if (process != null) {
			// Stops a child still running after a failed assertion or an early stop in readUntil.
			process.destroy();
		}
	}

	@Test
	public void sendsEachFileToItsMappedQueue() throws Throwable {
		write(new File(input, "ORDER_1.xml"), "<order/>");
		write(new File(input, "INVOICE_1.xml"), "<invoice/>");

		String printed = run(parameters("ORDER=ORDERS\nINVOICE=INVOICES\n", "format=\"MQSTR   \""));

		assertTrue(printed, printed.contains("Number of file sends attempted: 2\n"
				+ "Number of files discarded due to full queue: 0\n"
				+ "Number of files discarded due to filename not matching: 0\n"));
		List<MQMessage> orders = receiveAll("ORDERS");
		assertEquals(1, orders.size());
		MQMessage order = orders.get(0);
		assertEquals("<order/>", body(order));
		// The test expects the file name's bytes as the correlation id.
		assertEquals("ORDER_1.xml", new String(order.correlationId));
		assertEquals(1208, order.characterSet);
		assertEquals(273, order.encoding);
		assertEquals(8, order.messageType);
		// The quoted 10-character value loses its quotes.
		assertEquals("MQSTR   ", order.format);
		assertEquals("QM2", order.replyToQueueManagerName);
		assertEquals("REPLY", order.replyToQueueName);
		List<MQMessage> invoices = receiveAll("INVOICES");
		assertEquals(1, invoices.size());
		assertEquals("<invoice/>", body(invoices.get(0)));
	}

	@Test
	public void commandLineNeedsParametersFile() throws Throwable {
		write(new File(input, "ORDER_1.xml"), "<order/>");
		parameters("ORDER=ORDERS\n");

		String printed = run();

		assertTrue(printed, printed.contains("Invalid Parameters: Missing required parameters"));
		assertTrue(printed, printed.contains("-f         parameters file, required"));
		assertEquals(0, receiveAll("ORDERS").size());
		// A lone -f is rejected, while an unknown option such as -x is accepted and the -f after
		// it is still read.
		assertEquals("-f requires parameters filename", new QSenderArgs(new String[] {"-f"}).validateArgs());
		QSenderArgs unknownOption = new QSenderArgs(new String[] {"-x", "-f", "qsender.properties"});
		assertEquals(QSenderArgs.VALID, unknownOption.validateArgs());
		assertEquals("qsender.properties", unknownOption.getParametersFile());
	}

	@Test
	public void clientSettingsReachTheConnection() throws Throwable {
		QSMQManager manager = new QSMQManager("QM1");
		manager.setHostname("localhost");
		manager.setPort(1415);
		manager.setChannel("QSENDER.SVRCONN");
		// connect needs the QM1 folder from setUp; the asserts check that the setters reached
		// MQEnvironment's static fields.
		manager.connect();
		manager.disconnectMQ();
		assertEquals("localhost", MQEnvironment.hostname);
		assertEquals(1415, MQEnvironment.port);
		assertEquals("QSENDER.SVRCONN", MQEnvironment.channel);

		String printed = run(parameters("ORDER=ORDERS\n", "mqclient=y", "port=abc"));

		assertTrue(printed, printed.contains("Non-integer Port specified: abc"));
	}

	@Test
	public void queueMappingSkipsCommentsAndFirstPatternWins() throws Throwable {
		write(new File(input, "ORDER_7.xml"), "<order/>");
		write(new File(input, "README.txt"), "text");
		// A folder whose name matches ORDER; ORDERS still receives only one message.
		new File(input, "ORDER_folder").mkdir();
		// Read as mappings, the first two lines would end the run.
		String mapping = "#ORDER=MISSING\nno delimiter\nORD=ORDERS\nORDER=INVOICES\n";

		// ORDER_7.xml matches both ORD and ORDER; ORD comes first, so it goes to ORDERS and
		// INVOICES stays empty.
		String printed = run(parameters(mapping));

		assertTrue(printed, printed.contains("*** Warning: Queue match not found for file: README.txt"));
		assertTrue(printed, printed.contains("Number of file sends attempted: 2\n"));
		assertTrue(printed, printed.contains("Number of files discarded due to filename not matching: 1\n"
				+ "     README.txt\n"));
		List<MQMessage> orders = receiveAll("ORDERS");
		assertEquals(1, orders.size());
		// A format that is not 10 characters long is kept whole.
		assertEquals("MQSTR", orders.get(0).format);
		assertEquals(0, receiveAll("INVOICES").size());

		printed = run(parameters("ORDER=MISSING\n"));

		assertTrue(printed, printed.contains("Unable to open queue named [MISSING]"));
	}

	@Test
	public void fullQueueDiscardsWithoutSleepTimeAndRemoteQueueIsNotChecked() throws Throwable {
		// ORDERS already holds its one allowed message; with sleeptime=0 the new file is discarded
		// and the old one stays.
		write(new File(queue("ORDERS"), "MAXDEPTH"), "1\n");
		put("ORDERS", "old");
		// REMOTE makes depth inquiries on INVOICES fail; the run is expected to stop queue-full
		// checking and still deliver.
		write(new File(queue("INVOICES"), "REMOTE"), "");
		write(new File(input, "ORDER_1.xml"), "<order/>");
		write(new File(input, "INVOICE_1.xml"), "<invoice/>");

		String printed = run(parameters("ORDER=ORDERS\nINVOICE=INVOICES\n"));

		assertTrue(printed, printed.contains("*** Warning: Queue, ORDERS, has reached its maximum depth: 1, Message discarded"));
		assertTrue(printed, printed.contains("Number of files discarded due to full queue: 1\n"));
		assertTrue(printed, printed.contains("Queue-full checking disabled"));
		List<MQMessage> orders = receiveAll("ORDERS");
		assertEquals(1, orders.size());
		assertEquals("old", body(orders.get(0)));
		assertEquals(1, receiveAll("INVOICES").size());
	}

	@Test
	public void fullQueueWaitsForRoomWithSleepTime() throws Throwable {
		write(new File(queue("ORDERS"), "MAXDEPTH"), "1\n");
		put("ORDERS", "old");
		write(new File(input, "ORDER_1.xml"), "<order/>");
		// start, not run: the test reads part of the output, frees room while the child waits,
		// then reads the rest.
		BufferedReader output = start("-f", parameters("ORDER=ORDERS\n", "sleeptime=100").getPath());

		String printed = readUntil(output, "Waiting until there is room...");
		assertTrue(printed, printed.contains("Waiting until there is room..."));
		// Draining the old message leaves room for the waiting child to send the order.
		assertEquals("old", body(receiveAll("ORDERS").get(0)));
		printed = readUntil(output, null);

		assertTrue(printed, printed.contains("Number of files discarded due to full queue: 0\n"));
		List<MQMessage> orders = receiveAll("ORDERS");
		assertEquals(1, orders.size());
		assertEquals("<order/>", body(orders.get(0)));
	}

	@Test
	public void batchSizeAndSleepTimePauseBetweenBatches() throws Throwable {
		for (int i = 1; i <= 3; i++) {
			write(new File(input, "ORDER_" + i + ".xml"), "<order/>");
		}
		// Timed from before the child starts, so only a lower bound is checked.
		long started = System.currentTimeMillis();

		run(parameters("ORDER=ORDERS\n", "batchsize=1", "sleeptime=1000"));

		// A pause before the second file and one before the third.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		assertEquals(3, receiveAll("ORDERS").size());
	}

	@Test
	public void receiveMessageGivesOldestFirstThenNull() throws Throwable {
		// Message files are numbered in put order and read in sorted order, so first comes back
		// first.
		put("ORDERS", "first");
		put("ORDERS", "second");

		List<MQMessage> orders = receiveAll("ORDERS");

		assertEquals(2, orders.size());
		assertEquals("first", body(orders.get(0)));
		assertEquals("second", body(orders.get(1)));
	}

	@Test
	public void badSettingsEndTheRun() throws Throwable {
		write(new File(input, "ORDER_1.xml"), "<order/>");
		String mapping = "ORDER=ORDERS\n";

		// A key given alone is left out of the file; the missing qmgr is expected to end the run
		// with a NullPointerException.
		assertTrue(run(parameters(mapping, "qmgr")).contains("QSender terminated ***\njava.lang.NullPointerException"));
		assertTrue(run(parameters(mapping, "batchsize=ten")).contains("Non-integer batchsize specified: ten"));
		assertTrue(run(parameters(mapping, "codepage=utf8")).contains("Non-integer codepage specified: utf8"));
		assertTrue(run(parameters(mapping, "inputdirectory=" + new File(input, "ORDER_1.xml")))
				.contains("Specified Input Directory, " + new File(input, "ORDER_1.xml") + ", is not a directory"));
		// QM9 has no folder, so the queue manager constructor fails.
		assertTrue(run(parameters(mapping, "qmgr=QM9")).contains("Unable to create queue manager named [QM9]"));
		assertEquals(0, receiveAll("ORDERS").size());
	}

	private File queue(String name) {
		// mkdirs leaves an existing folder alone, so tests call queue again just to get a folder
		// for MAXDEPTH or REMOTE.
		File folder = new File(mqdata, "QM1/" + name);
		folder.mkdirs();
		return folder;
	}

	private static void write(File file, String text) throws IOException {
		// Files.write creates or truncates, so each parameters call rewrites both files.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Writes the mapping and a parameters file with SETTINGS changed by "key=value" changes; a
	 * change of a key alone removes it.
	 */
	private File parameters(String mapping, String... changes) throws IOException {
		File mappingFile = new File(temp.getRoot(), "mapping.txt");
		write(mappingFile, mapping);
		// LinkedHashMap keeps a replaced key in its first place, so the file keeps SETTINGS order.
		Map<String, String> settings = new LinkedHashMap<String, String>();
		List<String> all = new ArrayList<String>(Arrays.asList(SETTINGS));
		all.add("inputdirectory=" + input.getPath());
		all.add("queuemappingfile=" + mappingFile.getPath());
		all.addAll(Arrays.asList(changes));
		for (String setting : all) {
			// Split at the first '=': format="MQSTR   " gives key format and the value with its
			// quotes; batchsize=ten replaces 0; a lone qmgr removes that key.
			int equal = setting.indexOf('=');
			if (equal == -1) {
				settings.remove(setting);
			} else {
				settings.put(setting.substring(0, equal), setting.substring(equal + 1));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			text.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
		}
		File file = new File(temp.getRoot(), "qsender.properties");
		write(file, text.toString());
		return file;
	}

	private BufferedReader start(String... args) throws IOException {
		// Same Java and class path as the test, so the child loads these MQ classes; -Dmqdata
		// gives it the test's folders.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Dmqdata=" + mqdata.getPath(),
				"-cp", System.getProperty("java.class.path"), QSender.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged in, so MQException log lines and stack traces reach what tests
		// read.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		return new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	private String run(String... args) throws Exception {
		// Reading to end of output before waitFor keeps the child from blocking on a full pipe;
		// the assert fails if it has not exited in 30 seconds.
		String printed = readUntil(start(args), null);
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return printed;
	}

	private String run(File parameters) throws Exception {
		return run("-f", parameters.getPath());
	}

	/** Reads lines up to one that contains text, or to the end when text is null. */
	private static String readUntil(BufferedReader output, String text) throws IOException {
		StringBuilder printed = new StringBuilder();
		for (String line = output.readLine(); line != null; line = output.readLine()) {
			printed.append(line).append('\n');
			if (text != null && line.contains(text)) {
				break;
			}
		}
		return printed.toString();
	}

	private static void put(String queueName, String body) throws Throwable {
		// Each helper opens and closes its own connection, so state between calls lives only in
		// the folders.
		QSMQManager manager = new QSMQManager("QM1");
		manager.connect();
		MQQueue queue = manager.openQueueForOutput(queueName);
		MQMessage message = new MQMessage();
		message.write(body.getBytes("UTF-8"));
		manager.sendMessage(queue, message);
		manager.closeQueue(queue);
		manager.disconnectMQ();
	}

	private static List<MQMessage> receiveAll(String queueName) throws Throwable {
		QSMQManager manager = new QSMQManager("QM1");
		manager.connect();
		MQQueue queue = manager.openQueueForInput(queueName);
		List<MQMessage> messages = new ArrayList<MQMessage>();
		// Stops at the first null, which the test expects from receiveMessage once the queue is
		// empty.
		for (MQMessage message = manager.receiveMessage(queue); message != null; message = manager.receiveMessage(queue)) {
			messages.add(message);
		}
		manager.closeQueue(queue);
		manager.disconnectMQ();
		return messages;
	}

	private static String body(MQMessage message) throws IOException {
		// getDataLength counts unread bytes and readFully consumes them, so calling body twice on
		// one message gives an empty string.
		byte[] bytes = new byte[message.getDataLength()];
		message.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
