/*
 * Finds a device address by walking the network interfaces, and reads the id of a started process
 * by trying the public API first and then a private field. Both methods catch every failure and
 * return a fixed value, "" or -1, so callers never see an exception.
 */
package io.tempage.dorymongo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device address and process id helpers for the main screen and MessengerService.
 */
public class Utils {

    /**
     * Returns the first non-loopback address of the device's interfaces, IPv4 only when useIPv4
     * is set, or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are visited in the order the system lists them, and
            // the first address that fits wins. Any exception during the walk falls through to the
            // "" at the end.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress())
                        continue;
                    String address = addr.getHostAddress();
                    boolean isIPv4 = address.indexOf(':') < 0;
                    if (useIPv4 && isIPv4)
                        return address;
                    // With useIPv4 false, IPv4 addresses are skipped rather than returned, so a
                    // device with only IPv4 yields "".
                    if (!useIPv4 && !isIPv4) {
                        // drops the zone suffix, e.g. "fe80::1%wlan0"
                        int zone = address.indexOf('%');
                        return zone < 0 ? address : address.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the process id: Process.pid() where the runtime has it, else Android's "pid" field,
     * else -1.
     */
    public static int getPid(Process process) {
        try {
            // pid() is looked up by reflection, so the code builds and runs on runtimes without
            // it. There the lookup throws and control falls to the field read below.
            return ((Long) Process.class.getMethod("pid").invoke(process)).intValue();
        } catch (Exception e) {
            try {
                // The fallback reads an int field named "pid" declared on the concrete Process
                // class. A missing field or a refused setAccessible ends in -1.
                Field f = process.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                return f.getInt(process);
            } catch (Exception e2) {
                return -1;
            }
        }
    }
}
