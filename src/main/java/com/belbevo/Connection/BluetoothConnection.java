/*
 * Opens an RFCOMM socket to a Bluetooth device, chosen by address and channel, and uses its
 * streams for raw writes and reads that fill a whole buffer. A state field tracks the socket's
 * lifecycle. connect(address, channel) only proceeds from DISCONNECTED, and close() always ends in
 * DISCONNECTED. The bConnecting flag lets close() wait briefly for a connect attempt that is still
 * running. The no-argument connect() returns false, so callers must use the address and channel
 * overload. release() drops references without closing the socket.
 */
package com.belbevo.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.belbevo.Framework.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothConnection implements AiwiConnection, BluetoothConnectionInterface {
	
	private BluetoothSocket socket = null;
	private OutputStream output;
	private InputStream input;
	private BluetoothAdapter bluetoothAdapter;
	private ConnectionState state;
	public  String 			hostAddress;
    /**
     * True only while connect(address, channel) is running; close() polls it before closing the
     * socket.
     */
    private boolean         bConnecting = false;

	public BluetoothConnection() {
		state = ConnectionState.DISCONNECTED;
		// Null on devices without Bluetooth, in which case connect(address, channel) returns
		// false.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) {
			LogManager.ErrorLog(getClass(), "BluetoothConnection::BluetoothConnection , bluetoothAdapter is null");
		}
	}
	
	public void release() {
		bluetoothAdapter = null;
		socket = null;
		output = null;
		input = null;
	}

	@Override
	public boolean connect(String address, int channel) {
		// A call made while CONNECTING or CONNECTED returns false and leaves the current socket
		// untouched.
		if (state != ConnectionState.DISCONNECTED) {
			return false;
		}
		 
		if(bluetoothAdapter == null) {
			return false;
		}
		 
		state = ConnectionState.CONNECTING;
		try {
			bConnecting = true;
			BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(address.toUpperCase());
			// The insecure RFCOMM factory is taken by reflection; if lookup or invocation fails,
			// the catches below lead to the failure path.
			Method m = device.getClass().getMethod("createInsecureRfcommSocket",
					new Class[] { int.class });
			socket =  (BluetoothSocket) m.invoke(device, channel);
			if(socket != null) {
				// Blocks until the link is up; a refused or timed-out link throws IOException.
				socket.connect();
				output = socket.getOutputStream();
      		  	input = socket.getInputStream();
      		  	state = ConnectionState.CONNECTED;
      		  	this.hostAddress = address;
      		    bConnecting = false;
      		  	return true;
			}
		} catch (IOException e) {
	          LogManager.FrameworkLog(BluetoothConnection.class, e.getMessage());
	    } catch (SecurityException e) {
	    	  LogManager.FrameworkLog(BluetoothConnection.class, e.getMessage());
	    } catch (NoSuchMethodException e) {
	    	  LogManager.FrameworkLog(BluetoothConnection.class, e.getMessage());
	    } catch (IllegalArgumentException e) {
	    	  LogManager.FrameworkLog(BluetoothConnection.class, e.getMessage());
	    } catch (IllegalAccessException e) {
	    	  LogManager.FrameworkLog(BluetoothConnection.class, e.getMessage());
	    } catch (InvocationTargetException e) {
            LogManager.Debug(BluetoothConnection.class, e.getMessage());
	    } catch (NullPointerException e) {
            LogManager.Debug(BluetoothConnection.class, e.getMessage());
	    }
		// 连接失败，关闭 socket
        bConnecting = false;
		close();
		return false;
    }

	@Override
	public void write(byte[] data, int offset, int length, boolean isReliable)throws Exception {
		// With no open stream, the write is silently skipped; isReliable has no effect on
		// Bluetooth.
		if(output != null) {
			try {
			    output.write(data, offset, length);
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}

	}

	@Override
	public void read(byte[] data_packet, byte bCommand)  throws Exception
	{
		if(input != null && data_packet != null) {
			int iReadBytes = 0;
			// read 返回 -1 表示流已结束
			int  count = data_packet.length;
			
			// InputStream.read may return fewer bytes than asked, so the loop keeps going until
			// the buffer is full. For a 10-byte buffer, a first read of 4 bytes leaves count at 6,
			// and the next read starts at offset 4.
			while (count != 0) { // 循环到读取到与要读的字节一样长到数组为止
				iReadBytes = input.read(data_packet, 
						data_packet.length - count, count);
				if(iReadBytes == -1)
				{
					// End of stream returns quietly and leaves the buffer only partly filled.
					return;
				}
				count -= iReadBytes;
			}
			return;
		}
	}

	@Override
	public void close() {
        state = ConnectionState.DISCONNECTING;
        if (socket == null) {
            state = ConnectionState.DISCONNECTED;
            return;
        } else {
            try {

                int iCount = 0;
                LogManager.Debug(BluetoothConnection.class,  "Wait Bluetooth Connect flag ...");
                // Waits at most four 300 ms sleeps, about 1.2 s, then closes the socket even if
                // the connect attempt is still in progress.
                while (bConnecting) {
                    Thread.sleep(300);
                    iCount++;
                    if (iCount > 3) {
                        LogManager.Debug(BluetoothConnection.class, "warning:Bluetooth bConnecting == true");
                        break;
                    }
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ei) {
                // ignore
            }
            // The socket and state are reset even when closing threw.
            socket = null;
            state = ConnectionState.DISCONNECTED;
        }

    }


	@Override
	public boolean connect() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return state == ConnectionState.CONNECTED;
	}

	enum ConnectionState {
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED,
		EXCEPTION
	}

	@Override
	public RUdpConnection.ConnectionType getConnectionType() {
		return RUdpConnection.ConnectionType.BLUETOOTH;
	}
}
