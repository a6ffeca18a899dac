/*
 * Holds its own copy of an array slice. getData returns that stored array itself rather than a new
 * copy, and release drops it so getData returns null.
 */
package com.belbevo.Framework;

public class ByteArrayData implements BufferDataInterface {
    private byte[] buffer;

    public void release(){
        buffer = null;
    }

    @Override
    public void setData(byte[] data, int iStartPosition, int iLength) {
        buffer = null;
        buffer = new byte[iLength];
        System.arraycopy(data, iStartPosition, buffer, 0, iLength);
    }

    @Override
    public byte[] getData() {
        return buffer;
    }
}
