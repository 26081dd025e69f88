/*
 * Polls the transfer's send status once a second on its own thread and passes it to a Handler as
 * Message codes from PacketData. The status comes from the static transfile.getsendstatus(). Each
 * recognised value becomes one message, and the final values also end the loop. stop_thread() may
 * be called from any thread to end polling early.
 */
package com.fenbetia.kuriosnap.udp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenbetia.transfile;

public class TransferThread extends Thread {

    public transfile mtransfile;
    public Handler message_handler = null;
    public  TransferThread(Handler hand,transfile trans)
    {
        message_handler = hand;
        mtransfile = trans;
    }
    /**
     * volatile so that a stop_thread() call from another thread is seen by the loop.
     */
    public volatile Boolean bStopped = false;

    public void stop_thread()
    {
        bStopped = true;
    }

    @Override
    public void run() {
        while (!bStopped) {
            // a Message must not be sent twice, so each round gets its own
            Message msg = new Message();
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked again after the sleep so that no message is sent once a stop was requested
            // during it.
            if (bStopped)
                break;

            int sendstatus = transfile.getsendstatus();
            Log.d("TransferThread", "==sendstatus=" + sendstatus);

            // 0 means waiting and 4 and 7 report progress. 3, 5 and 6 end with the exit code, and
            // 8 ends with success. Any other value sends nothing and polling continues.
            switch (sendstatus) {
                case 0:
                    msg.what = PacketData.WAITJIESHOU;
                    message_handler.sendMessage(msg);
                    break;
                case 3:
                case 5:
                case 6:
                    msg.what = PacketData.CHUANGSONGEXIT;
                    message_handler.sendMessage(msg);
                    bStopped = true;
                    break;
                case 4:
                    msg.what = PacketData.TRABSFERING;
                    message_handler.sendMessage(msg);
                    break;
                case 7:
                    msg.what = PacketData.TRABSFERING;
                    message_handler.sendMessage(msg);
                    break;
                case 8:
                    msg.what = PacketData.TRABSFERSUCCESS;
                    message_handler.sendMessage(msg);
                    bStopped = true;
                    break;
                default:
                    break;
            }

        }
    }
}
