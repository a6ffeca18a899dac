/*
 * Mutable pair of an integer status code and a result string.
 */
package com.belbevo.Framework;

public class ResultWebAPI {
	public int StatusCode = 0;
	public String Result = "";
    
	public ResultWebAPI() {
	}
}
