/*
 * Lists the connection states that other classes pass around, such as DISC.
 */
package com.daltavio.flashzone.core;

public class ConnectionStates {
    private static final String packageName = ConnectionStates.class.getPackage().getName();

    public static enum State {
        INIT, IN, OUT, UNK, CON, DISC, OFF
    };
}
