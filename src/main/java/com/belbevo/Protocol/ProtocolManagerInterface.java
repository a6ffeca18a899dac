/*
 * Package-private contract for setting a context and a ProtocolManagerCallback, connecting from a
 * ConnectionQRCode, disconnecting, releasing, and exposing the AiwiProtocol and AiwiConnection in
 * use.
 */
package com.belbevo.Protocol;

import android.content.Context;

import com.belbevo.Connection.AiwiConnection;
import com.belbevo.Connection.ConnectionQRCode;

interface ProtocolManagerInterface {
	abstract void setContext(Context c);
	abstract void setCallback(ProtocolManagerCallback c);
	abstract void release();

	abstract void connectToHost(Context context, ConnectionQRCode code);
	abstract void disconnect();

	abstract AiwiProtocol getProtocol();
	abstract AiwiConnection getConnection();
}
