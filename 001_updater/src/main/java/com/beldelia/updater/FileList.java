/*
 * Holds one parsed server file list: the remote root folder and the files to fetch.
 */
package com.beldelia.updater;

import java.util.ArrayList;

public class FileList {
    public String root;
    public ArrayList<SRFile> files = new ArrayList<>();
}
