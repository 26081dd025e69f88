/*
 * Runs the UDP link with one fixed peer address. The constructor resolves that address into the
 * static local and then starts two threads. One thread receives datagrams on server_port while it
 * holds the Wi‑Fi multicast lock. The other sends a 32-byte status packet every ms milliseconds
 * through the static send(). Both loops run until setThreadDisable(true), which they check only
 * between iterations.
 */
package com.fenbetia.kuriosnap.udp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPHelper {

    public Activity main_activity = null;
    public Thread receive_thread = null;
    public Thread status_thread = null;
    public WifiManager.MulticastLock lock;

    /**
     * send() targets this address, and it stays null until a UDPHelper has been constructed.
     */
    static public InetAddress local = null;

    static public String address = "192.168.100.1";
    static public int server_port = 60000;
    /**
     * Interval in milliseconds between status packets; 5000 gives one every five seconds.
     */
    static public int ms = 5000;
    /**
     * Timeout in milliseconds set on each socket that send() opens.
     */
    static public int time_out = 500;

    /**
     * volatile because both worker threads read it while other threads set it.
     */
    public volatile Boolean IsThreadDisable = false;

    public void setThreadDisable(Boolean set) {
        IsThreadDisable = set;
    }

    public UDPHelper(final Activity main) {

        this.main_activity = main;
        WifiManager manager = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        lock = manager.createMulticastLock("UDPwifi");

        try {
            local = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (receive_thread != null) {
            receive_thread.interrupt();
            receive_thread = null;
        } else {

            receive_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte message[] = new byte[PacketData.MAXBUFLEN];

                    try (DatagramSocket datagramSocket = new DatagramSocket(server_port)) {
                        datagramSocket.setBroadcast(true);

                        DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                        try {
                            // A receive blocks while no datagram comes in. After disabling, this
                            // thread leaves only once one more packet arrives or the socket fails.
                            while (!IsThreadDisable) {
                                Log.d("UDP Demo", "准备接受");
                                // The multicast lock is held only while waiting in receive.
                                lock.acquire();
                                datagramSocket.receive(datagramPacket);
                                lock.release();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An exception from receive skips the release in the loop, so the lock
                            // taken for that call is released here. The loop then ends and the
                            // socket closes.
                            lock.release();
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        if (status_thread != null) {
            status_thread.interrupt();
            status_thread = null;
        } else {

            status_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Packet layout: byte 0 holds the packet type (4), byte 4 the status sub-type
                    // (2), and bytes 8 to 31 the device model name. All other bytes stay zero.
                    byte  send_buffer[] = new byte[PacketData.MAX_MD5_LEN];

                    for(int i =0;i<PacketData.MAX_MD5_LEN;++i)
                        send_buffer[i] = (byte)0;

                    send_buffer[0] = (byte) get_type(PacketData.ptype.STATUS);

                    send_buffer[4] = (byte)get_stype(PacketData.stype.ABORT);

                    byte[] unname= Build.MODEL.getBytes();

                    // Names over 24 bytes are cut to 24. Shorter names are padded with spaces up
                    // to byte 31, so a 7-byte model fills bytes 8 to 14 and spaces fill bytes 15
                    // to 31.
                    if(unname.length > PacketData.MAXUNLEN)
                        System.arraycopy(unname,0,send_buffer,8,PacketData.MAXUNLEN);
                    else
                    {
                        System.arraycopy(unname,0,send_buffer,8,unname.length);

                        for(int i = unname.length+8;i < PacketData.MAX_MD5_LEN;++i)
                            send_buffer[i] = (byte)' ';
                    }

                    // The packet is built once and resent unchanged. An interrupted sleep is only
                    // logged, and the loop goes on.
                    while (!IsThreadDisable) {

                        UDPHelper.send(send_buffer);
                        try {
                            Thread.sleep(ms);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            receive_thread.start();
            status_thread.start();
        }

    }

    /**
     * Opens a new socket on each call, sends one datagram to local:server_port and closes it. A
     * failure is only logged.
     */
    static public void send(byte[] msg) {
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(time_out);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length, local, server_port);
        try {
            datagramSocket.send(datagramPacket);
            datagramSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            datagramSocket.close();
        }
    }

    /**
     * Maps the enum to its wire code explicitly, not by ordinal. Any value not listed falls
     * through to the STATUS code, 4.
     */
    public int get_type(PacketData.ptype t)
    {
        switch (t) {
            case FQUEST:
                return 0;
            case R_FQUEST:
                return 1;
            case DATA:
                return 2;
            case R_DATA:
                return 3;
            default:
            case STATUS:
                return 4;
        }
    }

    public int get_stype(PacketData.stype t)
    {
        switch (t) {
            case START:
                return 0;
            case PAUSE:
                return 1;
            default:
            case ABORT:
                return 2;
        }
    }

}
