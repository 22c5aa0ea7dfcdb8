/*
 * Tests the rules under the headband screens directly, without going through a screen. It covers
 * packet type lookup, byte layout of outgoing packets, how the UDP receiver turns a session packet
 * into a broadcast, raw EEG batch decoding in the Mente 2 receiver, the FFT band filter, battery
 * conversion, Wi-Fi network choice and priorities, trend values and the raw EEG CSV file. Services
 * are created through Robolectric and handed to the host, which tears them down. Private fields
 * are read by name with get.
 */
package com.selsadex.mentemobile;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.selsadex.mentemobile.businesslayer.BatteryMonitoring;
import com.selsadex.mentemobile.businesslayer.FFTMathematics;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.HeadbandConnector;
import com.selsadex.mentemobile.businesslayer.HeadbandReceiver;
import com.selsadex.mentemobile.businesslayer.PacketType;
import com.selsadex.mentemobile.businesslayer.RawEEGData;
import com.selsadex.mentemobile.businesslayer.SessionValuesCalculation;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.businesslayer.UDPPackets;
import com.selsadex.mentemobile.presentationlayer.Activity_Session_Mente2;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import standin.AppHost;
import standin.Headband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the headband screens rest on: packets, raw EEG decoding, band filter, battery, Wi-Fi, trend, CSV. */
public class RulesTest extends AppTest {

    /** A created service, which the host destroys after the test, freeing its port. */
    private <T extends android.app.Service> T service(Class<T> cls) {
        // Only onCreate runs and the service is not started, so tests call its methods directly.
        org.robolectric.android.controller.ServiceController<T> controller = Robolectric.buildService(cls).create();
        host.services.put(cls, controller);
        return controller.get();
    }

