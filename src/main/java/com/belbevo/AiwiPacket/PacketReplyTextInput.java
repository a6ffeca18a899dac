/*
 * Serializes a reply to a text-input request in native byte order. The layout is an int id, a
 * result byte, an int text length, then the text's UTF-8 bytes XORed with a fixed byte. When the
 * result is 1, the length is written as 0 and no text follows.
 */
package com.belbevo.AiwiPacket;

import com.belbevo.Framework.LogManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketReplyTextInput implements IPacketReplyTextInput {
	
	public int iInputID;
	public byte bResult; // 1: no text is sent
	public String sText="";
	
	public PacketReplyTextInput() {
		super();
	}
	
	@Override
	public void release() {
		sText = null;
	}

	@Override
	public ByteBuffer array() {
		if( null == sText ) {
			LogManager.Debug(this.getClass(), "PacketReplyTextInput::array , text == null");
			sText = "";
		}
		byte[] ba = null;
		try {
			ba = sText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ByteBuffer data = null;
		// Result 1 gives a 9-byte buffer; otherwise, for example, "ab" gives 9 + 2 = 11 bytes with
		// a length field of 2.
		if( bResult == 1 ) {
			data = ByteBuffer.allocate(9);
		}
		else {
			data = ByteBuffer.allocate(9+ba.length);
		}
		data.order( ByteOrder.nativeOrder() );
		data.putInt(iInputID);
		data.put(bResult);
		
		if( bResult == 1 || (null == ba) ) {
			data.putInt(0);
		}
		else {
			// XOR changes ba in place, and ba is a fresh array from getBytes, so sText is
			// unchanged.
			encodeTextByXorByteArray(ba);
			data.putInt(ba.length);
			data.put(ba);
		}

		data.flip();
		data.clear();
		
		return data;
	}
	
	/**
	 * XOR with the same mask is its own inverse: 0x00 becomes 0xA3, and applying it again gives
	 * back 0x00.
	 */
	private void encodeTextByXorByteArray(byte[] pData)
    {
        if (pData != null)
        {
            for (int i = 0; i < pData.length; ++i)
            {
                pData[i] = (byte)(0xA3 ^ pData[i]);
            }
        }
    }

}
