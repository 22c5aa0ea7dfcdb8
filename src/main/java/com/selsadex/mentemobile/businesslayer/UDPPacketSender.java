/*
 * Repeatedly sends one shared payload by UDP to a single host, using static state.
 * InitializeUDPPacketSender binds the socket and records the target address. Callers then set
 * PACKET_DATA and call SendUDPPacketData, whose thread resends it every 500 ms until
 * StopSendingUDPPacketData clears the flag.
 */
package com.selsadex.mentemobile.businesslayer;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPPacketSender {

    private static final String LOG_TAG = "UDPPacketSender";

    static DatagramSocket serverSocket;

    static String IP_ADDRESS;

    /**
     * Volatile so the sending thread sees a stop request made from another thread.
     */
    public static volatile boolean SEND_DATA;

    public static byte[] PACKET_DATA;

    public static void InitializeUDPPacketSender(String ipAddress) {
        try {
            SEND_DATA = true;

            IP_ADDRESS = ipAddress;

            serverSocket = new DatagramSocket(Helper.UDP_PACKET_SEND_PORT);
            serverSocket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static void StopSendingUDPPacketData() {
        SEND_DATA = false;
    }

    public static void SendUDPPacketData() {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    while (SEND_DATA) {
                        try {
                            // The address and PACKET_DATA are read again on every pass, so
                            // assigning new values changes the next send without restarting the
                            // thread.
                            InetAddress ipAddress = InetAddress.getByName(IP_ADDRESS);
                            DatagramPacket sendPacket = new DatagramPacket(PACKET_DATA, PACKET_DATA.length, ipAddress, Helper.UDP_PACKET_SEND_PORT);
                            serverSocket.send(sendPacket);

                            Log.i(LOG_TAG, "Sent Packet: " + Helper.bytesToHex(PACKET_DATA));

                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            };

            Thread t = new Thread(r);
            t.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
