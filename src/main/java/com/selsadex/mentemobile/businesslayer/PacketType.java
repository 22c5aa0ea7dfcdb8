/*
 * Maps each packet kind to a fixed integer code, 1 through 14, and back again. PacketTypeValue
 * searches all the constants in turn. If a code matches none of them, such as 0 or 15, it throws
 * IllegalArgumentException rather than returning null.
 */
package com.selsadex.mentemobile.businesslayer;

public enum PacketType
{
	DEVICE_DISCOVERY_PACKET(1),
	DEVICE_DISCOVERY_ACKNOWLEDGE_PACKET (2),
	PRE_SESSION_UPLOADING_RAW_EEG_PACKET (3),
	PRE_SESSION_DONE_UPLOADING_RAW_EEG_PACKET (4),
	REQUEST_DIAGNOSTIC_RESULTS_PACKET (5),
	DIAGNOSTIC_RESULTS_PACKET (6),
	REQUEST_VOLUME_PACKET (7),
	VOLUME_PACKET (8),
	REQUEST_START_SESSION_PACKET (9),
	SESSION_PACKET (10),
	POST_SESSION_UPLOADING_RAW_EEG_PACKET (11),
	POST_SESSION_DONE_UPLOADING_RAW_EEG_PACKET (12),
	SESSION_ERROR_PACKET (13),
	SESSION_UPLOADING_UNSUCCESSFUL_PACKET (14);
	
	private int value;
	
	private PacketType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
	
	public static int GetPacketTypeValue(PacketType packetType)
	{
		return packetType.getValue();
	}
	
	public static PacketType PacketTypeValue(int value)
	{
	    for(PacketType packetType : PacketType.values())
	    {
	        if(packetType.value == value)
	        { 
	        	return packetType;
	        }
	    }
	    
	    throw new IllegalArgumentException("Packet Type not found.");
	}
}
