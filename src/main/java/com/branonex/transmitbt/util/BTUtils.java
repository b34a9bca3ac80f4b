package com.branonex.transmitbt.util;

/**
 * Command prefixes sent through TransmitService.sendData. BTFunctionUtil appends arguments to some
 * of them: CC plus address, CU plus volume, UP plus value, PI plus value and \r\n.
 */
public class BTUtils {
    /* The Transmit Commands */
    public static String CMD_GOC_CONNECT = "CC";			/* Connect to Device <MAC> */
    public static String CMD_GOC_DISCONNECT = "CD";			/* Disconnect from Device */
    public static String CMD_GOC_CURRENT_MAC= "QA";			/* Get Current Connected MAC */
    public static String CMD_GOC_SET_PIN = "PI";			/* Set pairing Pin Code */
    public static String CMD_GOC_PAIR_LIST = "PL";			/* List of Paired Devices */
    public static String CMD_GOC_NAME = "MM";				/* Bluetooth Name */
    public static String CMD_GOC_SEARCH = "IQ";				/* Start Searching */
    public static String CMD_GOC_CANCEL_SEARCH = "ST";		/* Stop Searching */
    public static String CMD_GOC_DELETE_RECORD = "CV";		/* Delete All Records */
    public static String CMD_GOC_VERSION = "SV";			/* Get Firmware Version */
    public static String CMD_GOC_RESET = "CZ";				/* Reset/Restart */
    public static String CMD_GOC_UPGRADE = "UP";			/* Upgrade */
    public static String CMD_GOC_SET_VOLUME = "CU";		    /* Set Volume <Int>*/
    public static String CMD_GOC_CHECK_AUTO_CONNECT_REBOOT  = "MF";	//检测是否为开机回连
    public static String CMD_GOC_AUTO_CONNECT_REBOOT        = "MG";	//开机回连设备
    public static String CMD_GOC_CANCEL_AUTO_CONNECT_REBOOT = "MH";	//取消开机回连设备
    public static String CMD_GOC_AUDROUTE_A2DP = "AUDROUTE=1";	//切换成A2DP音频输出
    public static String CMD_GOC_AUDROUTE_HFP  = "AUDROUTE=2";	//切换成HFP音频输出
    public static String CMD_GOC_LOCAL_MAC  = "VE";	//获取本机蓝牙地址

    /**
     * Connection status codes in order, from initialising (0) to connected (3).
     */
    public static final int HBCP_STATUS_INITIALISING = 0;	//正在初始化
    public static final int HBCP_STATUS_READY        = 1;	//初始化完成
    public static final int HBCP_STATUS_CONNECTING   = 2;	//正在连接
    public static final int HBCP_STATUS_CONNECTED    = 3;	//已经连接
}
