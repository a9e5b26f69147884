package ralvevex.otap;

import java.util.Date;

/**
 * What getHexInfo tells about a firmware file: its name and date, its size in bytes, the number
 * of packets it takes and the estimated time to send them.
 */
public class HexInfo
{
	//file name
	private String name;
	//file date
	private Date date;
	//number of packets
	private int numPackets;
	//firmware size in bytes
	private int size;
	//estimated time to send it
	private double estimatedSeconds;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public int getNumPackets()
	{
		return numPackets;
	}

	public void setNumPackets(int numPackets)
	{
		this.numPackets = numPackets;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public double getEstimatedSeconds()
	{
		return estimatedSeconds;
	}

	public void setEstimatedSeconds(double estimatedSeconds)
	{
		this.estimatedSeconds = estimatedSeconds;
	}
}
