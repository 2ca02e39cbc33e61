/*
 * Downloads the whole database. It behaves as D36_DBCheckUpdates (opening the screen sends activity
 * event 29, progress arrives as message 1, Cancel and Back send event 36); only its layout differs,
 * and that source layout makes the downloader fetch the whole file (GET).
 */
package com.talmelix.cityid.activity;

import com.talmelix.ecid.R;

public class D35_DBDownload extends D36_DBCheckUpdates
{

    @Override
    protected int screenLayout()
    {
        return R.layout.d35_db_download;
    }
}
