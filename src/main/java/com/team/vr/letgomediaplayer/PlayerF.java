package com.team.vr.letgomediaplayer;

/**
 * The second player, for rtmp/rtsp, soft and unrecognised entries. No other engine is available,
 * so it plays through PlayerActivity.
 */
public class PlayerF extends PlayerActivity {
}
