/*
 * Stand-in for the radio hardware that these machines lack: the gateway XBee radio (API mode 1)
 * and, over the air, the sensor nodes that run the over-the-air programming loader. It is not
 * part of the library. It runs socat to make a pseudo-terminal pair, keeps one end and leaves the
 * other at the given path for the library, and prints one line for each frame that it handles.
 *
 * Usage: java stubs/XBeeGateway.java <port path> [nodes file, stubs/nodes.txt by default]
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class XBeeGateway
{
	//broadcast address
	static final String BROADCAST = "000000000000ffff";

	//gateway settings by AT command name (MY, ID, CH, EE, KY), with the radio's defaults
	Map<String, byte[]> settings = new HashMap<String, byte[]>();
	//RX frame type of node data: 0x90 after a 0x10 request, 0x80 after a 0x00 request
	int rxType = 0x90;
	List<Node> nodes = new ArrayList<Node>();
	OutputStream out;

	//a node running the over-the-air programming loader
	class Node
	{
		String mac;
		String nodeId;
		int panId;
		int channel;
		String authKey;
		String encKey;
		//program it runs, and the programs it holds with their dates
		String running;
		Map<String, String> programs = new LinkedHashMap<String, String>();
		//upload announced by a start request: program ID, date, number of packets and blocks
		String newId;
		String newDate;
		int count = -1;
		List<byte[]> blocks = new ArrayList<byte[]>();

		//request rf came from the gateway
		void receive(byte[] rf) throws IOException
		{
			int type = rf[0] & 0xff;
			if (type == 0xFC || type == 0xFB)
			{
				upload(rf);
				return;
			}
			// Requests with an authentication key are ignored when it is not the node's own.
			if (rf.length < 14 || !text(rf, 6, 8).equals(authKey))
			{
				log("node " + mac + " ignores request " + hex(type) + ": wrong authentication key");
				return;
			}
			String programId = rf.length >= 46 ? text(rf, 14, 32) : "";
			if (type == 0xFE)
			{
				reply(type, running + nodeId, false);
			}
			else if (type == 0xFF)
			{
				for (Map.Entry<String, String> p : programs.entrySet())
				{
					reply(type, p.getKey() + p.getValue(), false);
				}
			}
			else if (type == 0xFA)
			{
				newId = programId;
				newDate = pad(text(rf, 46, 12), 14, ' ');
				count = -1;
				blocks.clear();
				int extra = rf.length - 58;
				if (extra == 1)
				{
					channel = rf[58] & 0xff;
				}
				else if (extra == 32 && text(rf, 58, 16).equals(encKey))
				{
					encKey = text(rf, 74, 16);
				}
				else if (extra == 8)
				{
					authKey = text(rf, 58, 8);
				}
				log("node " + mac + " expects " + newId.trim() + ", channel " + hex(channel) + ", keys " + authKey + " " + encKey);
			}
			else if (type == 0xF8)
			{
				boolean held = programs.remove(programId) != null;
				reply(type, pad(held ? "PROGRAM DELETED" : "PROGRAM NOT FOUND", 32, '$'), true);
			}
			else if (type == 0xFD && programs.containsKey(programId))
			{
				reply(type, pad("START WITH " + programId, 48, '$'), true);
				running = programId;
				restart();
			}
			else
			{
				log("node " + mac + " ignores request " + hex(type));
			}
		}

		//number of packets (0xFC) and firmware blocks (0xFB) of the upload announced by 0xFA
		void upload(byte[] rf) throws IOException
		{
			if (newId == null)
			{
				log("node " + mac + " ignores " + hex(rf[0] & 0xff) + ": no upload started");
				return;
			}
			if ((rf[0] & 0xff) == 0xFC)
			{
				count = Integer.parseInt(text(rf, 9, rf.length - 9));
				blocks.clear();
				reply(0xFC, pad("READY FOR " + count + " PACKETS", 32, '$'), true);
				return;
			}
			int number = rf[7] & 0xff;
			byte[] block = Arrays.copyOfRange(rf, 8, rf.length);
			// A block sent again replaces the last one; the block counter wraps at 256.
			if (number == blocks.size() % 256)
				blocks.add(block);
			else if (!blocks.isEmpty() && number == (blocks.size() - 1) % 256)
				blocks.set(blocks.size() - 1, block);
			log("node " + mac + " has block " + blocks.size() + " of " + count);
			if (blocks.size() == count)
			{
				ByteArrayOutputStream firmware = new ByteArrayOutputStream();
				for (byte[] b : blocks)
				{
					firmware.write(b);
				}
				CRC32 crc = new CRC32();
				crc.update(firmware.toByteArray());
				programs.put(newId, newDate);
				log("node " + mac + " stored program " + newId.trim() + ": " + firmware.size() + " bytes, CRC-32 " + String.format("%08x", crc.getValue()));
				newId = null;
			}
		}

		//restarts and announces its node ID and the program it runs
		void restart() throws IOException
		{
			newId = null;
			reply(0xFD, nodeId + running, true);
		}

		//node data frame: 6 header bytes (type, sequence, source and destination ID, two bytes of
		//authentication), then fields. A text or announce frame keeps its length in the 0x80
		//layout, which has one byte less of addressing, with a padding byte.
		void reply(int type, String fields, boolean sameLength) throws IOException
		{
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(rxType);
			f.write(bytes(mac));
			if (rxType == 0x90)
				f.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0x01 });
			else
				f.write(new byte[] { 0x28, 0x00 });
			f.write(new byte[] { (byte) type, 0x01, 0x00, 0x23, 0x56, 0x78 });
			f.write(fields.getBytes(StandardCharsets.ISO_8859_1));
			if (sameLength && rxType == 0x80)
				f.write(0x00);
			send(f.toByteArray());
		}
	}

	XBeeGateway(String nodesFile) throws IOException
	{
		settings.put("ID", new byte[] { 0x33, 0x32 });
		settings.put("CH", new byte[] { 0x0C });
		settings.put("EE", new byte[] { 0x00 });
		settings.put("KY", new byte[0]);
		// One node a line: MAC, node ID, PAN ID and channel in hex, authentication key,
		// encryption key, the program it runs, then each program it holds as ID=date.
		for (String line : Files.readAllLines(Paths.get(nodesFile)))
		{
			String[] w = line.trim().split("\\s+");
			if (w.length < 7 || w[0].startsWith("#"))
				continue;
			Node n = new Node();
			n.mac = w[0].toLowerCase();
			n.nodeId = pad(w[1], 16, ' ');
			n.panId = Integer.parseInt(w[2], 16);
			n.channel = Integer.parseInt(w[3], 16);
			n.authKey = w[4];
			n.encKey = w[5];
			n.running = pad(w[6], 32, '*');
			for (int i = 7; i < w.length; i++)
			{
				String[] p = w[i].split("=");
				n.programs.put(pad(p[0], 32, '*'), pad(p[1], 14, ' '));
			}
			nodes.add(n);
		}
	}

	public static void main(String[] args) throws Exception
	{
		String port = args[0];
		String radio = port + ".radio";
		final Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + port, "pty,rawer,link=" + radio).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				socat.destroy();
			}
		});
		for (int i = 0; i < 100 && !(new File(port).exists() && new File(radio).exists()); i++)
		{
			Thread.sleep(50);
		}
		XBeeGateway gateway = new XBeeGateway(args.length > 1 ? args[1] : "stubs/nodes.txt");
		gateway.out = new FileOutputStream(radio);
		// Holding the library's end open as well keeps the pair alive when the library closes it.
		OutputStream keep = new FileOutputStream(port);
		System.out.println("gateway ready on " + port + " with " + gateway.nodes.size() + " nodes");
		gateway.run(new DataInputStream(new FileInputStream(radio)));
		keep.close();
	}

	//reads API frames: 0x7E, length MSB and LSB, frame data, checksum
	void run(DataInputStream in) throws IOException
	{
		while (true)
		{
			// Bytes outside a frame are skipped.
			if (in.readUnsignedByte() != 0x7E)
				continue;
			byte[] frame = new byte[in.readUnsignedShort()];
			in.readFully(frame);
			int checksum = in.readUnsignedByte();
			if (frame.length == 0 || checksum != checksum(frame))
			{
				log("dropped frame " + hex(frame) + ": checksum " + hex(checksum) + " does not match");
				continue;
			}
			handle(frame);
			System.out.flush();
		}
	}

	void handle(byte[] f) throws IOException
	{
		int type = f[0] & 0xff;
		if (type == 0x08)
		{
			// local AT command: type, frame ID, two letters, value
			String at = text(f, 2, 2);
			settings.put(at, Arrays.copyOfRange(f, 4, f.length));
			log("AT " + at + " = " + hex(settings.get(at)));
			send(new byte[] { (byte) 0x88, f[1], f[2], f[3], 0x00 });
		}
		else if (type == 0x10 || type == 0x00)
		{
			// TX request: 0x10 has a 16-bit address, radius and options before the data, 0x00
			// only the options
			rxType = type == 0x10 ? 0x90 : 0x80;
			String dest = hex(Arrays.copyOfRange(f, 2, 10));
			byte[] rf = Arrays.copyOfRange(f, type == 0x10 ? 14 : 11, f.length);
			List<Node> reached = reached(dest);
			log("TX " + hex(type) + " " + hex(rf[0] & 0xff) + " to " + dest + ": " + reached.size() + " nodes reached");
			int status = reached.isEmpty() && !dest.equals(BROADCAST) ? (type == 0x10 ? 0x21 : 0x01) : 0x00;
			if (type == 0x10)
				send(new byte[] { (byte) 0x8B, f[1], (byte) 0xFF, (byte) 0xFE, 0x00, (byte) status, 0x00 });
			else
				send(new byte[] { (byte) 0x89, f[1], (byte) status });
			for (Node n : reached)
			{
				n.receive(rf);
			}
		}
		else if (type == 0x17)
		{
			// remote AT command: type, frame ID, 64-bit and 16-bit address, options, two letters,
			// value. D4 drives a node's reset line, and 0x00 releases it.
			String dest = hex(Arrays.copyOfRange(f, 2, 10));
			List<Node> reached = reached(dest);
			log("remote AT " + text(f, 13, 2) + " " + hex(Arrays.copyOfRange(f, 15, f.length)) + " to " + dest + ": " + reached.size() + " nodes reached");
			if (!dest.equals(BROADCAST))
			{
				byte[] r = Arrays.copyOf(f, 15);
				r[0] = (byte) 0x97;
				r[10] = (byte) 0xFF;
				r[11] = (byte) 0xFE;
				r[12] = f[13];
				r[13] = f[14];
				r[14] = (byte) (reached.isEmpty() ? 0x04 : 0x00);
				send(r);
			}
			if (text(f, 13, 2).equals("D4") && f.length > 15 && f[15] == 0x00)
			{
				for (Node n : reached)
				{
					n.restart();
				}
			}
		}
		else
		{
			log("ignored frame type " + hex(type));
		}
	}

	//nodes that a frame to dest reaches: same PAN ID and channel, and same key when EE is 1
	List<Node> reached(String dest)
	{
		List<Node> reached = new ArrayList<Node>();
		byte[] id = settings.get("ID");
		int panId = ((id[0] & 0xff) << 8) | (id[id.length - 1] & 0xff);
		boolean encrypted = settings.get("EE")[0] == 1;
		for (Node n : nodes)
		{
			if ((dest.equals(BROADCAST) || dest.equals(n.mac)) && n.panId == panId && n.channel == (settings.get("CH")[0] & 0xff)
					&& (!encrypted || n.encKey.equals(text(settings.get("KY"), 0, settings.get("KY").length))))
				reached.add(n);
		}
		return reached;
	}

	//writes one API frame around the frame data
	synchronized void send(byte[] data) throws IOException
	{
		byte[] f = new byte[data.length + 4];
		f[0] = 0x7E;
		f[1] = (byte) (data.length >> 8);
		f[2] = (byte) data.length;
		System.arraycopy(data, 0, f, 3, data.length);
		f[f.length - 1] = (byte) checksum(data);
		out.write(f);
		out.flush();
	}

	//0xFF minus the low byte of the sum of the frame data
	static int checksum(byte[] data)
	{
		int sum = 0;
		for (byte b : data)
		{
			sum += b & 0xff;
		}
		return 0xFF - (sum & 0xFF);
	}

	static String text(byte[] b, int from, int length)
	{
		return new String(b, from, Math.max(0, Math.min(length, b.length - from)), StandardCharsets.ISO_8859_1);
	}

	static String pad(String s, int length, char with)
	{
		StringBuilder b = new StringBuilder(s);
		while (b.length() < length)
		{
			b.append(with);
		}
		return b.toString();
	}

	static byte[] bytes(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
		{
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	static String hex(int b)
	{
		return String.format("%02x", b);
	}

	static void log(String line)
	{
		System.out.println(line);
	}
}
