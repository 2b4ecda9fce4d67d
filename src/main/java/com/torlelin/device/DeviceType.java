package com.torlelin.device;

/** The device platforms the agent tells apart. */
public enum DeviceType {
    ANDROID, IOS, IOS_APP, BB, WP8
}
