/*
 * Listens for UDP datagrams on port 55555 and broadcasts a battery percentage worked out from each
 * one. onCreate binds the socket and sets the running flag. onStartCommand starts a thread that
 * loops: it receives into the shared buffer, converts the reading and sends the broadcast.
 * onDestroy clears the flag and closes the socket. The broadcast intent is limited to this app's
 * package.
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

public class BatteryMonitoring extends Service {

    public static final String BROADCAST_ACTION = "com.menteheadband.broadcast.batteryMonitoring";
    public static final int BATTERY_MONITORING_PORT = 55555;

    Intent intent;

    /**
     * It is volatile so the receive thread sees onDestroy clearing it. It stays false when binding
     * fails, so the loop never runs.
     */
    volatile boolean isUDPServerRunning = false;

    DatagramSocket socket;


    public byte[] buffer = new byte[110];
    DatagramPacket packet =
            new DatagramPacket(buffer, buffer.length);


    public BatteryMonitoring() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BatteryMonitoring.BROADCAST_ACTION);
        intent.setPackage(getPackageName());
        try {
            socket = new DatagramSocket(BATTERY_MONITORING_PORT);
            socket.setReuseAddress(true);
            isUDPServerRunning = true;
        } catch (SocketException e) {
            e.printStackTrace();
            isUDPServerRunning = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Runnable r = new Runnable() {
            public void run() {
                while (isUDPServerRunning) {
                    try {

                        // receive blocks until a datagram arrives. Closing the socket in onDestroy
                        // makes it throw, after which the loop sees the cleared flag and ends.
                        socket.receive(packet);
                        double percentageReading = ProcessBatteryMonitoringValues();
                        SendPacketData(percentageReading);
                    } catch (IOException e) {
                        Log.e("Receive Error", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isUDPServerRunning = false;

        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    private void SendPacketData(double percentageReading) {
        intent.putExtra("percentageReading", percentageReading);
        sendBroadcast(intent);
    }

    public double ProcessBatteryMonitoringValues() {


        byte[] batteryData;
        double percentageReading = 0;

        double minimumVoltage = 2.4;
        double maximumVoltage = 3.9;

        try {
            // Bytes 99 and 100 of the buffer hold the reading, with byte 99 as the high byte.
            batteryData = new byte[]{buffer[99], buffer[100]};
            short convertedByteArray = ConvertByteArray(batteryData);

            // A zero reading is reported as -1 instead of a percentage.
            if (convertedByteArray == 0) {
                percentageReading = -1;
            } else {
                // Example: bytes 0x45 and 0xEA give 17898, so 17898 × 11 × 16 / 1,000,000 ≈ 3.150
                // V, and (3.150 − 2.4) / 1.5 × 100 ≈ 50. The result is not clamped, so a reading
                // below 2.4 V is negative and one above 3.9 V exceeds 100.
                float voltageValue = (float) ((convertedByteArray * 11 * 16) / 1000000.0);
                percentageReading = ((voltageValue - minimumVoltage) / (maximumVoltage - minimumVoltage) * 100);
            }


        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }

        return percentageReading;
    }


    private short ConvertByteArray(byte[] batteryMonitoringPacketData) {
        // Swapping the bytes and then reading them little-endian makes the first array byte the
        // high byte. The result is a signed big-endian short, so values from 0x8000 up come out
        // negative.
        byte[] input = {batteryMonitoringPacketData[1], batteryMonitoringPacketData[0]}; //Switch the order of the bytes
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(input[0]);
        bb.put(input[1]);
        short shortVal = bb.getShort(0);
        return shortVal;
    }
}
