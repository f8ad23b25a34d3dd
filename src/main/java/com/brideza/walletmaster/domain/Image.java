package com.brideza.walletmaster.domain;

import java.io.Serializable;

/**
 * A product image. The download URL is externalURL + localPath + fileName; fileName is also the
 * name of the cached file.
 */
public class Image implements Serializable {
    private static final long serialVersionUID = 2235167794024710965L;
    private String resolution;
    private String externalURL;
    private String localPath;
    private String fileName;

    public String getResolution() {
        return resolution;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFileName() {
        return fileName;
    }
}
