package com.bravotra.sdk;

/**
 * A tracking pixel of a native ad: its type and the URL to request.
 */
public class Tracker {
    private String type;
    private String url;

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