    @Test
    public void packetTypesAreLookedUpByValue() {
        // Value 10 maps to the session packet and the unsuccessful-upload type maps to 14. Value 0
        // has no type and must throw IllegalArgumentException; otherwise the AssertionError fails
        // the test.
        assertEquals(PacketType.SESSION_PACKET, PacketType.PacketTypeValue(10));
        assertEquals(14, PacketType.GetPacketTypeValue(PacketType.SESSION_UPLOADING_UNSUCCESSFUL_PACKET));
        try {
            PacketType.PacketTypeValue(0);
            throw new AssertionError("no packet type 0");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appPacketsHaveTheirFieldsAtTheirBytes() {
        // The start request is 64 bytes: type 9 at byte 0, the 15-character serial at bytes 1 to
        // 15, and zero at byte 16.
        byte[] start = UDPPackets.GetRequestStartSessionPacketData(MENTE3_SERIAL);
        assertEquals(64, start.length);
        assertEquals(9, start[0]);
        assertEquals(MENTE3_SERIAL, new String(start, 1, 15));
        assertEquals(0, start[16]);

        // The volume request puts type 7 at byte 0 and the volume itself at byte 16, right after
        // the serial.
        byte[] volume = UDPPackets.GetRequestVolumePacketData(MENTE3_SERIAL, 75);
        assertEquals(7, volume[0]);
        assertEquals(75, volume[16]);

        byte[] acknowledge = UDPPackets.GetDeviceDiscoveryAcknowledgePacketData(300, MENTE3_SERIAL, "token-1");
        assertEquals(2, acknowledge[0]);
        // The session id is written big-endian at bytes 16 to 19: 300 is 0x012C, which gives 0, 0,
        // 1, 0x2C. The token follows from byte 20.
        assertArrayEquals(new byte[]{0, 0, 1, 0x2C}, Arrays.copyOfRange(acknowledge, 16, 20));
        assertEquals("token-1", new String(acknowledge, 20, 7));

        byte[] config = UDPPackets.GetDeviceConfigPacketData("HomeNet", "secret", 2);
        // The config packet is 119 bytes. Its labelled fields start at bytes 0, 44 and 87, and the
        // security type byte sits at 100, right after the 13-character "SecurityType:" label that
        // starts at 87.
        assertEquals(119, config.length);
        assertEquals("NetworkSSID:HomeNet", new String(config, 0, 19));
        assertEquals("NetworkKey:secret", new String(config, 44, 17));
        assertEquals("SecurityType:", new String(config, 87, 13));
        assertEquals(2, config[100]);
    }

    @Test
    public void receiverBroadcastsWhatTheHeadbandPacketsSay() throws Exception {
        UDPPacketReceiver receiver = service(UDPPacketReceiver.class);
        Headband headband = new Headband(MENTE3_SERIAL);
        // A session packet is patched in place: byte 96 holds battery 61 and bytes 102 and 103
        // hold minutes 12 and seconds 34. Bytes 98 and 101, set to 1 and 2, are read as sensor 1
        // ok, sensor 2 not ok and audio jack not ok.
        byte[] session = headband.packet(Headband.SESSION);
        session[96] = 61;
        session[98] = 1;
        session[101] = 2;
        session[102] = 12;
        session[103] = 34;
        // ByteBuffer writes big-endian by default, and the receiver must read normalized beta at
        // byte 84 in that order to get 0.25.
        java.nio.ByteBuffer.wrap(session).putFloat(84, 0.25f);
        receiver.MonitorForPackets(new DatagramPacket(session, session.length, InetAddress.getLoopbackAddress(), 55556));
        // Type 99 matches no packet type, so it produces no broadcast, and exactly one broadcast
        // is expected.
        byte[] unknown = headband.packet(99);
        receiver.MonitorForPackets(new DatagramPacket(unknown, unknown.length, InetAddress.getLoopbackAddress(), 55556));
        headband.close();

        List<Intent> broadcasts = shadowOf(AppHost.app()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        assertEquals(PacketType.SESSION_PACKET, intent.getSerializableExtra("packetId"));
        assertEquals(MENTE3_SERIAL, intent.getStringExtra("serialNumber"));
        assertEquals(0.25f, intent.getFloatExtra("normalizedBeta", 0), 0);
        assertEquals(61, intent.getIntExtra("sessionBatteryPercentage", 0));
        assertTrue(intent.getBooleanExtra("sensor1Ok", false));
        assertFalse(intent.getBooleanExtra("sensor2Ok", true));
        assertFalse(intent.getBooleanExtra("audioJackOk", true));
        assertEquals(12, intent.getIntExtra("minutesIntoSession", 0));
        assertEquals(34, intent.getIntExtra("secondsPastTheMinutes", 0));
        // The IP address comes from the datagram's sender, loopback here.
        assertEquals("127.0.0.1", intent.getStringExtra("IPAddress"));
    }

    /** Runs one received packet through the Mente 2 receiver and gives its four channels. */
    @SuppressWarnings("unchecked")
    private static ArrayList<ArrayList<Short>> receive(HeadbandReceiver receiver, byte[] data) throws Exception {
        // Copies the bytes into the receiver's own buffer and sets its packet to that length, as a
        // real receive would, before processing. It returns the channel lists that processing
        // filled.
        byte[] buffer = (byte[]) get(receiver, "buffer");
        System.arraycopy(data, 0, buffer, 0, data.length);
        ((DatagramPacket) get(receiver, "packet")).setData(buffer, 0, data.length);
        receiver.ProcessRawPacketData();
        return (ArrayList<ArrayList<Short>>) get(receiver, "channels");
    }

    @Test
    public void rawEegBatchesAreFoundAndTheirTwelveBitSamplesDecoded() throws Exception {
        HeadbandReceiver receiver = service(HeadbandReceiver.class);
        byte[] data = new byte[400];
        // Three stray bytes, then batches whose channel A to D samples are 0xFFF, 0x800, 0x7FF and 2.
        int[] samples = {0xFFF, 0x800, 0x7FF, 2};
        // Each 8-byte batch holds four 2-byte samples. A high byte carries the 0x40 marker, the
        // channel number in bits 4 and 5 and the top 4 sample bits; the low byte carries the rest.
        // Starting at 3, batches start up to byte 387, so 49 fit in 400 bytes.
        for (int start = 3; start + 8 <= data.length; start += 8) {
            for (int channel = 0; channel < 4; channel++) {
                data[start + channel * 2] = (byte) (0x40 | channel << 4 | samples[channel] >> 8);
                data[start + channel * 2 + 1] = (byte) samples[channel];
            }
        }
        // Byte 0 gets channel D's bits without the 0x40 marker, and the start must still be found
        // at byte 3.
        data[0] = 0x30;
        assertEquals(3, receiver.GetStartIndex(data));
        ArrayList<ArrayList<Short>> channels = receive(receiver, data);
        assertEquals(49, channels.get(0).size());
        // Samples are signed 12-bit values: 0xFFF reads as -1, 0x800 as -2048 and 0x7FF as 2047.
        assertEquals(-1, (short) channels.get(0).get(0));
        assertEquals(-2048, (short) channels.get(1).get(0));
        assertEquals(2047, (short) channels.get(2).get(0));
        assertEquals(2, (short) channels.get(3).get(0));
        // (-1 - 2048 + 2047 + 2) / 4 truncates to 0.
        assertEquals(0.0, ((ArrayList<Double>) get(receiver, "averagedData")).get(0), 0);

        // Flipping bits 6 and 7 of channel C's high byte in the first batch breaks it. Running the
        // shortened packet through then leaves channel 0 with its previous 49 samples.
        data[3 + 4] ^= (byte) 0xC0;
        assertFalse("bits 6-7 must match across a batch", receiver.GoodBatchAt(data, 3));
        assertEquals(49, receive(receiver, Arrays.copyOf(data, 100)).get(0).size());
    }

    @Test
    public void bandFilterFindsATenHertzSineInAlpha() {
        ArrayList<Double> signal = new ArrayList<>();
        // 256 points of a 10 Hz sine sampled at 250 Hz. After the FFT, the alpha filter's
        // magnitude must exceed each other band's.
        for (int i = 0; i < 256; i++) {
            signal.add(100 * Math.sin(2 * Math.PI * 10 * i / 250.0));
        }
        Vector<Double> transformed = new Vector<>();
        for (double value : FFTMathematics.FFTMusic(signal, 256)) {
            transformed.add(value);
        }
        float alpha = FFTMathematics.FilterHiLowMusic(transformed, Activity_Session_Mente2.ActivityType.ALPHA, 250);
        for (Activity_Session_Mente2.ActivityType other : new Activity_Session_Mente2.ActivityType[]{
                Activity_Session_Mente2.ActivityType.BETA, Activity_Session_Mente2.ActivityType.DELTA, Activity_Session_Mente2.ActivityType.THETA}) {
            assertTrue(other + " below alpha", Math.abs(FFTMathematics.FilterHiLowMusic(transformed, other, 250)) < Math.abs(alpha));
        }
    }

    @Test
    public void batteryPercentageMapsTheRawReadingFromTwoPointFourToThreePointNineVolts() {
        BatteryMonitoring battery = new BatteryMonitoring();
        // Bytes 99 and 100 hold the reading big-endian, 0x4E20 here, which must give 74.67; a zero
        // reading gives -1.
        battery.buffer[99] = 0x4E;
        battery.buffer[100] = 0x20;
        assertEquals(74.67, battery.ProcessBatteryMonitoringValues(), 0.01);
        battery.buffer[99] = 0;
        battery.buffer[100] = 0;
        assertEquals(-1, battery.ProcessBatteryMonitoringValues(), 0);
    }

    @Test
    public void mente2SerialsOfTheFirstBatchesJoinTheSharedNetwork() throws Exception {
        WifiManager wifi = AppHost.app().getSystemService(WifiManager.class);
        // Pairs of serial and expected SSID. B1-70 and F1-10 join the shared "Mente2" network.
        // B1-201, F1-9, the non-numeric B1-X and a Mente 3 serial keep their own serial as the
        // network name.
        String[][] names = {{"MEN-02-B1-70", "Mente2"}, {"MEN-02-B1-201", "MEN-02-B1-201"}, {"MEN-02-F1-10", "Mente2"},
                {"MEN-02-F1-9", "MEN-02-F1-9"}, {"MEN-02-B1-X", "MEN-02-B1-X"}, {"MEN-03-B1-70", "MEN-03-B1-70"}};
        for (String[] name : names) {
            assertEquals(name[1], get(new HeadbandConnector(wifi, AppHost.app(), name[0]), "networkSSID"));
        }
    }

    /**
     * Saves the network with the SSID in quotes, as WifiManager stores it, and keeps the id that
     * addNetwork returns.
     */
    private static WifiConfiguration saved(WifiManager wifi, String ssid, int priority) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.priority = priority;
        configuration.networkId = wifi.addNetwork(configuration);
        return configuration;
    }

    /**
     * Gives -1 when no saved network has that SSID.
     */
    private static int priority(WifiManager wifi, String ssid) {
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration.priority;
            }
        }
        return -1;
    }

