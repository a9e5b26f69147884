/*
 * Runs each job of Commands against the gateway process started from stubs/XBeeGateway.java on the
 * port named by the gnu.io.rxtx.SerialPorts property. startGateway starts that process once,
 * copies its output into gatewayLog on a daemon thread and waits for its ready line. Tests then
 * check both what Commands prints, captured by printed, and what the gateway logs, polled by
 * awaitGateway. Each test opens its own Commands through open, which keeps it in opened so that
 * the AfterEach method closes the port before the next test opens it. Node state lasts for the
 * whole gateway run, so tests that move a node to another channel or key send it back before they
 * end.
 */
package ralvevex.otap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of Commands on the port of the gateway stand-in of stubs/, which the tests start once.
 * Its nodes are set in stubs/nodes.txt.
 */
public class CommandsTest
{
	/**
	 * listsTheGatewayPort expects getPortList to include this path.
	 */
	static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
	/**
	 * The tests expect 80 firmware bytes from this file: 1 packet in 802.15.4 and 2 in encrypted
	 * ZigBee.
	 */
	static final String HEX = "examples/blink.hex";
	static final String AUTH_KEY = "GATEWAY1";
	/**
	 * The gateway logs this key as the hex of its ASCII bytes, 30313233343536373839414243444546.
	 */
	static final String ENC_KEY = "0123456789ABCDEF";
	/**
	 * NODE1 and NODE2 must match lines of stubs/nodes.txt, while NOBODY matches none, so a unicast
	 * to it is reached by no node.
	 */
	static final int[] NODE1 = { 0x00, 0x13, 0xA2, 0x00, 0x40, 0xA1, 0xB2, 0xC1 };
	static final int[] NODE2 = { 0x00, 0x13, 0xA2, 0x00, 0x40, 0xA1, 0xB2, 0xC2 };
	static final int[] NOBODY = { 0x00, 0x13, 0xA2, 0x00, 0x40, 0xA1, 0xB2, 0xC9 };
	/**
	 * Equals the gateway's BROADCAST address, which reaches every node with the gateway's PAN ID
	 * and channel.
	 */
	static final int[] ALL = { 0, 0, 0, 0, 0, 0, 0xFF, 0xFF };
	/**
	 * Twelve digits in the yyMMddHHmmss form; the gateway pads a start date to 14 characters with
	 * spaces, hence the DATE + two spaces checked in the boot list.
	 */
	static final String DATE = "261216120000";

	static Process gateway;
	/**
	 * A StringBuffer because the reader thread appends while test threads search it.
	 */
	static StringBuffer gatewayLog = new StringBuffer();

	@BeforeAll
	static void startGateway() throws Exception
	{
		// Launches the gateway's source file with the java binary of the running JVM, and merges
		// its error stream into its output so that errors reach the log as well.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/XBeeGateway.java", PORT).redirectErrorStream(true).start();
		final BufferedReader lines = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					for (String line; (line = lines.readLine()) != null;)
					{
						gatewayLog.append(line).append('\n');
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		// A daemon thread, so its blocked readLine cannot keep the JVM alive after the tests.
		reader.setDaemon(true);
		reader.start();
		// On failure the message is the whole log, which shows why the gateway did not start.
		assertTrue(awaitGateway("gateway ready"), gatewayLog.toString());
	}

	@AfterAll
	static void stopGateway()
	{
		gateway.destroy();
	}

	//waits up to 20 s for the stand-in to print text
	static boolean awaitGateway(String text) throws InterruptedException
	{
		// Polls 200 times at 100 ms, that is 20 s; the whole log is searched, so a line logged by
		// an earlier test also ends the wait.
		for (int i = 0; i < 200 && gatewayLog.indexOf(text) < 0; i++)
		{
			Thread.sleep(100);
		}
		return gatewayLog.indexOf(text) >= 0;
	}

	//runs a part and returns what it printed
	static String printed(Runnable part)
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, and a single buffer for both streams, keep output and error in the order they
		// were printed.
		PrintStream both = new PrintStream(bytes, true);
		System.setOut(both);
		System.setErr(both);
		try
		{
			part.run();
		}
		finally
		{
			// Restored in finally, so a failing assertion inside part still gives the console
			// back.
			System.setOut(out);
			System.setErr(err);
		}
		// Echoes the captured text to the real console so it still appears in the test output.
		out.print(bytes);
		return bytes.toString();
	}

