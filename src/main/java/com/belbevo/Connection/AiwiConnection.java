/*
 * Transport contract: connect, raw writes with a reliability flag, filling reads, close, release
 * and the connection type.
 */
package com.belbevo.Connection;

public interface AiwiConnection {

    boolean connect();

    boolean isConnected();

    void close();

    void write(byte[] data, int offset, int length, boolean isReliable) throws Exception;

    void read(byte[] data, byte bCommand) throws Exception;


    RUdpConnection.ConnectionType getConnectionType();

    void release();
}
