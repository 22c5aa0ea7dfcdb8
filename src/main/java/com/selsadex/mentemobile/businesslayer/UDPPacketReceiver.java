/*
 * Runs as a started Android service that listens for UDP datagrams on a fixed port. It decodes
 * each datagram by its first byte into a PacketType and rebroadcasts the decoded fields as extras
 * on a package-scoped Intent. onCreate opens the socket and sets the running flag. onStartCommand
 * launches a background loop that receives into one shared 104-byte buffer and hands each datagram
 * to MonitorForPackets. onDestroy clears the flag and closes the socket so the loop ends. Every
 * packet carries an id at byte 0 and a 15-byte serial at bytes 1..15, with the type-specific
 * payload starting at byte 16.
 */
package com.selsadex.mentemobile.businesslayer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UDPPacketReceiver extends Service {

    private final int PacketIdByteIndex = 0;

    private final int SerialNumberByteIndex = 1;
    private final int SerialNumberLength = 15;

    /**
     * Offsets from 16 onward overlap between packet types, so which meaning a byte has depends
     * only on the packet id read at byte 0.
     */
    private final int DeviceDiscoveryAcknowledgeSessionIdByteIndex = 16;
    private final int DeviceDiscoveryAcknowledgeSessionIdLength = 4;

    private final int DeviceDiscoveryAcknowledgeTokenByteIndex = 20;
    private final int DeviceDiscoveryAcknowledgeTokenLength = 35;

    private final int DiagnosticsResultsNoiseByteIndex = 16;
    private final int DiagnosticsResultsSignalByteIndex = 17;
    private final int DiagnosticsResultsBiasByteIndex = 18;
    private final int DiagnosticsResultsBatteryPercentageByteIndex = 19;

    private final int RequestVolumeDeviceVolumePercentageByteIndex = 16;

    private final int VolumeDeviceVolumePercentageByteIndex = 16;

    /**
     * Each waveform value is a 4-byte float laid out channel by channel, so offsets step by 4; for
     * example, channel 2 alpha sits at 16 + 4 * 4 = 32.
     */
    private final int SessionChannel1AlphaByteIndex = 16;
    private final int SessionChannel1BetaByteIndex = 20;
    private final int SessionChannel1DeltaByteIndex = 24;
    private final int SessionChannel1ThetaByteIndex = 28;
    private final int SessionChannel2AlphaByteIndex = 32;
    private final int SessionChannel2BetaByteIndex = 36;
    private final int SessionChannel2DeltaByteIndex = 40;
    private final int SessionChannel2ThetaByteIndex = 44;
    private final int SessionChannel3AlphaByteIndex = 48;
    private final int SessionChannel3BetaByteIndex = 52;
    private final int SessionChannel3DeltaByteIndex = 56;
    private final int SessionChannel3ThetaByteIndex = 60;
    private final int SessionChannel4AlphaByteIndex = 64;
    private final int SessionChannel4BetaByteIndex = 68;
    private final int SessionChannel4DeltaByteIndex = 72;
    private final int SessionChannel4ThetaByteIndex = 76;
    private final int SessionNormalizedAlphaByteIndex = 80;
    private final int SessionNormalizedBetaByteIndex = 84;
    private final int SessionNormalizedDeltaByteIndex = 88;
    private final int SessionNormalizedThetaByteIndex = 92;
    private final int SessionWaveformDataByteLength = 4;
    /**
     * The single-byte status fields follow the last normalized float, which ends at 92 + 4 = 96:
     * battery at 96, sensors 1 to 4 at 97 to 100, then the audio jack at 101.
     */
    private final int SessionSessionPacketBatteryPercentageByteIndex = 96;
    private final int SessionSensor1StatusByteIndex = 97;
    private final int SessionSensor2StatusByteIndex = 98;
    private final int SessionSensor3StatusByteIndex = 99;
    private final int SessionSensor4StatusByteIndex = 100;
    private final int SessionAudioJackStatusByteIndex = 101;
    private final int SessionMinutesIntoSessionByteIndex = 102;
    private final int SessionSecondsPastTheMinutesByteIndex = 103;
    private final int SessionSecondsPastTheMinutesByteLength = 2;

    public static final String BROADCAST_ACTION = "com.menteheadband.broadcast.udpservice";
    public static final String LOG_TAG = UDPPacketReceiver.class.getName();
    public static Intent UDP_SERVICE;
    /**
     * One Intent is reused for every broadcast, so extras put for one packet type stay on it and
     * are also present in later broadcasts of other types.
     */
    Intent intent;
    DatagramSocket socket;
    /**
     * Sized so that index 103, the last session field read, fits; datagrams longer than 104 bytes
     * are cut to this length by receive.
     */
    byte[] bytes = new byte[104];
    DatagramPacket packet;
    /**
     * Volatile because onCreate and onDestroy write it on the service's main thread while the
     * receive loop reads it on its own thread.
     */
    volatile boolean isUDPProtocolRunning = false;

    /**
     * The packet is bound to the shared bytes array here, so every receive overwrites the same
     * buffer.
     */
    public UDPPacketReceiver(){
        packet = new DatagramPacket(bytes, bytes.length);
    }

    public void onCreate() {
        intent = new Intent(BROADCAST_ACTION);
        // Restricting the Intent to this app's package keeps the broadcasts from reaching
        // receivers in other apps.
        intent.setPackage(getPackageName());
        try {
            socket = new DatagramSocket(Helper.UDP_PACKET_RECEIVE_PORT);
            // The 2-second timeout makes receive return regularly with SocketTimeoutException, so
            // the loop can recheck isUDPProtocolRunning instead of blocking indefinitely.
            socket.setSoTimeout(2000);
            socket.setReuseAddress(true);

            isUDPProtocolRunning = true;
        } catch (SocketException e)
        {
            e.printStackTrace();
            // When the socket cannot be opened, the flag stays false, so any loop started later
            // exits at once and nothing is received.
            isUDPProtocolRunning = false;
        }
    }

    public void onDestroy() {

        super.onDestroy();

        // The flag is cleared before the socket is closed, so a receive interrupted by the close
        // ends in the generic catch and the loop then sees false and stops.
        this.isUDPProtocolRunning = false;

        if (socket != null) {
            socket.disconnect();
            if (!socket.isClosed()) {
                socket.close();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        // Each start command launches another reader thread, and all of them share the one socket,
        // packet and buffer; timeouts are only logged and the loop keeps going.
        Runnable r = new Runnable() {
            public void run() {
                while (isUDPProtocolRunning) {
                    try {
                        socket.receive(packet);
                        // Parsing runs on the same thread before the next receive, so that thread
                        // never overwrites the buffer while it is still decoding the current
                        // datagram.
                        MonitorForPackets(packet);
                    } catch (SocketTimeoutException ex) {
                        Log.e("Socket Timeout", "Socket timed out");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    /**
     * Reads every field at a fixed offset from getData, which returns the whole backing buffer;
     * bytes past the current datagram's length still hold data from earlier, longer packets.
     */
    public void MonitorForPackets(DatagramPacket packet) {
        byte[] bytes = packet.getData();

        Log.e(LOG_TAG, Helper.bytesToHex(bytes));

        try {
            PacketType packetType = GetPacketType(bytes);
            String serialNumber = GetSerialNumber(bytes);

            // Every handled case puts packetId, serialNumber and the sender's IPAddress, adds any
            // type-specific extras, then broadcasts; ids without a case are dropped silently.
            switch (packetType) {
                case DEVICE_DISCOVERY_PACKET: {

                    Log.i(LOG_TAG, "Device Discovery");

                    intent.putExtra("packetId", PacketType.DEVICE_DISCOVERY_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    Log.i("Packet Data", "Serial Number: " + serialNumber);

                    break;
                }
                case PRE_SESSION_UPLOADING_RAW_EEG_PACKET: {
                    Log.i(LOG_TAG, "Pre Session Uploading Raw EEG");

                    intent.putExtra("packetId", PacketType.PRE_SESSION_UPLOADING_RAW_EEG_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    Log.i("Packet Data", "Serial Number: " + serialNumber);

                    break;
                }
                case PRE_SESSION_DONE_UPLOADING_RAW_EEG_PACKET: {
                    Log.i(LOG_TAG, "Pre Session Done Uploading Raw EEG");

                    intent.putExtra("packetId", PacketType.PRE_SESSION_DONE_UPLOADING_RAW_EEG_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    Log.i("Packet Data", "Serial Number: " + serialNumber);

                    break;
                }
                case DIAGNOSTIC_RESULTS_PACKET: {
                    Log.i(LOG_TAG, "Diagnostics Results");

                    // Here a nonzero byte means the test passed, which is the opposite of the
                    // session status bytes, where zero means OK.
                    boolean noiseTestOk = bytes[DiagnosticsResultsNoiseByteIndex] != 0;

                    boolean signalTestOk = bytes[DiagnosticsResultsSignalByteIndex] != 0;

                    boolean biasLeadOffOk = bytes[DiagnosticsResultsBiasByteIndex] != 0;

                    // Battery is one unsigned byte, so values range from 0 to 255; for example,
                    // 0x64 gives 100.
                    int diagnosticsBatteryPercentage = ConvertByteArrayToIntAt(bytes, DiagnosticsResultsBatteryPercentageByteIndex, 1);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("noiseTestOk", noiseTestOk);
                    intent.putExtra("signalTestOk", signalTestOk);
                    intent.putExtra("biasLeadOffOk", biasLeadOffOk);
                    intent.putExtra("diagnosticsBatteryPercentage", diagnosticsBatteryPercentage);
                    intent.putExtra("packetId", PacketType.DIAGNOSTIC_RESULTS_PACKET);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    Log.i("Packet Data", "Serial Number: " + serialNumber + ", NoiseOk: " + noiseTestOk + ", SignalOk: " + signalTestOk + ", BiasOk: " + biasLeadOffOk + ", Battery: " + diagnosticsBatteryPercentage + "%");

                    break;
                }
                case VOLUME_PACKET: {
                    Log.i(LOG_TAG, "Volume");

                    int deviceVolumePercentage = ConvertByteArrayToIntAt(bytes, VolumeDeviceVolumePercentageByteIndex, 1);

                    intent.putExtra("packetId", PacketType.VOLUME_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("deviceVolumePercentage", deviceVolumePercentage);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    Log.i("Packet Data", "Volume: " + deviceVolumePercentage + "%");

                    break;
                }
                case SESSION_PACKET: {

                    Log.i(LOG_TAG, "Session");

                    // Each normalized value is decoded as a 4-byte big-endian IEEE float starting
                    // at its offset.
                    float normalizedAlpha = ConvertByteArrayToFloatAt(bytes, SessionNormalizedAlphaByteIndex, 4);
                    float normalizedBeta = ConvertByteArrayToFloatAt(bytes, SessionNormalizedBetaByteIndex, 4);
                    float normalizedDelta = ConvertByteArrayToFloatAt(bytes, SessionNormalizedDeltaByteIndex, 4);
                    float normalizedTheta = ConvertByteArrayToFloatAt(bytes, SessionNormalizedThetaByteIndex, 4);
                    int sessionBatteryPercentage = ConvertByteArrayToIntAt(bytes, SessionSessionPacketBatteryPercentageByteIndex, 1);

                    Log.i("Packet Data", "NA: " + normalizedAlpha + ", NB: " + normalizedBeta + ", ND: " + normalizedDelta + ", NT: " + normalizedTheta + ", Battery: " + sessionBatteryPercentage + "%");

                    // A status byte of zero means the sensor is fine
                    boolean sensor1Ok = bytes[SessionSensor1StatusByteIndex] == 0;
                    boolean sensor2Ok = bytes[SessionSensor2StatusByteIndex] == 0;
                    boolean sensor3Ok = bytes[SessionSensor3StatusByteIndex] == 0;
                    boolean sensor4Ok = bytes[SessionSensor4StatusByteIndex] == 0;

                    Log.i("Packet Data", "S1: " + sensor1Ok + ", S2: " + sensor2Ok + ", S3: " + sensor3Ok + ", S4: " + sensor4Ok);

                    boolean audioJackOk = bytes[SessionAudioJackStatusByteIndex] == 0;
                    int minutesIntoSession = ConvertByteArrayToIntAt(bytes, SessionMinutesIntoSessionByteIndex, 1);
                    // The length argument is 2, but ConvertByteArrayToIntAt returns only the
                    // unsigned value of byte 103, so the result lies in 0..255.
                    int secondsPastTheMinutes = ConvertByteArrayToIntAt(bytes, SessionSecondsPastTheMinutesByteIndex, 2);

                    Log.i("Packet Data", "Audio OK: " + audioJackOk + ", Mins: " + minutesIntoSession + ", Secs: " + secondsPastTheMinutes);

                    intent.putExtra("normalizedAlpha", normalizedAlpha);
                    intent.putExtra("normalizedBeta", normalizedBeta);
                    intent.putExtra("normalizedDelta", normalizedDelta);
                    intent.putExtra("normalizedTheta", normalizedTheta);
                    intent.putExtra("sessionBatteryPercentage", sessionBatteryPercentage);
                    intent.putExtra("sensor1Ok", sensor1Ok);
                    intent.putExtra("sensor2Ok", sensor2Ok);
                    intent.putExtra("sensor3Ok", sensor3Ok);
                    intent.putExtra("sensor4Ok", sensor4Ok);
                    intent.putExtra("audioJackOk", audioJackOk);
                    intent.putExtra("minutesIntoSession", minutesIntoSession);
                    intent.putExtra("secondsPastTheMinutes", secondsPastTheMinutes);
                    intent.putExtra("packetId", PacketType.SESSION_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    break;
                }
                case POST_SESSION_UPLOADING_RAW_EEG_PACKET: {
                    Log.i(LOG_TAG, "Post Session Uploading Raw EEG");

                    intent.putExtra("packetId", PacketType.POST_SESSION_UPLOADING_RAW_EEG_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    break;
                }
                case POST_SESSION_DONE_UPLOADING_RAW_EEG_PACKET: {
                    Log.i(LOG_TAG, "Post Session Done Uploading Raw EEG");

                    intent.putExtra("packetId", PacketType.POST_SESSION_DONE_UPLOADING_RAW_EEG_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    break;
                }
                case SESSION_UPLOADING_UNSUCCESSFUL_PACKET: {
                    Log.i(LOG_TAG, "Unsuccessful Uploading Raw EEG");

                    intent.putExtra("packetId", PacketType.SESSION_UPLOADING_UNSUCCESSFUL_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    break;
                }
                case SESSION_ERROR_PACKET: {
                    Log.i(LOG_TAG, "Session Error");

                    intent.putExtra("packetId", PacketType.SESSION_ERROR_PACKET);

                    intent.putExtra("serialNumber", serialNumber);
                    intent.putExtra("IPAddress", packet.getAddress().getHostAddress());

                    sendBroadcast(intent);

                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex){
            // On any parsing exception the packet is logged and dropped, but extras already put
            // before the failure remain on the shared intent.
            Log.e(LOG_TAG, "Packet Parsing failed" + ex.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String GetSerialNumber(byte[] bytes) {
        return new String(bytes, SerialNumberByteIndex, SerialNumberLength);
    }

    private PacketType GetPacketType(byte[] bytes) {
        // The id is a signed Java byte, so PacketTypeValue receives values from -128 to 127; for
        // example, wire value 0xF0 arrives as -16.
        byte packetId = bytes[PacketIdByteIndex];

        return PacketType.PacketTypeValue(packetId);
    }

    private float ConvertByteArrayToFloatAt(byte[] bytes, int startIndex, int length) {
        // wrap sets the position to startIndex and getFloat reads 4 big-endian bytes from there;
        // for example, 3F 80 00 00 yields 1.0f, and a length below 4 throws
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, startIndex, length);

        return buffer.getFloat();
    }

    private int ConvertByteArrayToIntAt(byte[] bytes, int startIndex, int length) {
        byte[] rangeArray = Arrays.copyOfRange(bytes, startIndex, startIndex + length);

        // Only the first byte of the range is used, masked to unsigned, so 0xC8 gives 200 instead
        // of -56.
        return (rangeArray[0] & 0xFF);
    }
}
