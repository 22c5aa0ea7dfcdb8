/*
 * A background service that receives headband readings over UDP and rebroadcasts them inside the
 * app. onCreate prepares one sample list per channel and the broadcast intent, and binds the
 * socket on Helper.SERVER_PORT. onStartCommand starts a thread that, while the running flag is
 * set, blocks on receive, then parses the packet and broadcasts the result. Parsing checks the
 * packet size, finds the first well-formed 8-byte batch, turns byte pairs into 16-bit words and
 * keeps whole groups of four. It then decodes each 12-bit sample into the channel lists and
 * averages the channels. The buffer, packet, channel lists and averages are shared and overwritten
 * for every packet.
 */
package com.selsadex.mentemobile.businesslayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Vector;

public class HeadbandReceiver extends Service {
    private static final String LOG_TAG = "Headband Receiver";
    public static final String HEADBAND_RECEIVER_ACTION = "com.menteheadband.broadcast.reading";
    /**
     * Assigned by HeadbandConnector just before it starts this service.
     */
    public static Intent HEADBAND_RECEIVER_SERVICE;
    Intent headbandReceiverIntent;
    /**
     * Cleared and refilled for each accepted packet; indexes 0 to 3 are read directly elsewhere,
     * so at least four lists must exist.
     */
    ArrayList<ArrayList<Short>> channels = new ArrayList<ArrayList<Short>>();
    ArrayList<Double> averagedData = new ArrayList<Double>();
    /**
     * Volatile because the receive thread reads it while onDestroy writes it from the service's
     * main thread.
     */
    volatile boolean isUDPServerRunning = false;


