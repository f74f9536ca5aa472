/*
 * Extends Picasso's URL connection downloader so each image request gets a 15 s connect timeout, a
 * 20 s read timeout and an HTTP Basic Authorization header built from Utils.HttpAuthorization for
 * the stored context.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ImageDownloader extends UrlConnectionDownloader {
	private Context context;
	
	private static final int DEFAULT_READ_TIMEOUT = 20 * 1000; // 20s
    private static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000; // 15s 
  
	
	public ImageDownloader(Context context) {
		super(context);
		this.context = context;
	}

   @Override 
    protected HttpURLConnection openConnection(Uri path) throws IOException { 
        HttpURLConnection connection = super.openConnection(path); 
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT); 
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT); 
        // The header is recomputed for every connection, and its bytes use the platform default
        // charset before Base64 encoding.
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(Utils.HttpAuthorization(this.context).getBytes()));
        return connection; 
    }
}
