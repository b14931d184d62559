/*
 * Kinds of player the app can run; STREAM is the only one.
 */
package com.mivorio.dev842139.app1023827;

public enum PlayerType {
    STREAM
}
