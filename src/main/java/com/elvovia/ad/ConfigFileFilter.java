/*
 * Example: adcfg-1 passes, adcfg-1_SUCCESS fails on its suffix, and cfg-1 fails on its prefix.
 */
package com.elvovia.ad;

import java.io.File;
import java.io.FilenameFilter;

// ファイルリストから"adcfg-"で始まり"_SUCCESS"で終わらないファイル名のみを抽出する
public class ConfigFileFilter implements FilenameFilter {
    public ConfigFileFilter(AdStore store) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("adcfg-") && !filename.endsWith("_SUCCESS");
    }
}
