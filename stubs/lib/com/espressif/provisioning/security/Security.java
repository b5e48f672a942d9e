// Stand-in for the ESP provisioning library's Security interface: the handshake step and the
// session's encryption, as Security2 implements them.
package com.espressif.provisioning.security;

public interface Security {
    /** Next handshake request for the device's last response (null at the start); null when done. */
    byte[] getNextRequestInSession(byte[] response);

    byte[] encrypt(byte[] plain);

    byte[] decrypt(byte[] encrypted);
}
