/*
 * A second UDP helper for the same peer and port. StartListen() receives on port 60000 on the
 * caller's thread and logs each datagram's sender and text, holding the multicast lock around each
 * receive. run() only starts a thread that logs every ms milliseconds until IsThreadDisable is
 * set. send() sends one datagram per call.
 */
package com.fenbetia.kuriosnap.udp;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpHelper_1 implements Runnable {
    InetAddress mInetAddress;

    static public String address = "192.168.100.1";
    public static int ms = 5000;

    /**
     * Static, so each new instance replaces the lock that StartListen() uses in every instance.
     */
    private static WifiManager.MulticastLock lock;

    public UdpHelper_1(WifiManager manager)
    {
        lock = manager.createMulticastLock("UDPwifi");

    }
    public Boolean IsThreadDisable = false;

    /**
     * Created with the instance and started by run(). A Thread can be started only once, so a
     * second run() call throws IllegalThreadStateException.
     */
    private Thread send_staus = new Thread(new Runnable() {
        @Override
        public void run() {

            while (!IsThreadDisable)
            {
                Log.d("","send_staus");
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Blocks the calling thread until IsThreadDisable is set and one more datagram arrives, or
     * until the socket fails.
     */
    public void StartListen()
    {
        Integer port = 60000;
        byte message[] = new byte[PacketData.MAXBUFLEN];
        //建立Socket连接
        try (DatagramSocket datagramSocket = new DatagramSocket(port.intValue())) {
            datagramSocket.setBroadcast(true);
            DatagramPacket datagramPacket = new DatagramPacket(message,message.length);
            try {
                while (!IsThreadDisable) {
                    lock.acquire();
                    //准备接受数据
                    Log.d("UDP Demo", "llll=11111");
                    datagramSocket.receive(datagramPacket);
                    Log.d("UDP Demo", "llll=22222");

                    // Decodes only the received length with the default charset, then trims
                    // surrounding whitespace.
                    String strMsg = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
                    //显示接受到的数据
                    Log.d("UDP Demo", "llll="+ datagramPacket.getAddress().getHostAddress().toString() +":" + strMsg);

                    lock.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
                lock.release();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves address on every call.
     */
    static public void send(byte[] msg) {
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        InetAddress local = null;  //这里是接收者的IP地址
        try {
            local = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // The port is fixed at 60000 here, the same port StartListen() binds.
        DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length, local, 60000);
        try {
            datagramSocket.send(datagramPacket);
            datagramSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            datagramSocket.close();
        }
    }


    @Override
    public void run() {

        send_staus.start();
    }
}
