/*
 * Shared constants: a timeout in milliseconds and a request code.
 */
package net.evvolor.power.module.acc;

public final class AccConstants {

    public static final Integer TIMEOUT_MS = 5000;
    public static final Integer REQUEST_CODE = 6666;

}
