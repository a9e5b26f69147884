package ralvevex.otap;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import processing.core.PApplet;

/**
 * Builds XBee API frames in the shared mensaje buffer and writes them byte by byte to the gateway
 * radio. Every command overwrites mensaje and reads replies from the same stream, so commands must
 * not overlap, yet not all of them are synchronized.
 */
public class Commands
{
	//this variables indicates Xbee module series
	static final int _802_15_4 = 0;
	/**
	 * Series codes are even. xbee_setup adds 1 when encryption is on, and calculatePayload handles
	 * codes 0-19.
	 */
	static final int _ZB = 2;
	static final int _DM = 4;
	static final int _868 = 6;
	static final int _900 = 8;

	//to show DEBUs information in commnad line
	boolean DEBUG = false;

	//number of retries to different commands
	static final int RETRIES=5;
	//serial communication baudRate
	static final int BAUDRATE=38400;
	//ralvevex otap version 
	static final String VERSION = "1.0.0";

	//serial comm variables
	private SerialPort serialPort;
	private OutputStream outStream;
	private InputStream inStream;

	//message sent by the computer
	int[] mensaje=new int[120];

	//authentication key defined by the developer
	String key_access; 
	//variable to store discarded data (if != "" is the file's name)
	String discardedDataFile = "";
	//cursor configuration 
	int stateBar = 0;
	/**
	 * Spinner state for waitForData, counted in 1 ms waiting ticks across calls.
	 */
	int lastPrinted = 0;
	int lastPrintedTiempo = 0;

	//payload
	int max_payload;
	//channel used in communication
	int channel;
	//number of packets 
	int packets_to_send = 0;
	//xbee mode
	int xbee_mode_send = Commands._DM; 
	//data
	StringBuffer data;

	/**
	 * Processing class to write a message to Processing window (importing processing.core) 
	 */
	PApplet myParent = null;
	
	//recordar los anteriores valores de los parámetros
	private int oldChannel;
	private String oldAuthKey;
	private String encryptionKey;
	private String oldEncKey;

	/**
	 * Constructor
	 * @param theParent	
	 */
	public Commands(PApplet theParent) 
	{
		myParent = theParent;
	}

	/**
	 * Constructor
	 */
	public Commands() 
	{
	}

	/**
	 * return class version
	 * 
	 * @return VERSION
	 */
	public static String version() 
	{
		return VERSION;
	}

	/**
	 * This method opens the serial communication with the gateway through a specific 
     * serial port and configure it.
     * 
	 * @param portName
	 * @throws IOException
	 */
	public void openPortName(String portName) throws IOException 
	{
		// Opens the port with a 5000 ms wait for ownership, sets 8N1 without flow control and
		// drops any bytes already waiting, so later reads see only replies to new commands.
		// Failures are printed, then thrown as an IOException.
		try 
		{
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier (portName);
			serialPort = (SerialPort) portId.open("ralvevexOtap", 5000);
			setSerialPortParameters();
			
			serialPort.notifyOnDataAvailable(true);
			outStream = serialPort.getOutputStream();			
			inStream = serialPort.getInputStream();	

			//clean serial port buffer if it has content
			if (inStream.available()>0)
			{
				while (inStream.available()>0) 
				{
					inStream.read();
				}
			}

		} 
		catch (NoSuchPortException e) 
		{
			System.err.println("The port: "+portName+" doesn't exists.");
			throw new IOException(e);
		} 
		catch (PortInUseException e) 
		{
			System.err.println("The port: "+portName+" is already been used by other program.");
			throw new IOException(e);
		} 
		catch (IOException e) 
		{
			serialPort.close();
			System.err.println("Error opening the port: "+portName);
			throw e;
		}
	}

	/**
	 * This method writes a byte in serial port.
	 * @param what
	 */
	public void write(int what) 
	{
		try 
		{
			// Only the low 8 bits are sent, so a char above 255 loses its high bits. Each byte is
			// flushed at once.
			outStream.write(what & 0xff );
			outStream.flush();
		} 
		catch (Exception e) 
		{
			System.err.print("Error when writing to serial port.");
		}
	}

	//set port parameters (this method use RXTX library from NRI
	private void setSerialPortParameters() 
	{
		try 
		{
			serialPort.setSerialPortParams(BAUDRATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} 
		catch (UnsupportedCommOperationException ex) 
		{
			System.err.print("Error when setting serial port parameters.");
		}
	}

	//Obtains the serial ports list 
	/**
	 * This method obtains the serial ports list
	 * @return the serial port names
	 */
	public String[] getPortList() 
	{
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<String> portList = new ArrayList<String>();
		while(ports.hasMoreElements()) 
		{
			CommPortIdentifier port = (CommPortIdentifier)ports.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL ) 
			{
				portList.add(port.getName());
			}
		}
		return portList.toArray(new String[0]);
	}
	// disconnect the serial port
	/**
	 *  This method disconnects the serial port
	 */
	public void close() 
	{
		if(serialPort != null) 
		{
			try 
			{
				outStream.close();
				inStream.close();
			} 
			catch (IOException ex) 
			{
				System.err.println("Error when closing the serial port");
			}
			serialPort.close();
		}
	}

