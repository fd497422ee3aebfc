/*
 * Lazily created holder of a server port and address. SocketClient's connect and disconnect
 * callbacks test whether address is null, and clearInstance resets both fields before dropping the
 * singleton.
 */
package com.evletix.chat.socket;

public final class ServerAddress {
    private static ServerAddress instance;
    int port = 0;
    String address = null;

    public static ServerAddress getInstance() {
        if (instance == null) {
            instance = new ServerAddress();
        }
        return instance;
    }

    public static void clearInstance() {
        ServerAddress addressCopy = instance;
        if (addressCopy != null) {
            addressCopy.reset();
            instance = null;
        }
    }

    private ServerAddress() {}

    public final void reset() {
        port = 0;
        address = null;
    }
}
