/*
 * Contract for a local cart of image files: reading its size limit and file list, and removing
 * given files.
 */
package com.veltatia.walgreen.appathon.sdk;

import java.io.File;
import java.util.ArrayList;

public interface LocalCart {
    int getMaxCartSize() throws WagCheckoutContextException;

    ArrayList<File> getImages();

    void removeImages(ArrayList<File> arrayList) throws WagCheckoutContextException;
}
