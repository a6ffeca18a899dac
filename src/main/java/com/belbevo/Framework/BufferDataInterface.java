/*
 * A holder of a byte buffer: setData loads a slice of an array, and getData returns what is held.
 */
package com.belbevo.Framework;

interface BufferDataInterface {
    void setData(byte[] buffer , int iStartPosition , int iLength);

    byte[] getData();

}
