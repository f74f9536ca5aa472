package com.dratefen.ticabusstreaming.utils;

import com.dratefen.ticabusstreaming.promos.Promo;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorp;

import java.util.ArrayList;

/**
 * Process-wide holder of the downloaded promo and corporate video lists and of the promos-passed flag.
 */
public class SingletonConfig {

	private static SingletonConfig mInstance;

	private ArrayList<Promo> promos;
	private ArrayList<PromoMovie> promosMovies;
	private ArrayList<VideosCorp> videosCorp;
	private boolean promosPassed = false;

	public static synchronized SingletonConfig getConfigSingleton() {
		if (mInstance == null)
			mInstance = new SingletonConfig();
		return mInstance;
	}

	public ArrayList<Promo> getPromos() {
		return promos;
	}

	public void setPromos(ArrayList<Promo> p) {
		promos = p;
	}

	public void setPromosMovies(ArrayList<PromoMovie> p) {
		promosMovies = p;
	}

	public ArrayList<VideosCorp> getVideosCorp() {
		return videosCorp;
	}

	public void setVideosCorp(ArrayList<VideosCorp> v) {
		videosCorp = v;
	}

	/** The path put between the server address and a content file's src. */
	public String getHelperWebServicePHP() {
		return "/app/webservice.php?file=";
	}

	public void setPromosPassed(boolean b) {
		promosPassed = b;
	}

	public boolean isPromosPassed() {
		return promosPassed;
	}
}