    @Test
    public void enablingTheHeadbandNetworkGivesItTheTopPriorityRenumberingWhenFull() {
        WifiManager wifi = AppHost.app().getSystemService(WifiManager.class);
        saved(wifi, "HomeNet", 40);
        saved(wifi, "Mente2", 5);
        HeadbandConnector connector = new HeadbandConnector(wifi, AppHost.app(), MENTE2_SERIAL);
        assertTrue(connector.EnableNetwork("Mente2"));
        // With the highest saved priority at 40, enabling Mente2 gives it 41.
        assertEquals(41, priority(wifi, "Mente2"));

        // Once a network holds 999998, enabling renumbers the priorities down to 0 for HomeNet, 2
        // for Office and 3 for Mente2, which keeps Mente2 on top. An SSID that already has its
        // quotes is accepted too.
        saved(wifi, "Office", 999998);
        assertTrue(connector.EnableNetwork("\"Mente2\""));
        assertEquals(0, priority(wifi, "HomeNet"));
        assertEquals(2, priority(wifi, "Office"));
        assertEquals(3, priority(wifi, "Mente2"));
        // A network that was never saved cannot be enabled, and an empty string stays empty
        // instead of becoming a pair of quotes.
        assertFalse(connector.EnableNetwork("Unknown"));
        assertEquals("", HeadbandConnector.ConvertToQuotedString(""));
    }

