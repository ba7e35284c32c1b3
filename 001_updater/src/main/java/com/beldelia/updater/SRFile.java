/*
 * Holds a file name and a size; printing it shows only the name.
 */
package com.beldelia.updater;

public class SRFile {
    public String name;
    public long size;

    public SRFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public String toString() {
        return name;
    }
}