    DatagramSocket socket;
    /**
     * Shared with packet, so each receive overwrites it; a datagram longer than 1024 bytes is cut
     * to this size.
     */
    byte[] buffer = new byte[1024];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "HeadbandReceiver Created");
        //initialise channels
        for (int i = 0; i < Helper.NUMBER_OF_CHANNELS; i++)
            channels.add(new ArrayList<Short>());
        headbandReceiverIntent = new Intent(HEADBAND_RECEIVER_ACTION);
        headbandReceiverIntent.setPackage(getPackageName());

        try {
            // If binding fails, for example because the port is taken, the flag stays false and
            // the receive loop never runs.
            socket = new DatagramSocket(Helper.SERVER_PORT);
            socket.setReuseAddress(true);

            isUDPServerRunning = true;
        } catch (SocketException e) {
            e.printStackTrace();
            isUDPServerRunning = false;
        }

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // onDestroy closes the socket, which makes a blocked receive throw an IOException;
                // it is logged and the cleared flag then ends the loop.
                while (isUDPServerRunning) {
                    try {
                        //receive data from socket
                        socket.receive(packet); //socket.receive will block until packet is available.
                        ProcessRawPacketData();
                        // Runs even when processing rejected the packet, so the lists from the
                        // last accepted packet are broadcast again.
                        SendPacketData();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "HeadbandReceiver Destroyed");

        isUDPServerRunning = false;
        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    private void SendPacketData() {

        try {
            int sizeA = channels.get(0).size();
            int sizeB = channels.get(1).size();
            int sizeC = channels.get(2).size();
            int sizeD = channels.get(3).size();

            // Nothing is broadcast until every channel holds at least one sample, such as before
            // the first accepted packet.
            if(sizeA == 0 || sizeB == 0 || sizeC == 0 || sizeD == 0) {return;}

            headbandReceiverIntent.putExtra("RawEEGChannelA", channels.get(0));
            headbandReceiverIntent.putExtra("RawEEGChannelB", channels.get(1));
            headbandReceiverIntent.putExtra("RawEEGChannelC", channels.get(2));
            headbandReceiverIntent.putExtra("RawEEGChannelD", channels.get(3));
            headbandReceiverIntent.putExtra("AveragedData", averagedData);
            sendBroadcast(headbandReceiverIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, "SendBroadcastError - Message failed");
        }
    }

    private int GetMinimumSize(ArrayList<ArrayList<Short>> channels) {
        int channelASize = channels.get(0).size();
        int channelBSize = channels.get(1).size();
        int channelCSize = channels.get(2).size();
        int channelDSize = channels.get(3).size();
        // Averaging covers only the indexes present in all four channels.
        int minimumSize = Math.min(Math.min(channelASize, channelBSize), Math.min(channelCSize, channelDSize));
        return minimumSize;
    }

    public void AveragingChannels() {
        try {
            averagedData.clear();
            int size = GetMinimumSize(channels);
            for (int i = 0; i < size; i++) {
                short valueChannelA = channels.get(0).get(i);
                short valueChannelB = channels.get(1).get(i);
                short valueChannelC = channels.get(2).get(i);
                short valueChannelD = channels.get(3).get(i);
                // Samples 1, 2, 2, 2 sum to 7 and give 1.75.
                averagedData.add((valueChannelA + valueChannelB + valueChannelC + valueChannelD) / 4.0);
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(LOG_TAG, "IndexOutOfRange - " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void ProcessRawPacketData() {
        try {
            byte[] rawPacketData = GetPacketData();

            if (rawPacketData.length == 0) {
                Log.e(LOG_TAG, "Packet received is empty.");
            }
            else if (rawPacketData.length == 400 || rawPacketData.length == 416 || rawPacketData.length == 832) {

                /* Finds where the first well-formed batch starts in the data stream */
                int startIndex = GetStartIndex(rawPacketData);

                // A negative value means no 8-byte window matched the tag pattern, so the packet
                // is dropped.
                if (startIndex >= 0) { // if theres no error in packet received. Process data further

                    short[] receivedIntArray = ConvertByteArray(rawPacketData, startIndex);

                    PopulateChannels(GetValidInputs(receivedIntArray));

                    AveragingChannels();
                }
                else
                    Log.e(LOG_TAG, "Data stream is corrupted. Try restarting the device.");

            } else {
                Log.e(LOG_TAG, "Packet size received is invalid. Raw Packet Data size is :" + rawPacketData.length);
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    private short[] ConvertByteArray(byte[] receivedData, int startIndex) {
        // An odd byte count after the start drops the last byte: 400 bytes starting at 3 give 397
        // / 2 = 198 words.
        short[] convertedArray = new short[(receivedData.length - startIndex) / 2];

        for (int i = startIndex, j = 0; j < convertedArray.length; j++) {
            // Swapping the bytes and reading them little-endian gives a big-endian word, so bytes
            // 0x12, 0x34 become 0x1234.
            byte[] switchedBytes = {receivedData[i + 1], receivedData[i]};
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(switchedBytes[0]);
            bb.put(switchedBytes[1]);
            convertedArray[j] = bb.getShort(0);
            i += 2;
        }
        return convertedArray;
    }

    private Short[] GetValidInputs(short[] inputSamples) {

        Vector<Short> validInsList = new Vector<>();

        // Only complete groups of four are kept: from 198 words, 49 groups give 196 values and the
        // last two are dropped.
        for (int i = 0; i + 3 < inputSamples.length; i += 4) {
            validInsList.add(inputSamples[i]);
            validInsList.add(inputSamples[i + 1]);
            validInsList.add(inputSamples[i + 2]);
            validInsList.add(inputSamples[i + 3]);
        }

        Short[] validArray = new Short[validInsList.size()];

        return validInsList.toArray(validArray);
    }

    private void PopulateChannels(Short[] inputArray) {

        for (ArrayList<Short> channel : channels)
            channel.clear();

        for (int i = 0; i < inputArray.length; i++) {

            // 12-bit two's complement sample
            short data_element = (short) (inputArray[i] & 0xFFF);
            // Bit 11 is the sign: 0xFFF gives ~4095 + 1 = -4095, masked to 1, so the sample is -1;
            // 0x800 becomes -2048.
            if ((data_element & (1 << 11)) != 0)
                data_element = (short) -((~data_element + 1) & 0xFFF);
            // Sample i goes to channel i modulo the channel count, so with four channels each
            // group fills A, B, C and D in order.
            channels.get(i % Helper.NUMBER_OF_CHANNELS).add(data_element);
        }
    }

    public int GetStartIndex(byte[] inputData) {
        // Steps one byte at a time, so the start may be odd and the word pairing then follows that
        // offset.
        for (int i = 0; i < inputData.length; i++)
            if (GoodBatchAt(inputData, i))
                return i;

        return -1;
    }

    public boolean GoodBatchAt(byte[] inputData, int ii) {
        boolean v = false;

        // Four words need 8 bytes. In the high bytes at offsets 0, 2, 4 and 6, the 0x30 bits must
        // count 0, 1, 2 and 3 in order.
        if ((ii + 8) > inputData.length)
            return false;
        else if ((inputData[ii + 0] & 0x30) != 0x00)
            return false;
        else if ((inputData[ii + 2] & 0x30) != 0x10)
            return false;
        else if ((inputData[ii + 4] & 0x30) != 0x20)
            return false;
        else if ((inputData[ii + 6] & 0x30) != 0x30)
            return false;
        else {
            v = true;
            // The 0xC0 bits of those four high bytes must also be equal for the batch to count as
            // good.
            v &= (inputData[ii + 0] & 0xC0) == (inputData[ii + 2] & 0xC0);
            v &= (inputData[ii + 0] & 0xC0) == (inputData[ii + 4] & 0xC0);
            v &= (inputData[ii + 0] & 0xC0) == (inputData[ii + 6] & 0xC0);
            return v;
        }
    }


    public byte[] GetPacketData() {
        // Copies only the received length, because the shared buffer is overwritten by the next
        // receive.
        byte[] actualPacketData = new byte[packet.getLength()];
        System.arraycopy(buffer, 0, actualPacketData, 0, packet.getLength());
        return actualPacketData;
    }

}
