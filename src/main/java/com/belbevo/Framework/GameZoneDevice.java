/*
 * Turns a tab-separated lobby string into a server record: the constructor reads cells tagged
 * "IP:", "Name:" and "ID:", splits the IP cell on commas and stamps the current time. Ports arrive
 * separately through setPorts and are read back by getFirstPort, while getIPs joins the stored
 * addresses.
 */
package com.belbevo.Framework;

import java.util.ArrayList;

public class GameZoneDevice {
	public int Echo = -1;
	private ArrayList<String> IPs = new ArrayList<String>();
	public String Ports = "";
	public long timeStamp = 0;
	public String ServerName = "";
	public String ServerID = "";
	public String LobbyInfo = "";
	
	public GameZoneDevice(int iEcho ,String sLobbyInfo){
		Echo = iEcho;
		LobbyInfo = sLobbyInfo;
		if (LobbyInfo == null){
			LobbyInfo = "";
		}
		
		IPs.clear();
		
		if (sLobbyInfo != null && sLobbyInfo.length() > 0){
			
			String sIPTag = "IP:";
			String sNameTag = "Name:";
			String sIDTag = "ID:";
			
			// The -1 limit keeps trailing empty cells; a repeated tag overwrites the earlier
			// value, so the last one wins.
			String[] saCell = sLobbyInfo.split("\t",-1);
			String sIPList = "";
			for(int i =0 ; i < saCell.length ; i++){
				if ( saCell[i].startsWith(sIPTag) == true){
					sIPList = saCell[i].substring(sIPTag.length());
				}else if ( saCell[i].startsWith(sNameTag) == true) {
					ServerName = saCell[i].substring(sNameTag.length());
				}else if ( saCell[i].startsWith(sIDTag) == true) {
					ServerID = saCell[i].substring(sIDTag.length());
				}
			}
			
			// The stamp is taken before the IP check, so a record with no IP still gets one.
			timeStamp = System.currentTimeMillis();
			
			if(sIPList.length() <= 0){
				LogManager.ErrorLog(this.getClass(), "GameZoneDevice::GameZoneDevice , sIP.length() <= 0");
				return;
			}
			
			if (sIPList != null)	//解析IP
			{
				String[] aryCell = sIPList.split(",",-1);
				for (int i = 0 ; i < aryCell.length; ++i)
				{
					// Empty entries are dropped, so "a,,b" stores only a and b.
					if ( aryCell[i] == null || aryCell[i].length() <= 0){
						continue;
					}
					IPs.add( aryCell[i]  );
					
				}
			}
			
			
		}
	}
	
	public void setPorts( String sPorts){
		if (sPorts == null || sPorts.length() <= 0 )
		{
			return ;
		}
		
		Ports = sPorts;
	}
	
	/**
	 * Skips an optional "P:" prefix and returns the first cell that parses, e.g. "P:x,8080" gives
	 * 8080; -1 means Ports is empty and -4 means no cell is a number.
	 */
	public int getFirstPort(){
		int iPort = -1;
		if( Ports.length()> 0 ){
			String sTag = "P:";
			String sTemp = Ports;
			if ( sTemp.startsWith(sTag) == true){
				sTemp = Ports.substring(sTag.length());
			}
			
			String[] aryCell = sTemp.split(",",-1);
			if (aryCell.length > 0){
				for( int i = 0; i < aryCell.length; i++){
					try{
						iPort = Integer.valueOf( aryCell[i] );
						return iPort;
					}catch(Exception e){
						continue;
					}
				}
				return -4;
			}else{
				return -2;
			}
		}
		return -1;		
	}
	
	public void setTimeStamp( long lTimeStamp )
	{
		timeStamp = lTimeStamp;
	}
	
	/**
	 * Joins with "|", e.g. [a, b] gives "a|b"; no IPs gives "".
	 */
	public String getIPs(){
		String sIPs = "";
		for (int i = 0 ; i < IPs.size(); i++){
			if ( i == 0 ){
				sIPs = IPs.get(i);
			}else{
				sIPs = sIPs +"|" + IPs.get(i);
			}
		}
		return sIPs;
	}
}
