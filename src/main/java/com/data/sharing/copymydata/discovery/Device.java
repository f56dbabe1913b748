/*
 * A device's name, IP address and listening port, plus stop flags that TransferService checks
 * while sending. It is Serializable so it can travel in Intent extras between the screens and the
 * service.
 */
package com.data.sharing.copymydata.discovery;

import java.io.Serializable;

/**
 * A device on the local network: its name, and the address and port its TransferService listens on.
 */
public class Device implements Serializable {
    private final String name;
    private final String host;
    private final int port;
    private boolean play;
    /**
     * Set on the instance kept in Constent.connectedDeviceList. If either this flag or stopConfirm
     * is true, a running send to this device ends at its next chunk.
     */
    private boolean stop;
    private boolean stopConfirm;

    public Device(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean isStopConfirm() {
        return stopConfirm;
    }

    public void setStopConfirm(boolean stopConfirm) {
        this.stopConfirm = stopConfirm;
    }
}
