package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

/**
 * Saves a video as <filename>.mp4, the name the cache lookups match against "<bundle>.mp4".
 */
public class VideoDownloader extends Downloader {
    public VideoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        extension = ".mp4";
    }
}
