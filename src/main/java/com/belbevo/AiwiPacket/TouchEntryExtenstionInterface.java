/*
 * Accessors for per-entry timestamp and pointer id.
 */
package com.belbevo.AiwiPacket;

interface TouchEntryExtenstionInterface {
	public void setTimestamp(long timestamp);
	public long getTimestamp();

	public void setPointerId(int pointerId);
	public int getPointerId();
}
