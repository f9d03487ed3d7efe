// Stand-in for Firebase Remote Config, which no registry serves, and its server, which can't be had
// here. No values come from anywhere, so fetchAndActivate activates nothing and answers false.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }
}