	//synchronized send start method to session important operations like this
	/**
	 * This method is synchronized to session important operations like send start
	 * @param mac_dest
	 * @param ID_string
	 * @param date_string
	 * @param chanel
	 * @param newEncKey
	 * @param newAuthKey
	 * @param isBroadcast
	 */
	public synchronized void sendStart(int[] mac_dest, String ID_string, String date_string, int chanel, String newEncKey, String newAuthKey, boolean isBroadcast)
	{
		int offset=0;
		int offsetGw=0;
		// Fields run to index 75: key 23-30, program ID 31-62, date 63-74, channel 75. The
		// checksum therefore sits at 76-offset, and the frame is message_length-offset+1 bytes.
		// With offset 3 that is 74 bytes, matching length 0x46 = 70 (total minus delimiter, two
		// length bytes and checksum); with offset 0 it is 77 bytes and 0x49.
		int message_length=76;

		//start of frame
		mensaje[0]=0x7E;
		
		// Mode 0 (802.15.4 without encryption) uses the 64-bit TX frame type 0x00, which has no
		// 16-bit address and no radius byte. Every field from index 16 on therefore moves three
		// places down (offset) and overwrites indices 13-15 written below. Its TX status is 4
		// bytes shorter (offsetGw) and node data frames 1 byte shorter. Only the
		// exact value 0 selects this; encrypted 802.15.4 (mode 1) uses the 0x10 layout.
		if (xbee_mode_send == _802_15_4)	
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;
			//length LSB(Less Significant Byte)
			mensaje[2]=0x46;
			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;
			offset=3;
			offsetGw=4;
		}
		else
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;
			//length LSB(Less Significant Byte)
			mensaje[2]=0x49;
			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;				   
		}
		//frameID									
		mensaje[4]=0x52;

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];

		//Reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//Radio hops			   					   
		mensaje[15]=0x00;

		//Options      
		mensaje[16-offset]=0x00;

		//frame type: START
		mensaje[17-offset]=0xFA;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;

		//authentication key
		mensaje[21-offset]=0x56;
		mensaje[22-offset]=0x78;

		// key_access, ID_string and date_string must hold at least 8, 32 and 12 characters,
		// otherwise charAt throws StringIndexOutOfBoundsException. newEncKey and encryptionKey
		// need 16 characters, newAuthKey 8.
		for (int i=0;i<8;i++)
		{
			mensaje[23+i-offset]=key_access.charAt(i);			
		}

		//program ID
		for(int i=0;i<32;i++)
		{
			mensaje[31+i-offset]=ID_string.charAt(i);
		}

		//program date
		for(int i=0;i<12;i++)
		{
			mensaje[63+i-offset]=date_string.charAt(i);
		}

		//append the new channel, encryption keys or authentication key
		if (chanel != -1)
		{
			//channel or panId
			mensaje[75-offset] = chanel;
		}
		else
		{
			// chanel == -1 means no new channel. A new encryption key then takes precedence over a
			// new authentication key, and with neither, the stored channel field is sent.
			if (newEncKey != null)
			{
				for(int i=0;i<16;i++)
				{
					// The key last stored by xbee_setup or restoreEncKey goes first and the new
					// key second.
					mensaje[75+i-offset]=encryptionKey.charAt(i);
				}
				
				for(int i=0;i<16;i++)
				{
					mensaje[91+i-offset]=newEncKey.charAt(i);
				}

				// Both 16-byte keys replace the single channel byte at 75: 32 - 1 = 31 extra
				// bytes, which moves the checksum to 107-offset.
				mensaje[2]+=31; //frame length grows with both keys
				message_length+=31;
			}

			else
			{
				if (newAuthKey != null)
				{
					for(int i=0;i<8;i++)
					{
						mensaje[75+i-offset]=newAuthKey.charAt(i);
					}

					// The 8-character key replaces the one channel byte: 8 - 1 = 7 extra bytes.
					mensaje[2]+=7; //frame length grows with the new key
					message_length+=7;
				}

				else
				{
					mensaje[75-offset] = channel;
				}
			}	
		}

		//checksum and end of frame
		mensaje[message_length-offset]=checksum(message_length-offset);

		if (!isBroadcast)
		{
			System.out.print("Node: "+ getHexString(mac_dest) + "\n");
		}
		else
		{
			System.out.print("Node:all \n");
		}
		
		
		boolean ok;
		int retries=0;
		// Resends the whole frame until the radio reports status 0x00, at most RETRIES (5) times;
		// a missing reply counts as a failed try.
		do
		{
			ok=false;
			//send stream
			for(int h=0;h<=message_length-offset;h++)
			{
				this.write(mensaje[h]);
			}

			//wait for XBee response (TX status)
			this.waitForData(11-offsetGw);

			try
			{	
				byte[] gwReply = new byte[11-offsetGw];
				gwReply[0]=0x7e; //frame delimiter; the read fills gwReply from index 3


				// PACKET DELIVERY RESPONSE
				if ( inStream.available()>0)
				{
					// waitForData already consumed the delimiter and length bytes, so the
					// remaining 8-offsetGw bytes land at their frame positions from index 3.
					inStream.read(gwReply,3,8-offsetGw);
					if (DEBUG) System.out.print("gw start>>: " + getHexString(gwReply) + "\n");

					// Error if != 0x00
					if(gwReply[8-offset]!=0x00)	
					{
						ok=false;
						// gwReply[8-offset] is the delivery status: index 8 of the 11-byte status,
						// index 5 of the 7-byte one. Adding 0x100 forces three hex digits, so 0x21
						// becomes "121", and substring(1) leaves "21".
						System.err.println("Delivery error: "+Integer.toString((gwReply[8-offset] & 0xff)+0x100, 16).substring(1));
					}
					else
						ok=true;
				}			
				else
					System.err.println("Device doesn't respond");
			}

			catch (IOException e)
			{
				System.err.println("Error when sending start packet.");
			}

			retries++;
		}while (!ok && retries<RETRIES);

		try
		{
			// Fixed 1 s pause before returning, whatever the outcome.
			Thread.sleep(1000);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	
	//synchronized delete program
	public synchronized void deleteProgram(int[] mac_dest, String ID_string, boolean isBroadcast)
	{
		// Same layout as sendStart up to the program ID, with frame type 0xF8 and no date. After
		// the TX status it waits 1 s for the node and then reads the erase confirmation.
		int offset = 0;
		int offsetGw = 0;


		//start of frame
		mensaje[0]=0x7E;

		if (xbee_mode_send == _802_15_4)
		{
			//length MSB(Most Significant Byte)
			mensaje[1] = 0x00;

			//length LSB(Less Significant Byte)
			mensaje[2] = 0x39;

			//frame type (TX packet 64 bits)								   
			mensaje[3] = 0x00;
			offset = 3;
			offsetGw = 4;
		}
		else
		{
			//length MSB(Most Significant Byte)
			mensaje[1] = 0x00;

			//length LSB(Less Significant Byte)
			mensaje[2] = 0x3C;

			//frame type (TX packet 64 bites)								   
			mensaje[3] = 0x10;		  
		}		

		//frameID 			                     
		mensaje[4] = 0x52;

		//destination address
		mensaje[5] = mac_dest[0];
		mensaje[6] = mac_dest[1];
		mensaje[7] = mac_dest[2];
		mensaje[8] = mac_dest[3];
		mensaje[9] = mac_dest[4];
		mensaje[10] = mac_dest[5];
		mensaje[11] = mac_dest[6];
		mensaje[12] = mac_dest[7];		    	    

		//reserved									   
		mensaje[13] = 0xFF;
		mensaje[14] = 0xFE;                     

		//radio hops			   					   
		mensaje[15] = 0x00;

		//Options     
		mensaje[16 - offset] = 0x00;

		//frame type: DELETE PROGRAM
		mensaje[17 - offset] = 0xF8;

		//sequence number
		mensaje[18 - offset] = 0x01;

		//source ID
		mensaje[19 - offset] = 0x23;     

		//destination ID
		mensaje[20 - offset] = 0x00;

		//authentication key
		mensaje[21 - offset] = 0x56;
		mensaje[22 - offset] = 0x78;

		for(int i = 0; i < 8;i++)
		{
			mensaje[23 + i - offset] = key_access.charAt(i);			
		}

		//program ID
		for( int i = 0 ;i < 32 ;i++)
		{
			mensaje[31 + i - offset] = ID_string.charAt(i);                    
		}	  

		//checksum and end of frame
		mensaje[63 - offset] = checksum(63 - offset);

		boolean ok;
		int retries = 0;
		do
		{
			ok = false;

			//send stream
			for(int h = 0; h < 64 - offset; h++) 
			{
				write(mensaje[h]);

			}

			//wait for XBee response (TX status)
			waitForData(11-offsetGw);

			try
			{
				//manage the response
				byte[] gwReply = new byte[11-offsetGw];
				gwReply[0] = 0x7e;

				// PACKET DELIVERY RESPONSE
				if ( inStream.available()>0)
				{
					inStream.read(gwReply,3,8-offsetGw);
					// Error if != 0x00
					if(gwReply[8-offset]!=0x00)	
					{
						ok = false;
						System.err.println("Delivery error: "+Integer.toString((gwReply[8-offset] & 0xff)+0x100, 16).substring(1));
					}
					else
						ok = true;
				}			
				else
					System.err.println("Device doesn't respond");

			}
			catch (IOException e)
			{
				System.err.println("Error when erasing program.");
			}

			retries++;

		}while (!ok && retries < RETRIES);

		try
		{
			//wait for node to erase flash
			Thread.sleep(1000);

			//waits for erase confirmation
			waitForData(isBroadcast);
			
			// For broadcast it keeps listening until 10 s (10,000,000,000 ns) pass without a
			// reply, and each reply restarts the 10 s. A unicast call reads just the one
			// confirmation.
			long last_reply = System.nanoTime();
			//si es broadcast sigue esperando respuestas hasta que pasen 10s sin recibir ninguna
			while( isBroadcast && (System.nanoTime() - last_reply) < 10000000000L)
			{
				//si recibe el paquete entonces se actualiza el tiempo para esperar otros 10s
				if(waitForData(isBroadcast))
					last_reply = System.nanoTime();
			}			
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}


	//reset nodes
	
	public synchronized void reset(int[] mac_dest)
	{
		// Sends the same type 0x17 frame twice, first with parameter 0x04 and then 0x00, at fixed
		// indices in every mode. The TX reply is read only for unicast; after the second frame,
		// node replies are printed.
		// Broadcast is the address 00 00 00 00 00 00 FF FF; only an exact match of all eight
		// entries counts.
		int[] broadcastAddr = new int[8];
		broadcastAddr[6] = 0xFF;
		broadcastAddr[7] = 0xFF;
		boolean isBroadcast = false;
		if(Arrays.equals(mac_dest, broadcastAddr))
		{
			isBroadcast = true;
		}

		for(int x=0;x<2;x++)
		{	
			//start of frame
			mensaje[0]=0x7E;		

			if (xbee_mode_send==Commands._802_15_4)
			{
				//length MSB(Most Significant Byte)
				mensaje[1]=0x00;

				//length LSB(Less Significant Byte)
				mensaje[2]=0x10;   

				//frame type (TX packet 64 bits)								   
				mensaje[3]=0x17;
			}
			else
			{
				//length MSB(Most Significant Byte)
				mensaje[1]=0x00;

				//length LSB(Less Significant Byte)
				mensaje[2]=0x10;   

				//frame type (TX packet 64 bits)								   
				mensaje[3]=0x17;				   
			}		

			//frameID 			                     
			mensaje[4]=0x52;

			//destination address
			mensaje[5]=mac_dest[0];
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];		    			   			   	    

			//reserved									   
			mensaje[13]=0xFF;
			mensaje[14]=0xFE;                     

			//radio hops			   					   
			mensaje[15]=0x02;

			//Options      
			mensaje[16]=0x44;

			//frame type RESET
			mensaje[17]=0x34;

			if(x==0)
				mensaje[18]=0x04; //soft reset    

			if(x==1)			
				mensaje[18]=0x00; //hard reset   

			mensaje[19]=checksum(19);

			//send stream
			for(int h=0; h<20; h++)
			{
				this.write(mensaje[h]);
			}


			try
			{
				if(!isBroadcast)
				{	//TX status
					// A 19-byte reply is expected, 16 bytes of which follow the header consumed by
					// waitForData.
					this.waitForData( 19 );

					byte[] gwReply=new byte[19];
					gwReply[0]=0x7e;

					//PACKET DELIVERY RESPONSE

					if ( inStream.available()>0)
					{
						inStream.read(gwReply,3,16);

						if(DEBUG) System.out.println("reset gw: "+ getHexString(gwReply));

					}
					else
					{
						System.out.println("Device doesn't respond");
					}
				}
			}
			catch (IOException e)
			{
				System.err.println("Error when sending reset packet.");
			}			

			try
			{
				if(x==0)
					Thread.sleep(1000);
				else
				{
					Thread.sleep(1000);
					//waits for the nodes' replies
					waitForData2(true,true);
					
					// Same 10 s silence rule as in deleteProgram, applied only to broadcast.
					long last_reply = System.nanoTime();
					//si es broadcast sigue esperando respuestas hasta que pasen 10s sin recibir ninguna
					while( isBroadcast && (System.nanoTime() - last_reply) < 10000000000L)
					{
						//si recibe el paquete entonces se actualiza el tiempo para esperar otros 10s
						if(waitForData2(true,true))
							last_reply = System.nanoTime();
					}
				}      
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}	
		}

	}

	/**
	 * Sends a BOOTLIST request (0xFF) and collects one NodeInfo per node reply. With no TX status
	 * the list comes back empty; an IOException is printed and whatever was collected is returned.
	 */
	public Vector<NodeInfo> readBootList(int[] mac_dest)
	{
		Vector<NodeInfo> list = new Vector<NodeInfo>();
		int offset=0;
		int offsetGw=0;
		int offsetData=0;



		if (xbee_mode_send == _802_15_4)
		{
			//start of frame
			mensaje[0]=0x7E;

			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x19;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;
			offset=3;
			offsetGw=4;
			offsetData=1;
		}
		else
		{
			//start of frame
			mensaje[0]=0x7E;

			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x1C;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;					   
		}				
		//frameID 			                     
		mensaje[4]=0x52;

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];		    			   			   	    

		//reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//radio hops			   					   
		mensaje[15]=0x00;

		//Options      
		mensaje[16-offset]=0x00;

		//frame type BOOTLIST
		mensaje[17-offset]=0xFF;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;

		//authentication key
		mensaje[21-offset]=0x56;                 
		mensaje[22-offset]=0x78;                 

		for (int i=0;i<8;i++)
		{
			mensaje[23+i-offset]=key_access.charAt(i);
		}

		//checksum
		mensaje[31-offset]=checksum(31-offset);
		//send stream
		for(int h=0; h<32-offset; h++) 
		{
			write(mensaje[h]);
		}

		try
		{
			Thread.sleep(1000);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		//TX status
		waitForData(11-offsetGw);

		try
		{
			byte[] gwReply=new byte[11-offsetGw];
			byte[] nodeReply=new byte[68-offsetData];
			byte[] data=new byte[32];
			byte[] date=new byte[14];

			if (inStream.available()>0)
			{
				// PACKET DELIVERY RESPONSE
				inStream.read(gwReply,3,8-offsetGw);
				gwReply[0]=0x7e;

				//WAIT FOR NODE'S RESPONSE
				this.waitForData ( 68-offsetData ); 
				// If no node reply came within the first wait of about 4 s, it waits once more.
				if(inStream.available()<=0)
				{
					this.waitForData ( 68-offsetData ); 
				}

				//node's response
				while(inStream.available()>0)
				{

					//node's initialization
					NodeInfo node=new NodeInfo();
					nodeReply=new byte[68-offsetData];
					inStream.read(nodeReply,3,65-offsetData);
					nodeReply[0]=0x7e;

					// Each byte becomes two hex characters, so characters 8-23 are frame bytes
					// 4-11, taken as the node's MAC.
					if(DEBUG) System.out.println("getBootList node: "+getHexString(nodeReply));

					//obtain MAC address
					node.setMAC(getHexString(nodeReply).substring(8,24));

					//obtain Program ID (message)
					System.arraycopy(nodeReply,21-offsetData,data,0,32);                
					// The program ID is 32 bytes from index 21-offsetData; '*' is shown as a space.
					node.setPID(new String(data,"ASCII").replace('*',' ' ));

					//obtain date
					System.arraycopy(nodeReply,53-offsetData,date,0,14);
					node.setDate(new String(date,"ASCII"));

					//add node information to list
					if (!node.getPID().startsWith("READ BOOTLIST")) //Avoid different response when reading firmware versions at the same time
					{
						list.add(node);
						// The next reply's header is awaited only after a kept node; a reply
						// starting with READ BOOTLIST is dropped without that wait.
						this.waitForData ( 68-offsetData );
					}					

				}
				return list;
			}
			else
				return list;

		}
		catch (IOException e)
		{
			System.err.println("Error reading the bootlist.");
		}
		return  list;		
	}

	//get Wasp data system 
	public synchronized Vector<NodeInfo> readFirmwareID(int[] mac_dest, int msTimeout)
	{
		// Sends a read-firmware request (0xFE) and collects replies for up to msTimeout ms. A
		// unicast stops at the first reply; a broadcast collects until the timeout.
		int offset=0;
		int offsetGw=0;
		int offsetData=0;

		//Es broadcast?
		int[] broadcastAddr=new int[8];
		broadcastAddr[6]=0xFF;
		broadcastAddr[7]=0xFF;
		boolean isBroadcast = false;
		boolean received=false;
		if(Arrays.equals(mac_dest, broadcastAddr))
		{
			isBroadcast = true;
		}

		Vector<NodeInfo> list = new Vector<NodeInfo>();

		if (xbee_mode_send == _802_15_4)
		{
			//start of frame
			mensaje[0]=0x7E;

			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x19;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;
			offset=3;
			offsetGw=4;
			offsetData=1;
		}
		else
		{
			//start of frame
			mensaje[0]=0x7E;

			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x1C;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;				   
		}		

		//frameID 			                     
		mensaje[4]=0x52;

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];		    			   			   	    

		//reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//radio hops			   					   
		mensaje[15]=0x00;

		//Options      
		mensaje[16-offset]=0x00;

		//frame type Read Firmware
		mensaje[17-offset]=0xFE;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;

		//authentication key
		mensaje[21-offset]=0x56;         
		mensaje[22-offset]=0x78;         

		for (int i=0;i<8;i++)
		{
			mensaje[23+i-offset]=key_access.charAt(i);
		}

		//checksum
		mensaje[31-offset]=checksum(31-offset);

		//send stream
		for(int h=0; h<32-offset; h++) 
		{
			write(mensaje[h]);
		}
		if(DEBUG) System.out.println("readFirm: "+ getHexString(mensaje));
		// Fixed 2 s pause after sending. For broadcast, no TX status is awaited or read.
		waitMs(2000);
		//TX status
		if(!isBroadcast)
			this.waitForData(11-offsetGw);

		try
		{
			byte[] gwReply=new byte[11-offsetGw];
			byte[] nodeReply=new byte[70-offsetData];
			byte[] data=new byte[32];

			if (inStream.available()>0)
			{
				// PACKET DELIVERY RESPONSE
				if(!isBroadcast)
				{
					inStream.read(gwReply,3,8-offsetGw);        
					gwReply[0]=0x7e;
					if(DEBUG) System.out.println("readFirm gw: "+getHexString(gwReply));
				}


				// The timeout below is multiplied in long: 5000 ms is 5,000,000,000 ns, beyond the
				// int maximum of 2,147,483,647.
				long start = System.nanoTime();			
				//tiempo de ms
				long timeout = 1000000L * msTimeout;
				while(((System.nanoTime() - start)  < timeout) && received==false)
				{		
					//WAIT FOR NODE'S RESPONSE
					this.waitForData ( 70-offsetData ); //XBee-API-Mode Data packet declared by LIB
					if ( inStream.available()>0)
					{
						//node initialization
						NodeInfo node=new NodeInfo();  
						inStream.read(nodeReply,3,67-offsetData);
						nodeReply[0]=0x7e;	
						if(DEBUG) System.out.println("readFirm node: " + getHexString(nodeReply));

						//obtain MAC address
						node.setMAC(getHexString(nodeReply).substring(8,24));
						if(DEBUG) System.out.println("MAC: " + node.getMAC());

						//obtain Program ID
						System.arraycopy(nodeReply,21-offsetData,data,0,32);              
						node.setPID(new String(data,"ASCII"));
						if(DEBUG) System.out.println("msg: " + node.getPID());

						//obtain Node ID     
						System.arraycopy(nodeReply,53-offsetData,data,0,16);
						// data still holds bytes 16-31 of the program ID, so only the 16 freshly
						// copied bytes are kept.
						node.setID(new String(data,"ASCII").substring(0,16));
						if(DEBUG) System.out.println("msg: " + node.getID());

						//add node to list
						list.add(node);

						if(isBroadcast == false)
							received = true;				
					}
					try
					{	
						Thread.sleep(10);
					}
					catch(InterruptedException e)
					{
					}
				}		
			}
		}
		catch (IOException e)
		{
			System.err.println("Error when reading device firmware.");
		}
		return  list;
	}

	//start using the new firmware
	public void startWaspmoteWithFirmware(int[] mac_dest, String start_ID_string)
	{
		// Sends START WITH (0xFD) with a 32-character program ID and prints the node
		// confirmations. start_ID_string must have at least 32 characters.
		int offset=0;
		int offsetGw=0;

		//Es broadcast?
		int[] broadcastAddr=new int[8];
		broadcastAddr[6]=0xFF;
		broadcastAddr[7]=0xFF;
		boolean isBroadcast = false;
		if(Arrays.equals(mac_dest, broadcastAddr))
		{
			isBroadcast = true;
		}

		//start of frame
		mensaje[0]=0x7E;

		// Length check: 64-offset frame bytes minus 4 gives 0x39 = 57 for offset 3, and 0x3C = 60
		// otherwise.
		if(xbee_mode_send == _802_15_4)
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x39;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;
			offset=3;
			offsetGw=4;
		} 
		else
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=0x3C;   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;				   
		}		

		//frameID 			                     
		mensaje[4]=0x52;

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];		    			   			   	    

		//reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//radio hops			   					   
		mensaje[15]=0x00;

		//Options      
		mensaje[16-offset]=0x00;

		//frame type START WITH
		mensaje[17-offset]=0xFD;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;
		//authentication key
		mensaje[21-offset]=0x56;         
		mensaje[22-offset]=0x78;         

		for (int i=0;i<8;i++)
		{
			mensaje[23+i-offset]=key_access.charAt(i);
		}

		//program id
		for (int i=0;i<32;i++)
		{
			mensaje[31+i-offset]=start_ID_string.charAt(i);
		}

		//checksum
		mensaje[63-offset]=checksum(63-offset);

		//send stream
		for(int h=0; h<64-offset; h++) 
		{
			write(mensaje[h]);
		}

		//TX status
		this.waitForData(11-offsetGw);

		try
		{
			byte[] gwReply=new byte[11-offsetGw];

			if (inStream.available()>0)
			{
				// PACKET DELIVERY RESPONSE
				inStream.read(gwReply,3,8-offsetGw);
				gwReply[0]=0x7e;
				if(isBroadcast)	System.out.println("Waiting confirmation");

				//Wait for answer
				boolean data = true;
				if(isBroadcast == false)
				{
					// The first reply is printed without a leading blank line, because newLineFlag
					// is true.
					this.waitForData2(isBroadcast,data);
					System.out.println("Waiting confirmation");
				}
				int retries = 0;
				data = false;
				if(isBroadcast)
				{
					// Broadcast waits until 10 s pass with no reply, each reply restarting the 10
					// s.
					long last_reply = System.nanoTime();
					//si es broadcast sigue esperando respuestas hasta que pasen 10s sin recibir ninguna
					while(((System.nanoTime() - last_reply) < 10000000000L))
					{
						//si recibe el paquete entonces se actualiza el tiempo para esperar otros 10s
						if(this.waitForData2(isBroadcast,data))
							last_reply = System.nanoTime();
					}
				}
				else
				{
					// Unicast makes up to 10 further waits of about 4 s each for a second reply.
					// data=false as newLineFlag makes each printed reply start after a blank line.
					while(retries < 10 && data==false) //Until it answers or there are 10 timeout errors
					{
						if(this.waitForData2(isBroadcast,data))
							data = true;
						retries++;
					}
				}
				if(data == false && isBroadcast == false)
					System.out.println("Timeout reached without node response");
			}
			else
			{
				System.out.println("Device doesn't respond");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	//send new firmware
	public synchronized boolean sendPacket(int[] mac_dest, String data, int cont_packet)
	{
		// Sends one firmware block (type 0xFB): 0x24, the block counter (one byte; sendFirmware
		// passes i%256), then the data characters, one byte each. mensaje has 120 entries, so
		// 25+long_packet-offset must stay below 120; the largest size from calculatePayload, 92,
		// puts the checksum at 117.
		int offset = 0;
		int offsetGw = 0;

		int long_packet=data.length();

		//start of frame
		mensaje[0]=0x7E;

		// The length field is frame bytes minus 4. A 92-character block in the 0x10 layout makes
		// 26+92 = 118 bytes, so the field is 114 = 22+92. Only the low byte is set, which is
		// enough for such blocks.
		if(xbee_mode_send == _802_15_4)
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=(19 + long_packet);   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;
			offset = 3;
			offsetGw = 4;
		} 
		else
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=(22 + long_packet);   

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;				   
		}
		//frame ID			 									   
		mensaje[4]=0x52; 

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];	                

		//reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//radio hops			   					   
		mensaje[15]=0x00;

		//Options      
		mensaje[16-offset]=0x00;

		//frame type New Firmware
		mensaje[17-offset]=0xFB;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;

		//authentication key
		mensaje[21-offset]=0x56;         
		mensaje[22-offset]=0x78;         

		//indicates packet composition:block and identifier
		mensaje[23-offset]=0x24;         
		mensaje[24-offset]=cont_packet;         

		//Packet composition
		for(int m=0;m<long_packet;m++)
		{
			mensaje[25+m-offset]=data.charAt(m);                 
		}

		//Checksum and end of frame
		mensaje[25+long_packet-offset]=checksum(25+long_packet-offset);   


		boolean ok=true;				
		int	retries=0;

		// Up to RETRIES tries. A nonzero delivery status waits 500 ms before resending.
		do
		{
			//send stream
			for(int h=0; h<26+long_packet-offset; h++) 
			{
				write(mensaje[h]);

			}

			//wait for XBee response (TX status)
			this.waitForData(11-offsetGw);

			try
			{
				byte[] gwReply=new byte[11-offsetGw];

				//PACKET DELIVERY RESPONSE

				if ( inStream.available()>0)
				{
					inStream.read(gwReply,3,8-offsetGw);
					if(DEBUG) System.out.print("gw packet>>: "+getHexString(gwReply)+"\n");
					gwReply[0]=0x7e;

					// Error if != 0x00
					if(gwReply[8-offset]!=0x00)	
					{
						ok = false;
						System.out.println("Delivery error: "+Integer.toString((gwReply[8-offset] & 0xff)+0x100, 16).substring(1));
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
					else
						ok = true;
				}			

				else
					System.out.println("Device doesn't respond");

			}

			catch (IOException e)
			{
				e.printStackTrace();
			}	  

			retries++;
		}while(!ok && retries < RETRIES);

		if(!ok)
		{
			System.err.println("Error sending packet");
			return false;
		}		
		else return true;
	}

	//configuracion del canal
	public void configureChannel(int channel)
	{
		// Local AT command frame (type 0x08, frame ID 0x52) for "CH". Length 5 counts the type,
		// frame ID, two command letters and one parameter byte.
		mensaje[0]=0x7E;
		//Longitud del mensaje
		mensaje[1]=0x00;   //MSB
		mensaje[2]=0x05;   //LSB
		//tipo de mensaje (comando AT)
		mensaje[3]=0x08;
		//comando
		//"C","H"
		mensaje[4]=0x52;   
		mensaje[5]=0x43;
		// On the next line, ByteBuffer is big-endian, so array()[3] is the low byte: channel 0x0C
		// gives 00 00 00 0C and 0x0C is sent.
		mensaje[6]=0x48;

		//parametro
		mensaje[7] = ByteBuffer.allocate(4).putInt(channel).array()[3];

		//checksum
		mensaje[8]=checksum(8);
		if(DEBUG) System.out.println("ch msg: "+ getHexString(mensaje));
		//enviar el mensaje:
		for(int h=0;h<9;h++)
		{
			this.write(mensaje[h]);
		}
		if(DEBUG) System.out.println("CH changed: "+String.format("%02x",channel));

		//esperar confirmacion
		this.waitForData(9);

		try
		{
			byte[] gwReply=new byte[9];
			gwReply[0]=0x7e;

			if ( inStream.available()>0)
			{
				inStream.read(gwReply,3,6);
				if(DEBUG) System.out.println("Channel gw: "+getHexString(gwReply));
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}	  	
	}

	//configuracion de MY en los dispositivos
	public void configureMY()
	{
		mensaje[0]=0x7E;
		//Long
		mensaje[1]=0x00;   //MSB
		mensaje[2]=0x06;   //LSB
		//si es API Mode 1 no ponemos nada más
		mensaje[3]=0x08;   //Tipo de mensaje AT command   
		//Comando MY:
		//"M","Y"
		mensaje[4]=0x52;   
		mensaje[5]=0x4D;   
		mensaje[6]=0x59;   
		//Valor por defecto:
		mensaje[7]=0xFF;
		mensaje[8]=0xFF;

		//checksum
		mensaje[9]=checksum(9);

		//enviar el mensaje:
		for(int h=0;h<10;h++)
		{
			this.write(mensaje[h]);
		}


		//esperar confirmacion
		this.waitForData(9);

		try
		{
			byte[] gwReply=new byte[9];
			gwReply[0]=0x7e;

			if ( inStream.available()>0)
			{
				inStream.read(gwReply,3,6);
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}	   	
	}

	//configuracion panId

	void configurePanID( int panid )
	{
		mensaje[0]=0x7E;
		//Longitud del mensaje
		mensaje[1]=0x00;   //MSB
		// Length 6: type, frame ID, two letters and two parameter bytes.
		mensaje[2]=0x06;   //LSB
		//si es API Mode 1 no ponemos nada más
		mensaje[3]=0x08;   //API Identifier value
		//comando
		//"I","D"
		mensaje[4]=0x52;   
		mensaje[5]=0x49;
		mensaje[6]=0x44;

		//parametro
		mensaje[7]=ByteBuffer.allocate(4).putInt(panid).array()[2];
		// With the line above, bytes 2 and 3 of the big-endian int give the PAN ID high byte then
		// low byte: 0x3332 becomes 0x33, 0x32, and higher bits are dropped.
		mensaje[8]=ByteBuffer.allocate(4).putInt(panid).array()[3];

		//checksum
		mensaje[9]=checksum(9);

		//enviar el mensaje:
		for(int h=0;h<10;h++)	this.write( mensaje[h] );


		if(DEBUG) System.out.println("panID changed: "+String.format("%02x",panid));
		if(DEBUG) System.out.println("msg panid: "+getHexString(mensaje));


		//esperar confirmacion
		this.waitForData(9);

		try
		{
			byte[] gwReply=new byte[9];

			if ( inStream.available()>0)
			{
				inStream.read(gwReply,3,6);
				gwReply[0]=0x7e;
				if(DEBUG) System.out.println("PanID gw: "+ getHexString(gwReply));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	 
	}

	//cambiar encryption key
	void configureAESkey(String key)
	{
		//Activar el cifrado en el dispositivo:
		mensaje[0]=0x7E;
		// Two AT commands in order: EE set to 1, then KY with the first 16 characters of key, each
		// followed by a wait for a 9-byte reply. key must have at least 16 characters.
		mensaje[1]=0x00;
		//Longitud del mensaje
		mensaje[2]=0x05;
		//Comando EE:
		mensaje[3]=0x08; 
		mensaje[4]=0x52; 
		//"EE"
		mensaje[5]=0x45; 
		mensaje[6]=0x45; 
		//Valor:
		mensaje[7]=0x01; 
		//checksum
		mensaje[8]=checksum(8);

		for(int h=0;h<9;h++)	this.write( mensaje[h] );

		this.waitForData(9);

		try
		{
			byte[] gwReply=new byte[9];

			gwReply[0]=0x7e;
			if ( inStream.available()>0)
			{
				inStream.read(gwReply,3,6);
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}	 	 	

		//Esta parte establece la clave:
		//Mensaje ahora es el comando para: set "KY" key en dispositivo:
		mensaje[0]=0x7E;
		//Longitud del mensaje
		mensaje[1]=0x00;     //MSB
		// 0x14 = 20: type, frame ID, two letters and 16 key bytes.
		mensaje[2]=0x14;     //LSB
		//Comando KY:
		mensaje[3]=0x08;       
		mensaje[4]=0x52; 
		//"KY"
		mensaje[5]=0x4b; 
		mensaje[6]=0x59;

		//parametro: Clave

		for(int k=0;k<16;k++)
		{    
			mensaje[k+7]=key.charAt(k);
		}

		//checksum /end of frame
		mensaje[23]=checksum(23);

		//enviar el mensaje:
		for(int h=0;h<24;h++)	this.write( mensaje[h] );

		if(DEBUG) System.out.println("AES key changed");

		//esperar confirmacion
		this.waitForData(9);

		try
		{
			byte[] gwReply=new byte[9];

			if ( inStream.available()>0)
			{
				inStream.read(gwReply,3,6);
				gwReply[0]=0x7e;
				if(DEBUG) System.out.println("encKey gw: "+ getHexString(gwReply));
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	//number of packets with new firmware
	public synchronized void sendNumberLines(int[] mac_dest, int numLines, boolean isBroadcast)
	{
		// Sends the packet count (type 0xFC) as decimal ASCII after three 0x23 bytes. Example: 250
		// packets gives "250", 3 digits, so the length field is 23+3 = 26 in the 0x10 layout (30
		// frame bytes minus 4).
		//number as decimal string
		String num=Integer.toString(numLines);  
		int longMessage=num.length();         

		int offset = 0;
		int offsetGw = 0;

		//start of frame
		mensaje[0]=0x7E;		  

		if(xbee_mode_send == _802_15_4)
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=(20 + longMessage);

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x00;

			offset= 3;
			offsetGw= 4;
		} 
		else
		{
			//length MSB(Most Significant Byte)
			mensaje[1]=0x00;

			//length LSB(Less Significant Byte)
			mensaje[2]=(23 + longMessage);

			//frame type (TX packet 64 bits)								   
			mensaje[3]=0x10;				   
		}

		//frame ID			 									   
		mensaje[4]=0x52; 

		//destination address
		mensaje[5]=mac_dest[0];
		mensaje[6]=mac_dest[1];
		mensaje[7]=mac_dest[2];
		mensaje[8]=mac_dest[3];
		mensaje[9]=mac_dest[4];
		mensaje[10]=mac_dest[5];
		mensaje[11]=mac_dest[6];
		mensaje[12]=mac_dest[7];	                

		//reserved									   
		mensaje[13]=0xFF;
		mensaje[14]=0xFE;                     

		//radio hops			   					   
		mensaje[15]=0x00;

		//Options 
		mensaje[16 - offset]=0x00;

		//frame type Number of packets
		mensaje[17-offset]=0xFC;

		//sequence number
		mensaje[18-offset]=0x01;

		//source ID
		mensaje[19-offset]=0x23;     

		//destination ID
		mensaje[20-offset]=0x00;

		//authentication key
		mensaje[21-offset]=0x56;         
		mensaje[22-offset]=0x78;         

		//Packet composition (identifier)
		mensaje[23-offset]=0x23;         
		mensaje[24-offset]=0x23;         
		mensaje[25-offset]=0x23;

		// Copies one to four digits.
		switch(longMessage)
		{
		case 1:
			mensaje[26-offset]=num.charAt(0); 
			break;
		case 2:
			mensaje[26-offset]=num.charAt(0); 
			mensaje[27-offset]=num.charAt(1); 
			break;
		case 3:
			mensaje[26-offset]=num.charAt(0); 
			mensaje[27-offset]=num.charAt(1); 
			mensaje[28-offset]=num.charAt(2); 
			break;
		case 4:
			mensaje[26-offset]=num.charAt(0); 
			mensaje[27-offset]=num.charAt(1); 
			mensaje[28-offset]=num.charAt(2);
			mensaje[29-offset]=num.charAt(3);
			break; 
		default: 
			break;
		}

		//checksum and end of frame
		mensaje[26+longMessage-offset]=checksum(26+longMessage-offset);

		boolean ok=true;				
		int	retries=0;
		do
		{
			if(DEBUG) System.out.print("enviando número de paquetes: \n");

			//send stream
			for(int h=0; h<27+longMessage-offset; h++) 
			{
				write(mensaje[h]);
			}

			//TX status
			this.waitForData(11-offsetGw);

			try
			{
				byte[] gwReply=new byte[11-offsetGw];

				// PACKET DELIVERY RESPONSE
				inStream.read(gwReply,3,8-offsetGw);
				if(DEBUG) System.out.print("gw number>>: "+getHexString(gwReply)+"\n");
				gwReply[0]=0x7e;

				// Error if != 0x00
				if(gwReply[8-offset]!=0x00)	
				{
					ok = false;
					System.out.println("Delivery error: "+Integer.toString((gwReply[8-offset] & 0xff)+0x100, 16).substring(1));
				}
				else
					ok = true;

				waitMs(400);

				// Broadcast reads node replies in 100 ms steps and stops after two rounds in a row
				// with no reply; each reply resets the count to 2. Unicast reads one reply.
				int time = 2;
				do
				{
					//WAIT FOR NODE'S RESPONSE			
					if(waitForData( isBroadcast ))
						time = 2;

					if(isBroadcast)
					{
						waitMs(100);
						time --;
					}
				}
				while(isBroadcast && time > 0);
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}

			retries++;

		}while (!ok && retries<RETRIES);

	}

	//Xbee configuration
	public int xbee_setup(String key,int panId, int xbee_model, int channel, boolean encryption, String encKey, String port, boolean onlySettings)
	{
		// Stores the key, mode and channel. Unless onlySettings is set, it also opens the port and
		// programs the radio: MY (mode 0 only), PAN ID, channel, then the AES key, each followed
		// by 100 ms. Returns 0, or -1 on an IOException.
		PrintStream tmp = System.out;
		try 
		{		    
			//open serial port
			//create a stream without the incoming characters in System.out from RXTXPort
			System.setOut(new PrintStream(new OutputStream()
			{
				public void write(int b)
				{
					// Nothing to do here
				}
			}));


			if (!onlySettings){
				this.openPortName(port);
			}

			//restore default System.out when want to show data in serial port or in Processing console		    
			System.setOut(tmp); 

			//Xbee configuration
			//set Authentication key
			key_access=key;
			xbee_mode_send=xbee_model;
			this.channel=channel;
			if ((xbee_mode_send == _802_15_4) && !onlySettings)
			{
				this.configureMY();
				waitMs(100);
			}

			if (!onlySettings){
				this.configurePanID(panId);
				waitMs(100);
			}

			if (!onlySettings){
				this.configureChannel(channel);       
				waitMs(100);
			}

			//Config encryption
			this.encryptionKey=encKey;
			// Series codes are even, so +1 marks the encrypted variant that calculatePayload tells
			// apart; ZigBee 2 becomes 3, with payload 66 instead of 84. The increment also happens
			// with onlySettings.
			if (encryption)
			{
				if (!onlySettings){
					this.configureAESkey(encKey);
					waitMs(100);
				}

				//change mode with encryption active ( +1 )
				xbee_mode_send++;
			}			 				 
		} 
		catch (IOException e) 
		{
			System.setOut(tmp);
			System.err.println("Error opening port: "+port);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	//get hex String
	String getHexString( byte[] b )
	{
		String result = "";

		for (int i=0; i < b.length; i++) 
		{
			result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	String getHexString( int[] b)
	{
		String result = "";

		for (int i=0; i < b.length; i++) 
		{
			result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	//load binary firmware
	public boolean loadHexFile(String fileName, boolean isBinary)
	{
		// Reads an Intel HEX file into data. Each line is ':', byte count (chars 1-2), address
		// (3-6), record type (7-8), data and checksum. Only type 00 data is appended, joined in
		// file order. data is replaced even when an error occurred.
		File file = new File(fileName);
		StringBuffer contents = new StringBuffer();
		BufferedReader reader = null;
		boolean error=false;      
		
		try 
		{
			reader = new BufferedReader(new FileReader(file));
			String text = null;

			int dataLength=0;
			// repeat until all lines is read
			while ((text = reader.readLine()) != null) 
			{
				//skip end-of-file records, get the data string of the others
				if (!text.subSequence(7,9).equals("01"))
				{
					// A line starting ":10" holds 0x10 = 16 data bytes, taken as 32 hex characters
					// from index 9.
					dataLength = Integer.decode("0x"+text.substring(1, 3));
					if (text.substring(7, 9).equalsIgnoreCase("00"))
						contents.append(text.substring(9,9+ dataLength * 2));
				}
			}
			if (isBinary == true)
			{
				StringBuffer contentsBin = new StringBuffer();
				int x = 0;
				while (x < contents.length()/2)
				{
					// Each pair of hex digits becomes one char 0-255, e.g. "3F" gives 63, so data
					// length equals the firmware byte count.
					int tmpConvert = Integer.decode("0x" + contents.substring(x*2,x*2+2));
					contentsBin.append((char)tmpConvert);
					x++;
				}
				contents = contentsBin;
			}
		} 
		catch (FileNotFoundException e) {
			System.err.println("The file doesn't exist");
			error=true;
		} catch (IOException e) {
			System.err.println("Error when loading hex file");
			error=true;
		}
		finally 
		{
			try 
			{
				if (reader != null) 
				{
					reader.close();
				}
			} catch (IOException e) 
			{
				System.err.println("Error when loading hex file");
				error=true;
			}
		}
		data = contents;
		if(error)
			return false;
		else 
			return true;
	}

	//read firmware file and send it to the packets
	public int sendFirmware(int[] mac_dest, boolean isBroadcast, int numDeliveries)
	{
		//calculate packets
		calculatePayload();

		// calculatePayload must run first, because calculatePackets divides by max_payload.
		calculatePackets();

		int lastPercentage = -1;
		boolean ok = true;
		long start = System.nanoTime();
		//send packets
		for(int i=0; i<packets_to_send && ok; i++)
		{	
			// All blocks but the last are exactly max_payload characters. The last takes what is
			// left, a full block when the length is an exact multiple. Each block is sent
			// numDeliveries times, and the transfer stops at the first failed delivery.
			if (i*max_payload+max_payload < data.length())
			{
				for (int x = 0 ; x<numDeliveries && ok;x++)
					ok=sendPacket(mac_dest,data.substring(i*max_payload,(i*max_payload)+max_payload),i%256); //payload-size packets (depending of security and xbee model...)
				// Percentage of blocks started, e.g. block 45 of 180 shows 25%. It is printed only
				// when it changes, and \r overwrites the line.
				int percentage = (int)((double)i / packets_to_send * 100);
				if(lastPercentage != percentage)
				{
					lastPercentage = percentage;
					System.out.print("\r[Sending]"+" - "+percentage + "% "+ ((System.nanoTime() - start) / 1000000000) +" seconds    ");
				}
			}
			else
			{
				for (int x = 0 ; x<numDeliveries && ok;x++)
					ok=sendPacket(mac_dest,data.substring(i*max_payload,data.length()),i%256);//last packet
			}

		}
		if(ok)
		{
			System.out.print("\r[Sending]"+" - "+"100% "+ ((System.nanoTime() - start) / 1000000000) +" seconds elapsed   ");
			System.out.println("\nFinished. Number of packets sent: "+packets_to_send);
		}
		else
		{
			System.err.println("Error sending firmware");
		}
		// The planned packet count is returned whether or not sending succeeded.
		return packets_to_send;
	}

	//calculate number of packets
	void calculatePackets()
	{
		//number of max_payload-size packets, rounded up
		packets_to_send = data.length()/max_payload;

		// Rounds up: 1000 characters at 92 per packet give 10 full packets plus 80 left over, so
		// 11. Empty data gives 0.
		if((data.length()-(packets_to_send*max_payload))!=0)
		{
			packets_to_send++;
		}
	}

	//paylod calculation
	void calculatePayload()
	{
		// Codes 0-19 pair a series (even) with its encrypted variant (odd). 8 bytes are then taken
		// off, matching indices 17-24 (frame type to block counter) that sendPacket puts before
		// the data; 802.15.4 at 100 gives 92.
		switch (xbee_mode_send)
		{
		case 0: //802.15.4
			max_payload = 100;
			break;
		case 1: //802.15.4 enc
			max_payload = 94;
			break;
		case 2: //ZigBee
			max_payload = 84;
			break;
		case 3: //ZigBee enc
			max_payload = 66;
			break;
		case 4: //DigiMesh
			max_payload = 72;
			break;
		case 5: //DigiMesh enc
			max_payload = 72;
			break;
		case 6: //Xbee868
			max_payload = 100;
			break;
		case 7: //Xbee868 enc
			max_payload = 100;			
			break;
		case 8: //Xbee900
			max_payload = 100;
			break;
		case 9: //Xbee900 enc
			max_payload = 80;		
			break;
		case 10:
			max_payload = 100;			
			break;
		case 11:
			max_payload = 94;			
			break;
		case 12:
			max_payload = 92;			
			break;
		case 13:
			max_payload = 74;			
			break;
		case 14:
			max_payload = 72;			
			break;
		case 15:
			max_payload = 72;
			break;
		case 16:
			max_payload = 100;			
			break;
		case 17:
			max_payload = 100;
			break;
		case 18:
			max_payload = 100;			
			break;
		case 19:
			max_payload = 80;
			break;
		}
		//RF Data
		max_payload = max_payload - 8;
	}

	//wait until data is ready
	void waitForData(int length)
	{
		int tiempo = 0;

		byte[] startByte=new byte[1];
		byte[] lengthBytes=new byte[2];
		int longitud=0;
		boolean header = false;
		int sizeWaspPacket=0;
		byte[] droppedByte=new byte[1];
		try
		{	
			// The loop ends as soon as a 0x7E and two length bytes matching length-4 have been
			// consumed. Callers therefore read the rest of the frame into their buffer from index
			// 3 and put 0x7E back at index 0 themselves. length is the whole frame, delimiter and
			// checksum included; for the 11-byte TX status the length field must be 7. The wait
			// gives up after about 4000 one-millisecond sleeps, plus 50 ms for each delimiter
			// seen.
			while ( ( (sizeWaspPacket!= (length-4)) &&
					longitud <= sizeWaspPacket ) &&
					tiempo<4000)
			{
				// if more than 1 data available, proceed
				if (inStream.available()>=1)
				{
					if (!header)
					{
						inStream.read(startByte); 

						if(DEBUG) System.out.println(String.format("recibido %02x", startByte[0]));

						// Bytes before a frame delimiter are dropped one at a time.
						if (startByte[0]==0x7e)
						{
							// This gives the two length bytes time to arrive. If fewer than two
							// are available after 50 ms, the delimiter is lost and the search goes
							// on.
							waitMs(50);
							//wait for read to complete

							if (inStream.available()>=2)
							{
								inStream.read(lengthBytes);
								sizeWaspPacket=((lengthBytes[0] & 0xFF)<<8)+(lengthBytes[1] & 0xFF);

								if(DEBUG) System.out.println("hex size: "+sizeWaspPacket+" expected: "+length+"-4");

								// A frame whose length field differs is drained: its payload plus
								// the checksum byte (sizeWaspPacket+1 bytes) are read and dropped.
								// When setDiscardedDataFile named a file, they are appended to it
								// as hex, one frame per line.
								if(sizeWaspPacket!= (length-4)) // If size is different to response size
								{	
									FileOutputStream fos = null;
									OutputStreamWriter out = null;
									if(DEBUG)
									{
										System.out.print(String.format("%02x", startByte[0]));
										System.out.print(String.format("%02x", lengthBytes[0]));
										System.out.print(String.format("%02x", lengthBytes[1]));
									}
									if (!discardedDataFile.equals(""))
									{
										//open file to store the string
										fos = new FileOutputStream(discardedDataFile, true);
										out = new OutputStreamWriter(fos, "UTF-8");
										out.write(String.format("%02x", startByte[0]));
										out.write(String.format("%02x", lengthBytes[0]));
										out.write(String.format("%02x", lengthBytes[1]));
									}


									for(int i=0; i<sizeWaspPacket+1; i++)
									{						
										inStream.read(droppedByte);

										if (out != null)
											out.write(String.format("%02x", droppedByte[0]));

										if(DEBUG) System.out.print(String.format("%02x", droppedByte[0]));						
									}  

									// finish storing file in file 												
									if (out != null)
									{
										out.write("\n");
										out.close();
									}

									if(DEBUG) System.out.print("\n");
								}
								else
								{
									if(DEBUG) System.out.print(String.format("long: %02x", lengthBytes[0]));
									if(DEBUG) System.out.println(String.format("%02x", lengthBytes[1]));
									header = true;
									longitud = inStream.available();
								}
							}
						}
						else																				                                                                    
						{                                                                                                                                                                       
							if(DEBUG) System.out.println(String.format("Descartado: %02x", startByte[0]));
						}
					}
					else
					{
						longitud = inStream.available();
						if(DEBUG) System.out.println("longitud: "+longitud);
					}
				}
				Thread.sleep(1);
				tiempo++;
				lastPrintedTiempo++;
				// Console spinner: every 300 waiting ticks, counted across calls in the
				// lastPrinted fields, the next of - \ | / is printed and \r returns the cursor.
				if(lastPrinted < lastPrintedTiempo)
				{
					lastPrinted+=300;
					switch(stateBar)
					{
					case 0:
						System.out.print("-\r");
						break;
					case 1:
						System.out.print("\\\r");
						break;
					case 2:
						System.out.print("|\r");
						break;
					case 3:
						System.out.print("/\r");
						break;
					}
					stateBar = (stateBar + 1) % 4;
				}					
			}					
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	//convert firmware file to HexInfo object
	public HexInfo getHexInfo(String fileName){
		//load file as binary
		this.loadHexFile(fileName,true);

		//calculate packets
		calculatePayload();

		calculatePackets();

		// Loads the file as binary, replacing data. The estimate assumes 0.3 s per packet: 200
		// packets gives 60 s.
		HexInfo datos=new HexInfo();
		File f=new File(fileName);

		//name file
		datos.setName(f.getName());		

		//date file
		datos.setDate(new Date(f.lastModified()));			

		//Number of packets of the file
		datos.setNumPackets(packets_to_send);

		//Size of the file
		datos.setSize(data.length());		

		//Estimated time in seconds taken to send the file
		datos.setEstimatedSeconds(packets_to_send*0.300);	

		return datos;	
	}

	//wait for data
	/**
	 * @param isBroadcast
	 * @return boolean
	 */
	
	public boolean waitForData(boolean isBroadcast)
	{
		// Waits for a 54-byte frame and prints its 32 data bytes, from index 20 in mode 0 and 21
		// otherwise, with '$' shown as a space. Returns true when bytes were available after the
		// wait.
		boolean data=false;
		byte[] nodeReply=new byte[54];
		byte[] replyText=new byte[32];
		waitForData(54);
		try
		{
			if ( inStream.available ( ) >0)
			{
				// GET NODE RESPONSE

				inStream.read(nodeReply,3,51);
				if(xbee_mode_send == _802_15_4)
					System.arraycopy(nodeReply,20,replyText,0,32);
				else 
					System.arraycopy(nodeReply,21,replyText,0,32);

				if(isBroadcast)
				{
					System.out.println("---------------------------");
					System.out.println("Node "+getHexString(nodeReply).substring(8,24)+": "+new String(replyText,"ASCII").replace('$',' ' ));
					System.out.println("---------------------------");
				}
				else
				{
					System.out.println("Node response: "+new String(replyText,"ASCII").replace('$',' ' ));
					System.out.println("---------------------------");
				}
				data=true;
			}  
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return data;
	}

	//print node responses
	/**
	 * @param isBroadcast
	 * @param newLineFlag
	 * @return boolean
	 */
	
	public boolean waitForData2(boolean isBroadcast, boolean newLineFlag)
	{	
		// Waits for a 70-byte frame. A reply whose 32 data bytes start with START WITH is printed
		// as is. Any other is printed as node ID (16 bytes, shown only for broadcast) and firmware
		// ID (32 bytes). In mode 0 the fields sit one byte earlier, and newLineFlag false prints a
		// blank line first.
		boolean data=false;
		byte[] nodeReply = new byte[70];
		byte[] replyText = new byte[32];
		byte[] nodeID = new byte[16];    
		waitForData(70);		
		try
		{
			if ( inStream.available ( ) >0)
			{
				// GET NODE RESPONSE
				if(!newLineFlag)
				{
					System.out.println("\n");
				}
				inStream.read(nodeReply,3,67);
				if(xbee_mode_send == _802_15_4)
					System.arraycopy(nodeReply,20,replyText,0,32);
				else 
					System.arraycopy(nodeReply,21,replyText,0,32);
				//If is the first answer, the other one is the Program ID
				if(new String(replyText,"ASCII").startsWith("START WITH")) //Program ID
				{
					//Signal the node's started with the program
					System.out.println("Node "+getHexString(nodeReply).substring(8,24)+" - "+ new String(replyText,"ASCII").replace('$',' ' ));
				}
				else
				{
					System.out.print("Node "+getHexString(nodeReply).substring(8,24)+" - ");

					//copy Firmware ID
					if(xbee_mode_send == _802_15_4)
					{
						System.arraycopy(nodeReply,36,replyText,0,32);
						System.arraycopy(nodeReply,20,nodeID,0,16);
					}
					else
					{
						System.arraycopy(nodeReply,21,nodeID,0,16);
						System.arraycopy(nodeReply,37,replyText,0,32);
					}

					//In broadcast mode, start with writes the NodeID in order to fill correspondently program ID			
					if(isBroadcast)
					{
						System.out.print(new String(nodeID,"ASCII")+" - ");
					}
					//print data         		
					System.out.println(new String(replyText,"ASCII").replace('$',' ' ));

				}

				data=true;
			}   
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return data;
	}

	//Checksum of the frame bytes from index 3 up to longMessage (exclusive)
	private int checksum(int longMessage)
	{
		// Implements the XBee API checksum over mensaje[3..longMessage-1], the bytes after the
		// delimiter and the two length bytes. The caller stores the result at index longMessage.
		// Example for the MY frame 08 52 4D 59 FF FF: the sum is 0x2FE, its low byte is 0xFE, and
		// 0xFF - 0xFE gives 0x01.
		int suma=0;
		for(int k=3;k<longMessage;k++)
		{
			suma+=mensaje[k];
		}
		return 0xFF-(suma%0x100);
	}
	/**
	 * 
	 * Function to set a new channel, needed for programming other channels!!!
	 * 
	 * @param newChannel
	 */
	public void setNewChannel(int newChannel)
	{
		//recordar los anteriores valores dentro de la clase
		oldChannel = channel;
		//configurar los nuevos parámetros en la clase
		channel = newChannel;
		//configurar el nuevo canal en el XbeePro
		configureChannel(newChannel);
	}
	
	public void restoreChannel()
	{
		// Only one previous value is kept, so two setNewChannel calls in a row lose the first
		// channel.
		channel = oldChannel;
		configureChannel(oldChannel);
	}
	
	public void setNewAuthKey(String newAuthKey)
	{
		// As with the channel, a second call overwrites the saved key.
		oldAuthKey = key_access;
		key_access = newAuthKey;
	}
	
	public void restoreAuthKey()
	{
		key_access = oldAuthKey;
	}
	
	public void setNewEncKey(String newEncKey)
	{
		//recordar los anteriores valores dentro de la clase
		oldEncKey = encryptionKey;
		//configurar los nuevos parámetros en la clase
		encryptionKey = newEncKey;
		configureAESkey(newEncKey);
	}
	
	public void restoreEncKey()
	{
		encryptionKey = oldEncKey;
		configureAESkey(encryptionKey);
	}
	
	/**
	 * 
	 * sleep function that catches InterruptedException
	 * 
	 * @param ms
	 */
	void waitMs(int ms)
	{
		try 
		{
			Thread.sleep(ms);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * Function to use or not a file to store discarded data messages
	 * 
	 * @param filename
	 */
	public void setDiscardedDataFile(String filename)
	{
		discardedDataFile = filename;
	}
}
