/*
 * Wraps an int serial number whose serialized form is four bytes, produced by Tool.intToByteArray.
 */
package com.belbevo.AiwiPacket;

import com.belbevo.Framework.Tool;

public class ReliableSN implements ReliableSNInterface {
	public int sn = 0;
	
	public ReliableSN() {
		super();
	}

	public static int getSize(){
		return 4;
	}
	
	@Override
	public byte[] getData() {
		return Tool.intToByteArray(sn, true);
	}
}
