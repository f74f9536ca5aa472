/*
 * Holds one corporate promo video parsed from the promo JSON; the downloader fills its fields
 * directly through package access, and the playback queue reads its URLs.
 */
package com.dratefen.ticabusstreaming.promos.videoscorp;

public class VideosCorp {

    protected String name = null;
    protected String src = null;
    protected String securl = null;
    protected String unsecurl = null;
    protected String webServiceUrl = null;
    protected String expiration = null;

    public String getName() {
        return name;
    }

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    public String getUnsecurl() {
        return unsecurl;
    }

}
