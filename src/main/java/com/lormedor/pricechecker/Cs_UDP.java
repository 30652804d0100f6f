/*
 * Sends and receives UDP text messages on background AsyncTasks. SendBroadCast sends one datagram
 * to portSend, either at a given host or, when none is given, at the broadcast address of a wlan0
 * or eth0 interface. startUdpServer listens on portRecieve and turns each received datagram into
 * an app broadcast Intent with action NOTIFICATION, carrying the text and the sender IP. It keeps
 * doing so until stopUDPServer clears the shared Server_Running flag. The Context passed to the
 * constructor is used for those broadcasts and for GetMsg toasts.
 */
package com.lormedor.pricechecker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Cs_UDP {
    /**
     * Intent action that receivers must register for to get messages from startUdpServer; the
     * extras use the two keys below.
     */
    public static final String NOTIFICATION = "com.vogella.android.service.receiver";
    public static final String Extra_msg = "message";
    public static final String Extra_sender_ip = "sender_ip";
    /**
     * Receive and send ports are separate: the server binds 8887, while SendBroadCast targets 4546
     * on the destination.
     */
    public static int portRecieve = 8887;
    public static int portSend = 4546;
    /**
     * Read by the server loop on each pass; cleared by stopUDPServer and set again by
     * startUdpServer.
     */
    private boolean Server_Running = true;
    private Context context;

    public Cs_UDP(Context mcontext) {
        this.context = mcontext;
    }

    /**
     * Returns at once; any resolve, socket or send error is only printed and is never reported to
     * the caller.
     */
    public void SendBroadCast(final String to_address, final String Msg) {
        AsyncTask<Void, Void, Void> udpConnectionAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DatagramSocket ds = null;
                try {
                    InetAddress ip = null;
                    if (to_address != null)
                        ip = InetAddress.getByName(to_address);
                    else
                        ip = InetAddress.getByName(getBroadcastAddress());
                    Log.i("Brocast", ip.getHostAddress());
                    ds = new DatagramSocket();
                    byte[] data = Msg.getBytes();
                    DatagramPacket dp = new DatagramPacket(data, data.length, ip, portSend);

                    // Enables sending to a broadcast address such as the one returned by
                    // getBroadcastAddress.
                    ds.setBroadcast(true);
                    ds.send(dp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };

        // executeOnExecutor lets tasks run side by side, because from API 11 plain execute runs
        // tasks one at a time, so a running server task would hold back every send.
        if (Build.VERSION.SDK_INT >= 11) {
            udpConnectionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            udpConnectionAsync.execute();
        }
    }

    /**
     * Each call starts a new listening task; if another task already has portRecieve bound, the
     * new socket fails to bind and that task ends in the catch.
     */
    public void startUdpServer() {


        Server_Running = true;
        AsyncTask<Void, Void, Void> udpConnectionAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DatagramSocket ds = null;
                // receive buffer for incoming UDP packets
                byte[] buffer = new byte[4096];
                // One packet and one buffer are reused for every receive; datagrams longer than
                // 4096 bytes are cut to that size.
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                try {
                    ds = new DatagramSocket(portRecieve);
                    Log.i("Udp Server", "Start While: ");
                    while (Server_Running) {
                        // Waiting to recieve UDP Message
                        Log.i("Udp Server", " whileing: ");
                        // Blocks until a datagram arrives, so a cleared Server_Running is noticed
                        // only after the next packet.
                        ds.receive(dp);
                        // Only the received length is decoded, using the platform default charset.
                        String msgReceived = new String(buffer, 0, dp.getLength());
                        String sender_ip = dp.getAddress().getHostAddress();
                        Log.i("Udp Server", "Udp_Message: " + msgReceived);
                        // Forward the message to broadcast receivers
                        Intent intent = new Intent(NOTIFICATION);
                        Bundle extras = new Bundle();
                        extras.putString(Extra_msg, msgReceived);
                        extras.putString(Extra_sender_ip, sender_ip);
                        intent.putExtras(extras);
                        context.sendBroadcast(intent);

                    }

                } catch (Exception e) {
                    Log.i("Udp Server", "Udp_Message: Exc");
                    e.printStackTrace();
                } finally {
                    Log.i("Udp Server", "Udp_Message: Finally");
                    if (ds != null) {
                        ds.close();
                    }
                }

                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            udpConnectionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            udpConnectionAsync.execute();
        }
    }

    /**
     * Does not close the socket; the loop exits only after its next received packet.
     */
    public void stopUDPServer() {
        Server_Running = false;
    }

    /**
     * Takes the first non-null broadcast address among interfaces whose names contain wlan0 or
     * eth0; IPv6 addresses have none. If nothing is found, the final line throws
     * NullPointerException, which the catch in SendBroadCast absorbs, so nothing is sent.
     */
    private String getBroadcastAddress() {

        InetAddress _Bro = null;
        try {
            Enumeration<NetworkInterface> interfaces
                    = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements() && _Bro == null) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String name = networkInterface.getName();
                if (!name.contains("wlan0") && !name.contains("eth0")  ) {
                    continue;
                }

                for (InterfaceAddress interfaceAddress :
                        networkInterface.getInterfaceAddresses()) {
                    _Bro = interfaceAddress.getBroadcast();
                    if (_Bro != null)
                        break;
                }

            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return _Bro.getHostAddress().toString();

    }

    /**
     * Shows Msg as a long toast with the stored context; call it from a thread with a Looper, such
     * as the main thread.
     */
    public void GetMsg(String Msg) {
        Toast.makeText(context, Msg, Toast.LENGTH_LONG).show();
    }

}
