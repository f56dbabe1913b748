/*
 * Mutable static state that the screens and the transfer service read and write in place. There is
 * one copy per process, and it lasts until code assigns or clears it. The lists start empty, the
 * strings null, the numbers zero and the flags false. Because nothing resets them automatically,
 * the tests clear the device and file lists, the selection count and stop before each run.
 */
package com.data.sharing.copymydata.util;

import com.data.sharing.copymydata.discovery.Device;

import java.io.File;
import java.util.ArrayList;

/**
 * State shared by the screens and TransferService.
 */
public class Constent {
    public static ArrayList<Device> connectionRequestedDevice = new ArrayList<>();
    public static ArrayList<Device> connectedDeviceList = new ArrayList<>();
    public static ArrayList<Device> receivingFilesList = new ArrayList<>();
    public static Device device;
    public static Device deviceCurrent;
    public static String direction;
    public static String pin;
    public static String pinmain;
    public static String sendTime;
    public static String statemain;
    public static String isUpdateCount;
    public static String totalSendingData;
    public static String isSTOPTRANSFERINGG;
    public static String networkName;
    /**
     * Count of picked items. Utils.deselectAllContacts resets it to the size of
     * TransferService.allSelected after dropping contacts.
     */
    public static int selecteditem;
    public static int totalSendFiles;
    public static int sendcount;
    public static int completeItemCount;
    public static boolean stop;
    public static boolean stop1;
    public static boolean isNetworkConnected;
    public static boolean isCompletedAll;
    public static ArrayList<File> sendfile = new ArrayList<>();
    public static ArrayList<File> receivefile = new ArrayList<>();
    public static ArrayList<String> selectedFoldersData = new ArrayList<>();
    public static ArrayList<String> selectedFoldersData1 = new ArrayList<>();
}
