// Stand-in for react-native-track-player's ExoPlayback, the player that is not rebuilt.
package com.guichaguri.trackplayer.service.player;

public class ExoPlayback {
}
