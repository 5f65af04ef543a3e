package com.veldanix.promotion;

import java.io.File;

/**
 * The files of one interstitial ad and the waterfall entry they belong to.
 */
public class CustomInterstitial {
    public File videoFile;
    public File ivHeaderFile;
    public File ivLogoFile;
    public File ivPlayFile;
    public Waterfall.AdData adData;
}
