/*
 * An IPv4 address held as an int and a port held as a short, six bytes in total.
 */
package com.belbevo.AiwiPacket;

import com.belbevo.Framework.Tool;

public class IPEndPoint implements IPEndPointInterface {
	public int ip = 0;
	public short port = 0;

	public IPEndPoint() {
		super();
	}
	
	public static int Size(){
		return 6;
	}
	
	@Override
	public String getIp() {
		// Converts the int to text through Tool.intToIp.
		return Tool.intToIp(ip, true);
	}

}
