// Stand-in for the modpack's core mod (wibsdscore): only its network protocol version.
package com.qualabex.wibsdscore.network;

public final class Net {
    private Net() {
    }

    public static String protocolVersion() {
        return "3";
    }
}