    @Test
    public void trendValuesAreTheFittedLineAtTheSessionsStartAndEnd() {
        ArrayList<Float> rising = new ArrayList<>(Arrays.asList(2f, 2.5f, 3f, 3.5f, 4f));
        ArrayList<Float> noisy = new ArrayList<>(Arrays.asList(1f, 3f, 1f, 3f, 1f));
        SessionValuesCalculation trend = new SessionValuesCalculation(rising, noisy, rising, noisy);
        // The rising series is exactly linear, so the fitted line gives its first and last values,
        // 2 and 4. In 1, 3, 1, 3, 1 the deviations cancel, so the slope is 0 and both ends equal
        // the mean, 1.8.
        assertEquals(2, trend.getPreAlphaValue(), 1e-9);
        assertEquals(4, trend.getPostAlphaValue(), 1e-9);
        assertEquals(1.8, trend.getPreBetaValue(), 1e-9);
        assertEquals(1.8, trend.getPostBetaValue(), 1e-9);
    }

    @Test
    public void rawEegCsvHasOneRowPerSampleOfTheShortestChannel() throws Exception {
        ArrayList<Short> a = new ArrayList<>(Arrays.asList((short) 1, (short) -2, (short) 3));
        ArrayList<Short> b = new ArrayList<>(Arrays.asList((short) 4, (short) 5));
        // a has 3 samples and b has 2, so only 2 rows are written. The file is named after the
        // session id 7.
        String path = RawEEGData.CreateSessionCSVFile(1, 7, "2026-12-15", a, b, a, b);
        assertEquals(new File(Helper.MENTE_BASE_PATH + "7.csv").getAbsolutePath(), path);
        // Appending adds the two rows of b after the first two.
        RawEEGData.AppendSessionCSVFile(b, b, b, b);
        assertEquals(Arrays.asList("1,4,1,4", "-2,5,-2,5", "4,4,4,4", "5,5,5,5"), Files.readAllLines(new File(path).toPath()));
        // A second file for the same session id gets "(0)" added instead of overwriting 7.csv.
        assertEquals(new File(Helper.MENTE_BASE_PATH + "7(0).csv").getAbsolutePath(),
                RawEEGData.CreateSessionCSVFile(1, 7, "2026-12-15", a, b, a, b));
    }
}
