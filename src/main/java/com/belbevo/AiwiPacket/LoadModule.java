/*
 * A plain holder for a module id, its version and a language byte.
 */
package com.belbevo.AiwiPacket;

public class LoadModule {
	
	public int moduleId;
	public int version;
	public byte lang;
	
	public LoadModule() {
		super();
	}

}
