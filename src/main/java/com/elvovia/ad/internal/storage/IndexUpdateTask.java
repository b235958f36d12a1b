/*
 * Runnable that, when run, passes its index to FileReader.setExpectedReadIndex for its reader, on
 * whichever thread runs it.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

public class IndexUpdateTask implements Runnable {

    @NonNull
    public final FileReader fileReader;
    public final int index;

    public IndexUpdateTask(@NonNull FileReader fileReader, int index) {
        this.fileReader = fileReader;
        this.index = index;
    }

    @Override
    public void run() {
        FileReader.setExpectedReadIndex(this.fileReader, this.index);
    }

}
