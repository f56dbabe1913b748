/*
 * Carries a list of sent files as one event; the list reference is kept as given, not copied.
 */
package com.data.sharing.copymydata.ui.model;

import java.io.File;
import java.util.ArrayList;

public class Send_History_event {
    private final ArrayList<File> filelist;

    public Send_History_event(ArrayList<File> filelist) {
        this.filelist = filelist;
    }

    public ArrayList<File> getFilelist() {
        return filelist;
    }
}
