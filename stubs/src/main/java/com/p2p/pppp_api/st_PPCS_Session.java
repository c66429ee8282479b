/*
 * Stand-in for the native P2P library's session info (PPCS): what PPCS_Check fills in.
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
    /** Connection mode: 0 P2P, 1 relay; the stand-in always connects directly. */
    int mode = 0;

    public int getMode() {
        return mode;
    }
}
