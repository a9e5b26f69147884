import java.text.SimpleDateFormat;

import ralvevex.otap.Commands;
import ralvevex.otap.HexInfo;
import ralvevex.otap.NodeInfo;

/**
 * The usual session: finds the nodes, uploads a firmware file to one of them, lists the programs
 * it holds and starts it with the new one.
 * Arguments: serial port, Intel HEX file, the node's MAC address as 16 hex digits.
 */
public class OtapExample
{
	public static void main(String[] args)
	{
		int[] mac = new int[8];
		for (int i = 0; i < 8; i++)
		{
			mac[i] = Integer.parseInt(args[2].substring(2 * i, 2 * i + 2), 16);
		}
		int[] all = { 0, 0, 0, 0, 0, 0, 0xFF, 0xFF };

		Commands commands = new Commands();
		//ZigBee gateway (series 2), PAN ID 0x3332, channel 0x0C, no encryption
		if (commands.xbee_setup("GATEWAY1", 0x3332, 2, 0x0C, false, null, args[0], false) != 0)
			return;

		for (NodeInfo node : commands.readFirmwareID(all, 5000))
		{
			System.out.println("Found node " + node.getMAC() + " " + node.getID().trim() + " running " + node.getPID().replace('*', ' ').trim());
		}

		HexInfo hex = commands.getHexInfo(args[1]);
		System.out.println(hex.getName() + ": " + hex.getSize() + " bytes, " + hex.getNumPackets() + " packets, about " + hex.getEstimatedSeconds() + " s");

		//program ID: the file name without extension, 32 characters padded with '*'
		StringBuilder programId = new StringBuilder(hex.getName().replaceAll("\\..*", "").toUpperCase());
		while (programId.length() < 32)
		{
			programId.append('*');
		}
		String date = new SimpleDateFormat("yyMMddHHmmss").format(hex.getDate());

		commands.sendStart(mac, programId.toString(), date, -1, null, null, false);
		commands.sendNumberLines(mac, hex.getNumPackets(), false);
		commands.sendFirmware(mac, false, 1);

		for (NodeInfo program : commands.readBootList(mac))
		{
			System.out.println("Holds " + program.getPID().trim() + " of " + program.getDate().trim());
		}

		commands.startWaspmoteWithFirmware(mac, programId.toString());
		commands.close();
	}
}
