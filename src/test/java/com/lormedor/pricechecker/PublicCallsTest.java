/*
 * Calls Cs_UDP, LocalDBHelper and Funcs directly. A UDP datagram sent to the receive port must
 * come back as a local broadcast carrying the message and sender address, and a send must reach
 * the send port. Database bytes are copied to the app folder and back, and exported under a
 * timestamped name. Date text is formatted and parsed. Real sockets and files are used, with
 * polling loops where threads answer later.
 */
package com.lormedor.pricechecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Database copies, UDP messages and the date and folder helpers: public calls that no screen
 * makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void udpServerRebroadcastsDatagramsAndSendReachesPortSend() throws Exception {
        // Collects every broadcast with Cs_UDP's action; delivery happens on the main looper.
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Cs_UDP.NOTIFICATION));
        Cs_UDP udp = new Cs_UDP(app);
        udp.startUdpServer();
        byte[] data = "price 12".getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Cs_UDP.portRecieve);
        try (DatagramSocket out = new DatagramSocket()) {
            // The listener may not be bound yet, so the datagram is sent again every 100 ms, up to
            // 100 times, with the looper idled to deliver broadcasts.
            for (int tries = 0; received.isEmpty() && tries < 100; tries++) {
                out.send(packet);
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            udp.stopUDPServer();
            // One more datagram after stopping; the port must still be released afterwards.
            out.send(packet);
        }
        boolean portFreed = false;
        // Binding the receive port only succeeds once the server has let it go; it is retried
        // every 50 ms, up to 100 times.
        for (int tries = 0; !portFreed && tries < 100; tries++) {
            try (DatagramSocket again = new DatagramSocket(Cs_UDP.portRecieve)) {
                portFreed = true;
            } catch (SocketException stillListening) {
                Thread.sleep(50);
            }
        }
        assertTrue(portFreed);
        assertEquals("price 12", received.get(0).getStringExtra(Cs_UDP.Extra_msg));
        assertEquals("127.0.0.1", received.get(0).getStringExtra(Cs_UDP.Extra_sender_ip));

        // Listens on the send port on loopback with a 10 s timeout, so a lost datagram fails the
        // test instead of hanging it.
        try (DatagramSocket in = new DatagramSocket(Cs_UDP.portSend, InetAddress.getLoopbackAddress())) {
            in.setSoTimeout(10000);
            udp.SendBroadCast("127.0.0.1", "hello");
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            in.receive(answer);
            assertEquals("hello", new String(answer.getData(), 0, answer.getLength()));
        }
    }

    @Test
    public void databaseIsCopiedToAndFromTheAppFolder() throws Exception {
        File live = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases/" + LocalDBHelper.DB_NAME);
        File backup = new File(Funcs.appDir(), LocalDBHelper.App_NAME);
        // With no backup file yet, restore fails with a File Not Found toast.
        assertFalse(LocalDBHelper.restoreDb(app));
        assertEquals("File Not Found", ShadowToast.getTextOfLatestToast());

        live.getParentFile().mkdirs();
        Files.write(live.toPath(), new byte[]{1, 2, 3});
        assertTrue(LocalDBHelper.backupDb(app));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(backup.toPath()));

        // Changed bytes show that restore copies the backup over the live file.
        Files.write(backup.toPath(), new byte[]{4, 5});
        assertTrue(LocalDBHelper.restoreDb(app));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(live.toPath()));

        File exports = new File(Funcs.appDir(), "exports");
        assertTrue(LocalDBHelper.ExportDB("items", app.getPackageName(), exports.getPath()));
        File[] exported = exports.listFiles();
        // The export name must be items followed by a yyyy-MM-dd_HH-mm-ss stamp in parentheses and
        // .db.
        assertTrue(exported[0].getName().matches("items\\(\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\)\\.db"));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(exported[0].toPath()));
        live.delete();
    }

    @Test
    public void sqlDateTextRoundTripsAndAppFolderIsCreated() {
        // A leap day with seconds round-trips through both text forms; null formats as empty text.
        Calendar when = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 17, 5, 9);
        assertEquals("2024-02-29", Funcs.sqlDateToStr(when));
        assertEquals("2024-02-29 17:05:09", Funcs.sqlDatetimeToStr(when));
        assertEquals(when.getTime(), Funcs.sqlStrToDatetime("2024-02-29 17:05:09"));
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), Funcs.sqlStrToDate("2024-02-29"));
        assertEquals("", Funcs.sqlDateToStr(null));
        // Text in another layout parses to roughly now, within a minute, rather than failing.
        assertTrue(Math.abs(Funcs.sqlStrToDate("29/02/2024").getTime() - System.currentTimeMillis()) < 60000);

        File folder = new File(Funcs.appDir());
        // checkAppDir leaves the app folder as a directory directly under external storage.
        assertTrue(Funcs.checkAppDir(app));
        assertTrue(folder.isDirectory());
        assertEquals(Environment.getExternalStorageDirectory(), folder.getParentFile());
    }
}
