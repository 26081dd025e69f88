/*
 * Shared constants for the UDP code: the packet and status kinds, size limits for buffers and
 * packet fields, and the integer codes that TransferThread puts in Message.what for its Handler.
 */
package com.fenbetia.kuriosnap.udp;

public class PacketData {

    public enum ptype
    {
        FQUEST,
        R_FQUEST,
        DATA,
        R_DATA,
        STATUS,
    }

    public enum stype
    {
        START,
        PAUSE,
        ABORT,
    }

    static public final int MAXBUFLEN = 1024;
    static public final int MAXFNLEN  = 128;
    static public final int MAXPATHLEN = 128;
    static public final int MAXUNLEN = 24;
    /**
     * Also sizes the 32-byte status packet in UDPHelper, whose name field starts at byte 8, so 8 +
     * MAXUNLEN (24) fills it exactly.
     */
    static public final int MAX_MD5_LEN = 32;

    // 状态。
    static public final int RECEIVEENTER = 513;
    static public final int RECEIVEEXIT = 514;

    static public final int CHUANGSONGEXIT = 0x0101;
    static public final int FASONGENTER = 0x0102;
    static public final int FASONGEXIT = 0x0103;
    static public final int JIESHOUEXIT = 0x0203;

    static public final int WAITJIESHOU=0x0104;
    static public final int TRABSFERING=0x0105;

    static public final int TRABSFERREFUE=0x0106;
    static public final int TRABSFERERROR=0x0107;
    static public final int TRABSFERSUCCESS=0x0108;

}
