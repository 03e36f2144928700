/*
 * PacketFireWall is a lazily created singleton holding two permission tables. The dynamic table is
 * keyed by "ip:port" and the fixed table by the bare IPv4 string, and a nonzero value grants
 * access. isIPv4Allowed consults the dynamic table first and then the fixed one, isServerAddress
 * checks only the fixed one, and removeIPv4 drops a dynamic entry. These three lock the singleton
 * instance while they work, whereas getDynamicIptables returns the live map itself.
 */
package com.garbevan.api.networklmpl.udp;

import java.util.HashMap;
import java.util.Map;

public class PacketFireWall {
	private static final boolean PACKET_FIREWALL_FUNCTION = true;
	private static PacketFireWall mPacketFireWall;
	private Map<String, Integer> mFixedIptables;
	private Map<String, Integer> mDynamicIptables;
	
	private static synchronized PacketFireWall getPacketFireWall()
	{
		// With the constant true the instance is created once and kept, so both tables
		// keep their entries between calls.
		if(!PACKET_FIREWALL_FUNCTION)
		{
			mPacketFireWall = null;
		}
		
		if( mPacketFireWall == null )
		{
			mPacketFireWall = new PacketFireWall();
			mPacketFireWall.mDynamicIptables = new HashMap<String, Integer>();
			mPacketFireWall.mFixedIptables = new HashMap<String, Integer>();
		}
		
		return mPacketFireWall;
	}
	
	public static PacketFireWall getInstance()
	{
		return getPacketFireWall();
	}
	
	public static Map<String, Integer> getDynamicIptables()
	{
		PacketFireWall to = getInstance();
		return to.mDynamicIptables;
	}
	
	private static String makeKey(String aIP4, int port) {
		return String.format("%s:%d", aIP4, port);
	}
	
	/**
	 * A dynamic entry allows one port only, while a fixed entry allows every port of that address.
	 * A missing or zero value counts as deny, and a zero dynamic value still falls through to the
	 * fixed table.
	 */
	public static boolean isIPv4Allowed(String aIPv4, int port)
	{
		PacketFireWall to = getInstance();
		synchronized (to) {
			boolean ret = false;
			
			//pDynamicIptablesがある場合
			int permit = 0;
			
			if( to.mDynamicIptables.containsKey( makeKey(aIPv4,port) ) )
			{
				permit = to.mDynamicIptables.get( makeKey(aIPv4,port) );
			}
			
			if(permit != 0)
			{
				ret = true;
			}
			else
			{
				//なければpFixedIptablesから許可/拒否を調べる
				permit = 0;
				
				if( to.mFixedIptables.containsKey( aIPv4 ) )
				{
					permit = to.mFixedIptables.get( aIPv4 );
				}
				
				if(permit != 0)
				{
					ret = true;
				}
			}
			
			return ret;
		}
	}

	public static boolean isServerAddress(String aIPv4)
	{
		PacketFireWall to = getInstance();
		synchronized (to) {
			boolean ret = false;
			
			//FixedIpTable
			//サーバーのアドレスかどうかを判定する
			int permit = 0;
			
			if( to.mFixedIptables.containsKey(aIPv4) )
			{
				permit = to.mFixedIptables.get(aIPv4);
			}
			
			if(permit != 0)
			{
				ret = true;
			}
			
			
			return ret;
		}
	}
	
	public static void removeIPv4(String aIPv4, int aPort)
	{
		PacketFireWall multiton = getInstance();
		synchronized (multiton) {
			// A null address or an absent key leaves the table unchanged.
			if( aIPv4 != null )
			{
				multiton.mDynamicIptables.remove( makeKey(aIPv4, aPort) );
			}
		}
	}
}
