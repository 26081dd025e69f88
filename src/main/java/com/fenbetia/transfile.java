/*
 * Exposes static native calls from the library loaded in the static block, which runs once when
 * the class is first used. Every method returns an int, and the Java side only passes strings,
 * byte arrays and ints through.
 */
package com.fenbetia;

public class transfile {

    static{
        System.loadLibrary("transfile");
    }
    public static native int startserver();
    public static native int stopserver();
    public static native int startclient();
    public static native int stopclient();
    public static native int setsenduser(String user);
    public static native int setrecvuser(String user);
    public static native int setrecvfilepath(String path);
    public static native int getsendinfo(byte[] bytesval);
    public static native int getrecvinfo(byte[] bytsval);
    public static native int sendfile(String filepath,String devfileid,int index,int count,int flag);
    public static native int getsendstatus();
    public static native int getrecvstatus();
    public static native int setrecvstatus(int status);
    public static native int setsendabort();
    public static native int setrecvabort();
    public static native int getsendconnstatus();
}
