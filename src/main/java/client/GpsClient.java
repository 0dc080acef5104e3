package client;

import android.content.Context;

/**
 * Compile skeleton; helper E writes the client.
 */
public class GpsClient {

    public GpsClient(Context context, float timeoutFactor) {
    }

    public void onMessage(String message) {
    }

    public void setAccount(String account) {
    }

    public void setPort(int port) {
    }

    public void setServer(String server) {
    }

    public void setPassword(String password) {
    }

    public void setMode(String mode) {
    }
}
