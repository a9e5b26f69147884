package ralvevex.otap;

/**
 * What a node tells about itself: its MAC address as hex text, and a program ID with the node ID
 * (readFirmwareID) or with the program's date (readBootList).
 */
public class NodeInfo
{
	//MAC address, 16 hex characters
	private String mac;
	//program ID
	private String pid;
	//node ID
	private String id;
	//program date
	private String date;

	public String getMAC()
	{
		return mac;
	}

	public void setMAC(String mac)
	{
		this.mac = mac;
	}

	public String getPID()
	{
		return pid;
	}

	public void setPID(String pid)
	{
		this.pid = pid;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}
}