	//the Commands that a test opened, closed after it
	Commands opened;

	Commands open(String key, int mode, boolean encryption)
	{
		opened = new Commands();
		// opened is set before this check, so close still runs when the setup fails.
		assertEquals(0, opened.xbee_setup(key, 0x3332, mode, 0x0C, encryption, ENC_KEY, PORT, false));
		return opened;
	}

	@AfterEach
	void close()
	{
		if (opened != null)
			opened.close();
	}

	/**
	 * Pads with '*' to 32 characters, the form the gateway keys its programs by; "LOGGER" becomes
	 * LOGGER followed by 26 '*'.
	 */
	static String programId(String name)
	{
		StringBuilder id = new StringBuilder(name);
		while (id.length() < 32)
		{
			id.append('*');
		}
		return id.toString();
	}

	/**
	 * The order matters: the gateway ignores packet counts and firmware blocks until a start
	 * request has announced an upload.
	 */
	static void upload(Commands commands, int[] mac, String name, boolean isBroadcast)
	{
		HexInfo hex = commands.getHexInfo(HEX);
		commands.sendStart(mac, programId(name), DATE, -1, null, null, isBroadcast);
		commands.sendNumberLines(mac, hex.getNumPackets(), isBroadcast);
		assertEquals(hex.getNumPackets(), commands.sendFirmware(mac, isBroadcast, 2));
	}

	//the node's running program and node ID, or null when it does not answer
	static String firmware(Commands commands, int[] mac)
	{
		Vector<NodeInfo> nodes = commands.readFirmwareID(mac, 1000);
		// Turns the padded answer into words, for example LOGGER plus '*' and "NODE_GARDEN     "
		// into "LOGGER NODE_GARDEN".
		return nodes.isEmpty() ? null : nodes.get(0).getPID().replace('*', ' ').trim() + " " + nodes.get(0).getID().trim();
	}

	@Test
	void listsTheGatewayPort()
	{
		assertTrue(java.util.Arrays.asList(new Commands().getPortList()).contains(PORT));
	}

	@Test
	void setsUpTheGatewayAndReopensAfterClose() throws Exception
	{
		String out = printed(() ->
		{
			// Closing and then opening the same port must not produce the "already been used"
			// message checked below.
			open(AUTH_KEY, Commands._802_15_4, true).close();
			open(AUTH_KEY, Commands._ZB, false);
		});
		assertFalse(out.contains("already been used"), out);
		// EE = 01 and KY come from the encrypted 802.15.4 setup above.
		for (String setting : new String[] { "AT MY = ffff", "AT ID = 3332", "AT CH = 0c", "AT EE = 01", "AT KY = 30313233343536373839414243444546" })
		{
			assertTrue(awaitGateway(setting), gatewayLog.toString());
		}
		//a port that cannot be opened fails the setup and gives System.out back
		PrintStream console = System.out;
		// The path does not exist, so the setup returns -1.
		assertEquals(-1, new Commands().xbee_setup(AUTH_KEY, 0x3332, Commands._ZB, 0x0C, false, null, PORT + ".missing", false));
		assertSame(console, System.out);
	}

	@Test
	void reportsAHexFileForTheSeriesSetWithOnlySettings()
	{
		Commands commands = new Commands();
		commands.xbee_setup(AUTH_KEY, 0x3332, Commands._802_15_4, 0x0C, false, null, PORT, true);
		HexInfo hex = commands.getHexInfo(HEX);
		assertEquals("blink.hex", hex.getName());
		assertEquals(new File(HEX).lastModified(), hex.getDate().getTime());
		assertEquals(80, hex.getSize());
		assertEquals(1, hex.getNumPackets());
		assertEquals(0.3, hex.getEstimatedSeconds(), 1e-9);

		//encryption makes ZigBee (84) its encrypted variant (66): 58 bytes a packet
		commands.xbee_setup(AUTH_KEY, 0x3332, Commands._ZB, 0x0C, true, ENC_KEY, PORT, true);
		// 80 bytes at 58 a packet take 2 packets.
		assertEquals(2, commands.getHexInfo(HEX).getNumPackets());
		assertTrue(commands.loadHexFile(HEX, false));
		// 160 characters, two for each of the 80 firmware bytes.
		assertEquals(160, commands.data.length());
	}

