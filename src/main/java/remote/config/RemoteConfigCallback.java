/*
 * Callback that holds the given t_2 client in a public final field and declares no methods of its
 * own.
 */
package remote.config;

import callbacks.Callback;

import com.google.firebase.remoteconfig.internal.t_2;

public final class RemoteConfigCallback implements Callback {
    public final t_2 configClient;

    public RemoteConfigCallback(t_2 configClient) {
        this.configClient = configClient;
    }
}
