/*
 * One Wi-Fi access point as a name, a MAC, a level value and whether it is the connected network;
 * only the name can change after construction. compareTo and BySigalLevelComparator put higher
 * levels first, the order used to sort scan lists strongest first.
 */
package com.teltatra.lbs;

import java.util.Comparator;

public class WifiInfo {
    private String name;
    private String mac;
    private int level;
    private boolean isConnected;

    public WifiInfo(String name, String mac, int level, boolean isConnected) {
        this.name = name;
        this.mac = mac;
        this.level = level;
        this.isConnected = isConnected;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getMac() {
        return mac;
    }

    public int getLevel() {
        return level;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int compareTo(Object _other) {
        WifiInfo other = (WifiInfo) _other;
        // The order is reversed: a level of -40 sorts before -70, and equal levels compare as 0.
        if (getLevel() < other.getLevel()) return 1;
        else if (getLevel() > other.getLevel()) return -1;
        return 0;
    }

    public static final class BySigalLevelComparator implements Comparator<WifiInfo> {

        @Override
        public int compare(WifiInfo lhs, WifiInfo rhs) {
            return lhs.compareTo(rhs);
        }
    }

}
