package com.github.kr328.clash.service.util;

/**
 * Holds a single shared instance, created once when the class loads.
 */
public final class LocalDeviceProfileScope {
    public static final LocalDeviceProfileScope INSTANCE;

    static {
        LocalDeviceProfileScope localDeviceProfileScope = new LocalDeviceProfileScope();
        INSTANCE = localDeviceProfileScope;
    }
}
