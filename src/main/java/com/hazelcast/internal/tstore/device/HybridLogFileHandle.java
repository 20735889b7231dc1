/*
 * Keeps an open random-access file of one segment file together with the device id and segment
 * number it was opened for; reads and writes seek and transfer through its file, and close
 * releases only that file, not the file on disk.
 */
package com.hazelcast.internal.tstore.device;

import com.hazelcast.internal.nio.IOUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * An open segment file of a device.
 */
public class HybridLogFileHandle {

    private final File file;
    private final RandomAccessFile raf;
    private final int deviceId;
    /**
     * The segment number, computed from a logical address.
     */
    private final int fileNo;

    public HybridLogFileHandle(File file, RandomAccessFile raf, int deviceId, int fileNo) {
        this.file = file;
        this.raf = raf;
        this.deviceId = deviceId;
        this.fileNo = fileNo;
    }

    public File getFile() {
        return file;
    }

    public RandomAccessFile getRaf() {
        return raf;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getFileNo() {
        return fileNo;
    }

    public void close() {
        IOUtil.closeResource(raf);
    }
}
