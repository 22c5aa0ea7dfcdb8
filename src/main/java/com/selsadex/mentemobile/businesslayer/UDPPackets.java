package com.selsadex.mentemobile.businesslayer;

import java.math.BigInteger;

/**
 * Builds fixed-size UDP payloads. New Java arrays are zero-filled, so any byte not written stays 0
 * and short fields end up zero-padded.
 */
public class UDPPackets
{

	/**
	 * Method to create Start Session packets.
	 * @param deviceNumber Serial number of the device.
	 * @return Returns the byte array of the given packet.
     */
	public static byte[] GetRequestStartSessionPacketData(String deviceNumber)
	{
		int maxPacketSize = 64; // Ensures all packets are of the maximum size

		byte[] udpPacketData = new byte[maxPacketSize];
		// The ID is copied at its BigInteger length, so it must be 0-127 to take exactly one byte
		// and leave byte 1 free for the serial.
		byte[] packetID = BigInteger.valueOf(PacketType.GetPacketTypeValue(PacketType.REQUEST_START_SESSION_PACKET)).toByteArray();
		// getBytes uses the platform default charset. A null serial throws NullPointerException,
		// and a serial over 63 bytes makes arraycopy throw IndexOutOfBoundsException.
		byte[] serialNumber = deviceNumber.getBytes();

		//Add all bytes to the packet
		System.arraycopy(packetID, 0, udpPacketData, 0, packetID.length); // Packet ID byte, byte 00
		System.arraycopy(serialNumber, 0, udpPacketData, 1,
				serialNumber.length); // Device serial number, string bytes, could be bytes 01-16

		return udpPacketData;
	}

	/**
	 * Method to create Request Device Results packet which contains the results obtained by the device since the start of the session.
	 * @param deviceNumber Serial number of the device.
	 * @return Returns the byte array of the given packet.
     */
	public static byte[] GetRequestDiagnosticsResultsPacketData(String deviceNumber)
	{
		int maxPacketSize = 64; // Ensures all packets are of the maximum size

		byte[] udpPacketData = new byte[maxPacketSize];
		byte[] packetID = BigInteger.valueOf(PacketType.GetPacketTypeValue(PacketType.REQUEST_DIAGNOSTIC_RESULTS_PACKET)).toByteArray();
		byte[] serialNumber = deviceNumber.getBytes();

		//Add all bytes to the packet
		System.arraycopy(packetID, 0, udpPacketData, 0, packetID.length); // Packet ID byte, byte 00
		System.arraycopy(serialNumber, 0, udpPacketData, 1,
				serialNumber.length); // Device serial number, string bytes, could be bytes 01-16

		return udpPacketData;
	}
	/**
	 * Method to create Request Volume packet which changes the volume of the audio sent to the device.
	 * @param deviceNumber Serial number of the device.
	 * @param volumePercentage Percentage value which corresponds to the volume of the audio which is sent to the device.
	 * @return Returns the byte array of the given packet.
     */
	public static byte[] GetRequestVolumePacketData(String deviceNumber, int volumePercentage) {
		int maxPacketSize = 64; // Ensures all packets are of the maximum size

		byte[] udpPacketData = new byte[maxPacketSize];
		byte[] packetID = BigInteger.valueOf(PacketType.GetPacketTypeValue(PacketType.REQUEST_VOLUME_PACKET)).toByteArray();
		byte[] serialNumber = deviceNumber.getBytes();
		// Written as minimal big-endian bytes: 50 gives the single byte 0x32 at byte 16, while 200
		// gives 0x00 0xC8 at bytes 16-17.
		byte[] volumeBytes = BigInteger.valueOf(volumePercentage).toByteArray();
		//Add all bytes to the packet
		System.arraycopy(packetID, 0, udpPacketData, 0, packetID.length); // Packet ID byte, byte 00
		System.arraycopy(serialNumber, 0, udpPacketData, 1,
				serialNumber.length); // Device serial number, string bytes, could be bytes 01-16
		// This copy runs after the serial, so a serial longer than 15 bytes loses its 16th byte to
		// the volume.
		System.arraycopy(volumeBytes, 0, udpPacketData,
				16, volumeBytes.length); //Volume, from byte 16
		return udpPacketData;
	}

