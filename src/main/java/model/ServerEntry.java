/*
 * A mutable bean for one server of the list, filled through its setters. ServerAdapter reads it to
 * build that server's row. It is Serializable with a fixed serialVersionUID, so serialized entries
 * stay readable while the fields stay compatible.
 */
package model;

import java.io.Serializable;

/**
 * One VPN server of the list
 */
public class ServerEntry implements Serializable {

    /**
     * Changing this value makes entries serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String hostname;
    private String countryLong;
    private String countryShort;
    private String ip;
    private int uptime;
    private int score;
    /**
     * ServerAdapter shows speed followed by "bit/s", and ping beside it in ms.
     */
    private int speed;
    private int ping;
    private String configData;
    private String proto;
    /**
     * proto and port follow the ip on the row's address line, separated by single spaces.
     */
    private int port;
    /**
     * status fills the row's connect_status text and serverStatus its server_status text, each
     * shown as stored.
     */
    private String status;
    private String serverStatus;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUptime(int uptime) {
        this.uptime = uptime;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public String getConfigData() {
        return configData;
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(String serverStatus) {
        this.serverStatus = serverStatus;
    }
}
