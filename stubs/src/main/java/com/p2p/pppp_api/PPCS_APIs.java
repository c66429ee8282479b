/*
 * Replacement of the native P2P library (PPCS): the members the program calls. A session reaches
 * the camera stand-in declared for its DID (standin.CameraStandIn). Return codes as the callers
 * read them: 0 ok, -3 timeout (PPCS_Read sets the size it read), other negatives errors.
 */
package com.p2p.pppp_api;

import standin.CameraStandIn;

import java.util.HashMap;
import java.util.Map;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    private static boolean initialized = false;
    private static int nextHandle = 0;
    private static final Map<Integer, CameraStandIn.Session> sessions = new HashMap<Integer, CameraStandIn.Session>();

    /** The init string is passed through untouched. */
    public static synchronized int PPCS_Initialize(byte[] initString) {
        initialized = initString != null && initString.length > 0;
        return initialized ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_NOT_INITIALIZED;
    }

    public static synchronized int PPCS_DeInitialize() {
        for (CameraStandIn.Session session : sessions.values()) {
            session.close();
        }
        sessions.clear();
        initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Returns a session handle, or a negative error when no camera answers for the DID. */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        synchronized (PPCS_APIs.class) {
            if (!initialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
        }
        CameraStandIn camera = CameraStandIn.find(did);
        if (camera == null) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        CameraStandIn.Session session = camera.open();
        synchronized (PPCS_APIs.class) {
            int handle = nextHandle++;
            sessions.put(handle, session);
            return handle;
        }
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        CameraStandIn.Session session = session(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.isClosed()) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        if (info != null) {
            info.mode = 0;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Reads size[0] bytes of a channel; on timeout returns -3 with size[0] set to what was read. */
    public static int PPCS_Read(int handle, byte channel, byte[] buffer, int[] size, int timeoutMs) {
        CameraStandIn.Session session = session(handle);
        if (session == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        int wanted = size[0];
        size[0] = session.read(channel, buffer, wanted, timeoutMs);
        if (size[0] < 0) {
            size[0] = 0;
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        return size[0] == wanted ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_TIME_OUT;
    }

    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        CameraStandIn.Session session = session(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.isClosed()) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        session.write(channel, data, size);
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int handle) {
        CameraStandIn.Session session;
        synchronized (PPCS_APIs.class) {
            session = sessions.remove(handle);
        }
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        session.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static synchronized CameraStandIn.Session session(int handle) {
        return sessions.get(handle);
    }
}
