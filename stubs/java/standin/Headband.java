// Stand-in for the Mente headbands (a device can't be had here). It only sends, on loopback, what
// the app's receivers parse, for the serial it is given: the Mente 3 protocol to UDP 55555
// (UDPPacketReceiver) and, for a Mente 2, raw EEG to UDP 17216 (HeadbandReceiver) and battery
// readings to UDP 55555 (BatteryMonitoring). The app's own packets go to UDP 55556, which the app
// binds itself, so they are checked where they land. The band values and the raw EEG come from
// sine waves it computes.
// Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Headband [-Dheadband=mente2] [-Dserial=...]
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Headband implements AutoCloseable {

    public static final int UDP_PORT = 55555;
    public static final int RAW_EEG_PORT = 17216;
    public static final int SAMPLE_RATE = 250;

    // Packet ids of the Mente 3 protocol, as PacketType numbers them.
    public static final int DISCOVERY = 1, PRE_SESSION_UPLOADING = 3, PRE_SESSION_DONE = 4, DIAGNOSTIC_RESULTS = 6,
            VOLUME = 8, SESSION = 10, POST_SESSION_UPLOADING = 11, POST_SESSION_DONE = 12, SESSION_ERROR = 13,
            UPLOADING_UNSUCCESSFUL = 14;

    private final String serialNumber;
    private final DatagramSocket socket;
    private long samplesSent;
    private int batchMarker;

    public Headband(String serialNumber) throws IOException {
        this.serialNumber = serialNumber;
        socket = new DatagramSocket();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void send(byte[] data, int port) {
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 104-byte Mente 3 packet: the id at byte 0, the 15-byte serial at bytes 1-15. */
    public byte[] packet(int packetId) {
        byte[] data = new byte[104];
        data[0] = (byte) packetId;
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, data, 1, Math.min(serial.length, 15));
        return data;
    }

    /** Sends a packet that carries only its id and the serial (discovery, uploads, error). */
    public void send(int packetId) {
        send(packet(packetId), UDP_PORT);
    }

    /** Diagnostic results: test flags (non-zero meaning passed) and the battery percentage. */
    public void sendDiagnostics(boolean noiseOk, boolean signalOk, boolean biasOk, int batteryPercentage) {
        byte[] data = packet(DIAGNOSTIC_RESULTS);
        data[16] = (byte) (noiseOk ? 1 : 0);
        data[17] = (byte) (signalOk ? 1 : 0);
        data[18] = (byte) (biasOk ? 1 : 0);
        data[19] = (byte) batteryPercentage;
        send(data, UDP_PORT);
    }

    public void sendVolume(int volumePercentage) {
        byte[] data = packet(VOLUME);
        data[16] = (byte) volumePercentage;
        send(data, UDP_PORT);
    }

    /**
     * The normalized alpha, beta, delta and theta at a second of the session: four band powers
     * that rise and fall as slow sine waves, each divided by their sum.
     */
    public static float[] bandValues(int secondOfSession) {
        double t = secondOfSession;
        double[] power = {
                1.0 + 0.5 * Math.sin(t / 60.0),
                0.8 + 0.3 * Math.sin(t / 45.0 + 1),
                0.6 + 0.2 * Math.sin(t / 90.0 + 2),
                0.7 + 0.25 * Math.sin(t / 30.0 + 3)};
        double sum = power[0] + power[1] + power[2] + power[3];
        return new float[]{(float) (power[0] / sum), (float) (power[1] / sum), (float) (power[2] / sum), (float) (power[3] / sum)};
    }

    /** A session packet at the given time into the session; statuses 0 mean fine. */
    public void sendSession(int minutes, int seconds, int batteryPercentage) {
        byte[] data = packet(SESSION);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        float[] bands = bandValues(minutes * 60 + seconds);
        for (int i = 0; i < 4; i++) {
            buffer.putFloat(80 + 4 * i, bands[i]);
        }
        data[96] = (byte) batteryPercentage;
        data[102] = (byte) minutes;
        data[103] = (byte) seconds;
        send(data, UDP_PORT);
    }

    /**
     * The Mente 2 raw EEG sample of a channel at a time: delta, theta, alpha and beta sine waves
     * (2, 6, 10 and 20 Hz) in 12-bit counts.
     */
    public static int rawSample(int channel, double seconds) {
        double value = 300 * Math.sin(2 * Math.PI * 2 * seconds) + 200 * Math.sin(2 * Math.PI * 6 * seconds)
                + 500 * Math.sin(2 * Math.PI * 10 * seconds + channel) + 150 * Math.sin(2 * Math.PI * 20 * seconds);
        return (int) Math.round(value);
    }

    /**
     * A 400-byte Mente 2 packet: 50 batches of four 2-byte words, high byte first, one word per
     * channel. In the high byte, bits 6-7 mark the batch (the same in its four words), bits 4-5
     * hold the channel and bits 0-3 the top of the 12-bit two's-complement sample.
     */
    public byte[] rawEegPacket() {
        byte[] data = new byte[400];
        for (int batch = 0; batch < 50; batch++) {
            double seconds = (double) samplesSent++ / SAMPLE_RATE;
            batchMarker = (batchMarker + 1) % 4;
            for (int channel = 0; channel < 4; channel++) {
                int sample = rawSample(channel, seconds) & 0xFFF;
                data[batch * 8 + channel * 2] = (byte) ((batchMarker << 6) | (channel << 4) | (sample >> 8));
                data[batch * 8 + channel * 2 + 1] = (byte) sample;
            }
        }
        return data;
    }

    public void sendRawEeg() {
        send(rawEegPacket(), RAW_EEG_PORT);
    }

    /** A Mente 2 battery packet: the raw reading at bytes 99-100, high byte first. */
    public void sendBattery(int rawReading) {
        byte[] data = new byte[110];
        data[99] = (byte) (rawReading >> 8);
        data[100] = (byte) rawReading;
        send(data, UDP_PORT);
    }

    public static void main(String[] args) throws Exception {
        String mode = System.getProperty("headband", "mente3");
        Headband headband = new Headband(System.getProperty("serial", mode.equals("mente2") ? "MEN-02-B1-70" : "MEN-03-A1-00042"));
        if (mode.equals("mente2")) {
            System.out.println("Mente 2 stand-in: raw EEG to UDP " + RAW_EEG_PORT + ", battery to UDP " + UDP_PORT);
            for (int packet = 0; ; packet++) {
                headband.sendRawEeg();
                if (packet % 25 == 0) {
                    headband.sendBattery(20000);
                }
                Thread.sleep(1000 * 50 / SAMPLE_RATE);
            }
        }
        System.out.println("Mente 3 stand-in: discovery, uploads, diagnostics, volume, a session, to UDP " + UDP_PORT);
        for (int i = 0; i < 10; i++) {
            headband.send(DISCOVERY);
            Thread.sleep(500);
        }
        headband.send(PRE_SESSION_DONE);
        Thread.sleep(1000);
        headband.sendDiagnostics(true, true, true, 80);
        Thread.sleep(1000);
        for (int i = 0; i < 10; i++) {
            headband.sendVolume(75);
            Thread.sleep(500);
        }
        for (int second = 0; second < 120; second++) {
            headband.sendSession(second / 60, second % 60, 80);
            Thread.sleep(1000);
        }
        headband.send(POST_SESSION_UPLOADING);
        Thread.sleep(2000);
        headband.send(POST_SESSION_DONE);
        headband.close();
    }
}
