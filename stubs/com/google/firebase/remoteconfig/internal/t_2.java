// Stand-in for the Firebase Remote Config client (not served by the package registries): the app
// only holds a reference to it in RemoteConfigCallback.
package com.google.firebase.remoteconfig.internal;

public class t_2 {
}
