/*
 * Serves native code that needs identifiers: native code calls the two private methods, and each
 * pushes results back through the native setters with this object's handle. Generate sends a
 * random UUID string. getLocalHostIp sends each non-loopback IPv4 address, four octets at a time.
 * The handle is attached in the constructor and detached in finalize when it is non-zero.
 */
package com.selvelio.wktkernel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class GuidGenerator {

    private int ref;
    
    public GuidGenerator() {
        this.ref = Attach();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (ref != 0) {
            Detach(ref);
        }
    }

    // Invoked from native code.
    private void Generate() {
        UUID uuid = UUID.randomUUID();
        // UUID.toString gives the 36-character hyphenated form, for example
        // xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
        String _uuid = uuid.toString();
        SetGuid(ref, _uuid);
    }

    // Invoked from native code; passes every non-loopback IPv4 address to the native side.
    private void getLocalHostIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
                        byte[] addr = ip.getAddress();
                        // Java bytes are signed, so an octet of 192 arrives as -64; SetLocalIP
                        // runs once per matching address, which can be zero or several times.
                        SetLocalIP(ref, addr[0], addr[1], addr[2], addr[3]);
                    }
                }
            }

        } catch (SocketException e) {
            // On failure the stack trace is printed, and addresses already sent before the
            // exception stay sent.
            e.printStackTrace();
        }
    }

    public native int Attach();
    public native void Detach(int ref);
    public native void SetGuid(int ref, String guid);
    public native void SetLocalIP(int ref, byte octet1, byte octet2, byte octet3, byte octet4);

}