	@Test
	void reportsAMissingHexFile()
	{
		Commands commands = new Commands();
		String out = printed(() -> assertFalse(commands.loadHexFile("examples/missing.hex", true)));
		assertTrue(out.contains("The file doesn't exist"), out);
	}

	@Test
	void uploadsFirmwareToOneNode() throws Exception
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		String out = printed(() -> upload(commands, NODE1, "UPLOAD", false));
		assertTrue(out.contains("Node response: READY FOR 2 PACKETS"), out);
		assertTrue(out.contains("Finished. Number of packets sent: 2"), out);
		// The gateway logs a CRC-32 of the reassembled blocks, so any byte lost or changed in
		// transit fails this check.
		assertTrue(awaitGateway("0013a20040a1b2c1 stored program " + programId("UPLOAD") + ": 80 bytes, CRC-32 71e69d94"), gatewayLog.toString());
	}

	@Test
	void uploadsToAllAndReadsTheBootListIn802_15_4() throws Exception
	{
		Commands commands = open(AUTH_KEY, Commands._802_15_4, false);
		upload(commands, ALL, "ALL154", true);
		// The two waits may come in either order, since each searches the whole log.
		assertTrue(awaitGateway("0013a20040a1b2c2 stored program ALL154"), gatewayLog.toString());
		assertTrue(awaitGateway("0013a20040a1b2c1 stored program ALL154"), gatewayLog.toString());

		boolean found = false;
		for (NodeInfo program : commands.readBootList(NODE2))
		{
			assertEquals("0013a20040a1b2c2", program.getMAC());
			if (program.getPID().startsWith("ALL154"))
			{
				found = true;
				assertEquals(programId("ALL154").replace('*', ' '), program.getPID());
				// The gateway padded the 12-digit DATE to 14 characters with two spaces.
				assertEquals(DATE + "  ", program.getDate());
			}
		}
		assertTrue(found);
	}

	@Test
	void readsTheFirmwareOfOneAndOfAllNodes()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		Vector<NodeInfo> nodes = commands.readFirmwareID(ALL, 1000);
		// The broadcast gets one answer from each of the two nodes, in the order the gateway lists
		// them; node IDs are padded with spaces to 16 characters.
		assertEquals(2, nodes.size());
		assertEquals("0013a20040a1b2c1", nodes.get(0).getMAC());
		assertEquals("NODE_KITCHEN    ", nodes.get(0).getID());
		assertEquals("0013a20040a1b2c2", nodes.get(1).getMAC());
		assertEquals("NODE_GARDEN     ", nodes.get(1).getID());
		assertEquals(32, nodes.get(1).getPID().length());

		nodes = commands.readFirmwareID(NODE2, 1000);
		assertEquals(1, nodes.size());
		assertEquals("NODE_GARDEN     ", nodes.get(0).getID());
	}

	@Test
	void reportsADeliveryErrorWhereNoNodeIs()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		String out = printed(() ->
		{
			// No node has this MAC, so the gateway answers with TX status 0x21, which Commands
			// prints as a delivery error.
			commands.sendStart(NOBODY, programId("NONE"), DATE, -1, null, null, false);
			assertTrue(commands.readFirmwareID(NOBODY, 1000).isEmpty());
		});
		assertTrue(out.contains("Delivery error: 21"), out);
	}

	@Test
	void readsTheBootList()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		Vector<NodeInfo> programs = commands.readBootList(NODE2);
		// Programs come in the order written in nodes.txt, with their 14-digit dates as written
		// there.
		assertEquals(programId("SENSORS_V1").replace('*', ' '), programs.get(0).getPID());
		assertEquals("20261101093000", programs.get(0).getDate());
		assertEquals(programId("LOGGER").replace('*', ' '), programs.get(1).getPID());
		assertEquals("20260920081500", programs.get(1).getDate());
	}

	@Test
	void startsANodeWithAStoredProgram()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		String out = printed(() -> commands.startWaspmoteWithFirmware(NODE2, programId("LOGGER")));
		assertTrue(out.contains("Node 0013a20040a1b2c2 - START WITH LOGGER"), out);
		assertTrue(out.contains("Node 0013a20040a1b2c2 - " + programId("LOGGER")), out);
		// The start request also made LOGGER the program the node runs.
		assertEquals("LOGGER NODE_GARDEN", firmware(commands, NODE2));
	}

	@Test
	void deletesAProgram()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		String out = printed(() -> commands.deleteProgram(NODE1, programId("ALARM"), false));
		assertTrue(out.contains("Node response: PROGRAM DELETED"), out);
		for (NodeInfo program : commands.readBootList(NODE1))
		{
			assertFalse(program.getPID().startsWith("ALARM"));
		}
		// ALARM is gone after the first delete, so a second one finds nothing; the deletion lasts
		// for later tests in the same gateway run.
		out = printed(() -> commands.deleteProgram(NODE1, programId("ALARM"), false));
		assertTrue(out.contains("Node response: PROGRAM NOT FOUND"), out);
	}

	@Test
	void resetsANode() throws Exception
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		// The running program ID is padded again to compare with the full ID in the reset output.
		String running = programId(firmware(commands, NODE1).split(" ")[0]);
		String out = printed(() -> commands.reset(NODE1));
		assertTrue(out.contains("Node 0013a20040a1b2c1 - NODE_KITCHEN     - " + running), out);
		// Releasing the reset line with value 00 makes the gateway restart the node and announce
		// it.
		assertTrue(awaitGateway("remote AT D4 00 to 0013a20040a1b2c1: 1 nodes reached"), gatewayLog.toString());
	}

	@Test
	void movesANodeToAnotherChannelAndBack()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		commands.sendStart(NODE1, programId("NONE"), DATE, 0x0D, null, null, false);
		// The node now listens on 0x0D, so the request on 0x0C gets no answer until the gateway
		// follows it.
		assertEquals(null, firmware(commands, NODE1));
		commands.setNewChannel(0x0D);
		assertTrue(firmware(commands, NODE1).endsWith("NODE_KITCHEN"));
		// The move back must be sent while the gateway is still on 0x0D, before restoreChannel.
		commands.sendStart(NODE1, programId("NONE"), DATE, 0x0C, null, null, false);
		commands.restoreChannel();
		assertTrue(firmware(commands, NODE1).endsWith("NODE_KITCHEN"));
	}

	@Test
	void changesTheAuthenticationKeyAndBack()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		// An 8-character key after the start fields replaces the node's authentication key.
		commands.sendStart(NODE2, programId("NONE"), DATE, -1, null, "NEWKEY99", false);
		//a request with the old key gets no answer
		assertEquals(null, firmware(commands, NODE2));
		commands.setNewAuthKey("NEWKEY99");
		assertTrue(firmware(commands, NODE2).endsWith("NODE_GARDEN"));
		commands.sendStart(NODE2, programId("NONE"), DATE, -1, null, AUTH_KEY, false);
		commands.restoreAuthKey();
		assertTrue(firmware(commands, NODE2).endsWith("NODE_GARDEN"));
	}

	@Test
	void changesTheEncryptionKeyAndBack()
	{
		Commands commands = open(AUTH_KEY, Commands._ZB, true);
		// The gateway takes the new key only when the old key sent with it is the node's current
		// one; the broadcast changes both nodes, hence the NODE2 check below.
		commands.sendStart(ALL, programId("NONE"), DATE, -1, "FEDCBA9876543210", null, true);
		assertEquals(null, firmware(commands, NODE1));
		commands.setNewEncKey("FEDCBA9876543210");
		assertTrue(firmware(commands, NODE1).endsWith("NODE_KITCHEN"));
		commands.sendStart(ALL, programId("NONE"), DATE, -1, ENC_KEY, null, true);
		commands.restoreEncKey();
		assertTrue(firmware(commands, NODE1).endsWith("NODE_KITCHEN"));
		assertTrue(firmware(commands, NODE2).endsWith("NODE_GARDEN"));
	}

	@Test
	void keepsDiscardedFramesInAFile() throws Exception
	{
		File file = File.createTempFile("discarded", ".txt");
		file.deleteOnExit();
		Commands commands = open(AUTH_KEY, Commands._ZB, false);
		commands.setDiscardedDataFile(file.getPath());
		//the broadcast's TX status is not read, so waiting for node data discards it
		commands.readFirmwareID(ALL, 1000);
		String lines = new String(Files.readAllBytes(file.toPath()), "ASCII");
		// One discarded TX status frame a line, as hex with its 7E start byte and length, then any
		// further hex pairs.
		assertTrue(lines.matches("7e00078b52fffe000000(..)*\n"), lines);
	}
}
