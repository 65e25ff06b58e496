// Stand-in for react-native-track-player's MusicService, the player host that is not rebuilt:
// its instance is null while no player runs.
package com.guichaguri.trackplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MusicService extends Service {
    public static MusicService instance;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
