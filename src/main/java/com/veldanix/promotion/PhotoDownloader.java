/*
 * A Downloader whose saved file takes the extension passed in, unlike VideoDownloader's fixed
 * ".mp4".
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

public class PhotoDownloader extends Downloader {
    public PhotoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _extension, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        extension = _extension;
    }
}
