package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/**
 * A runnable class to reset the reader index.
 */
public class IndexResetTask implements Runnable {

    @NonNull
    public final FileReader fileReader;
    public final int index;

    public IndexResetTask(@NonNull FileReader fileReader, int index) {
        this.fileReader = fileReader;
        this.index = index;
    }

    @Override
    public void run() {
        // Same effect as IndexUpdateTask. Only the index given by the caller makes it a reset.
        FileReader.setExpectedReadIndex(this.fileReader, this.index);
    }

}
