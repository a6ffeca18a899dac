/*
 * Contract for connecting from a parsed ConnectionQRCode and setting a timeout.
 */
package com.belbevo.Connection;

import android.content.Context;

interface RUdpConnectionInterface
{
	public boolean connect(Context ctx, ConnectionQRCode qrCode);

	/**
	 * 欲設定的timeout時間
	 */
	public void setTimeout(int timeoutTime);
}
