/*
 * Contract for an endpoint that can report its address as text.
 */
package com.belbevo.AiwiPacket;

interface IPEndPointInterface {
	public String getIp();
}
