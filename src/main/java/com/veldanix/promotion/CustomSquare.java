package com.veldanix.promotion;

import java.io.File;

/**
 * The video of one square ad and the waterfall entry it belongs to.
 */
public class CustomSquare {
    public File file;
    public Waterfall.AdData adData;
}
