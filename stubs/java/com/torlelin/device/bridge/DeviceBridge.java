package com.torlelin.device.bridge;

import com.torlelin.imagestudio.model.AppProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB device bridge that lists the attached phones. Every sub-folder of the
 * folder named by the setting "devices.dir" that holds a device.properties is one attached phone.
 */
public final class DeviceBridge {

    private static final DeviceBridge INSTANCE = new DeviceBridge();

    private List<Phone> phones;

    public static DeviceBridge getInstance() {
        return INSTANCE;
    }

    /** The attached phones. */
    public synchronized List<Phone> list() {
        if (phones == null) {
            reset();
        }
        return new ArrayList<>(phones);
    }

    /** The phone with this serial number, null when it is not attached. */
    public Phone find(String serial) {
        return list().stream().filter(p -> p.serial().equals(serial)).findFirst().orElse(null);
    }

    /** Re-reads every phone from its folder: each one starts again from its stored state. */
    public synchronized void reset() {
        File dir = new File(AppProperties.getInstance().getProperty("devices.dir", "stubs/devices"));
        File[] folders = dir.listFiles(f -> new File(f, "device.properties").isFile());
        List<Phone> found = new ArrayList<>();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                found.add(new Phone(folder));
            }
        }
        phones = found;
    }
}