	/**
	 * Method to create a Device Discovery Acknowledgement packet to the initial discovery packet sent by the device.
	 * @param serialNumberValue Serial number of the device.
	 * @param sessionNumberValue Session number for the current session.
	 * @param authChallengeResponse Authorisation challenge to validate the authenticity of the device and server connection.
     */
	public static byte[] GetDeviceDiscoveryAcknowledgePacketData(int sessionNumberValue, String serialNumberValue, String authChallengeResponse)
	{
		int maxPacketSize = 64; // Ensures all packets are of the maximum size

		byte[] udpPacketData = new byte[maxPacketSize];
		byte[] packetID = BigInteger.valueOf(PacketType.GetPacketTypeValue(PacketType.DEVICE_DISCOVERY_ACKNOWLEDGE_PACKET)).toByteArray();
		byte[] serialNumber = serialNumberValue.getBytes();
		byte[] bytes = new byte[4];
		// For example, 300 gives 0x01 0x2C, stored as 00 00 01 2C. An int never needs more than 4
		// bytes, so the copy always fits. For -1 the single byte 0xFF is stored as 00 00 00 FF,
		// not sign-extended.
		byte[] sessionNumberBytes = BigInteger.valueOf(sessionNumberValue).toByteArray();
		System.arraycopy(sessionNumberBytes, 0, bytes,
				bytes.length - sessionNumberBytes.length, sessionNumberBytes.length); // Right-align the session number in 4 bytes
		byte[] authenticationChallengeResponseKey = authChallengeResponse.getBytes();

		//Add all bytes to the packet
		System.arraycopy(packetID, 0, udpPacketData, 0, packetID.length); // Packet ID byte, byte 00
		System.arraycopy(serialNumber, 0, udpPacketData, 1,
				serialNumber.length); // Device serial number, string bytes, could be bytes 01-16
		// Written after the serial, so serial bytes beyond the 15th are overwritten here.
		System.arraycopy(bytes, 0, udpPacketData, 16, bytes.length); // Session number bytes, bytes 16-19
		// The response can use at most 44 bytes (20-63); a longer one throws.
		System.arraycopy(authenticationChallengeResponseKey, 0, udpPacketData,
				20, authenticationChallengeResponseKey.length); // Authentication challenge response key bytes, from byte 20

		return udpPacketData;
	}

	/**
	 * Method to populate a byte array with the device configuration packets.
	 * @param ssid name of the device's network.
	 * @param networkPassword Password of the device's network.
	 * @return Returns the byte array of the given packet.
     */
	public static byte[] GetDeviceConfigPacketData(String ssid, String networkPassword, int securityTypeValue)
	{
		// Layout: "NetworkSSID:" 0-11, SSID 12-43 (32 bytes), "NetworkKey:" 44-54, password 55-86
		// (32 bytes), "SecurityType:" 87-99, value from 100.
		int maxPacketSize = 119; // SSID and key sections, security type header at byte 87 followed by its value

		byte[] udpPacketData = new byte[maxPacketSize];
		byte[] networkSSIDHeaderBytes = "NetworkSSID:".getBytes();  //12 characters
		byte[] networkSSIDBytes = ssid.getBytes();
		byte[] networkKeyHeaderBytes = "NetworkKey:".getBytes(); // 11 characters
		byte[] networkPasswordBytes = networkPassword.getBytes();
		byte[] securityTypeHeaderBytes = "SecurityType:".getBytes(); // 13 characters
		byte[] securityTypeBytes = BigInteger.valueOf(securityTypeValue).toByteArray();

		System.arraycopy(networkSSIDHeaderBytes, 0, udpPacketData, 0, networkSSIDHeaderBytes.length);
		// An SSID over 32 bytes has its tail overwritten by the key header written next.
		System.arraycopy(networkSSIDBytes, 0, udpPacketData, networkSSIDHeaderBytes.length, networkSSIDBytes.length);
		System.arraycopy(networkKeyHeaderBytes, 0, udpPacketData, networkSSIDHeaderBytes.length + 32, networkKeyHeaderBytes.length);
		// The offset is 12 + 32 + 11 = 55. Password bytes past the 32nd are overwritten by the
		// security header at 87.
		System.arraycopy(networkPasswordBytes, 0, udpPacketData, networkSSIDHeaderBytes.length + 32 + networkKeyHeaderBytes.length,
				networkPasswordBytes.length);
		System.arraycopy(securityTypeHeaderBytes, 0, udpPacketData, 87, securityTypeHeaderBytes.length);
		// The value starts at 87 + 13 = 100. For example, 2 becomes the single byte 0x02 at byte
		// 100; an int takes at most 4 bytes, so bytes from 104 stay zero.
		System.arraycopy(securityTypeBytes, 0, udpPacketData, 87 + securityTypeHeaderBytes.length,
				securityTypeBytes.length);

		return udpPacketData;
	}



}
