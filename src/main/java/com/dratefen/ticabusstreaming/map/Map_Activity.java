package com.dratefen.ticabusstreaming.map;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.GpxDownloader;
import com.fmt.gps.track.TrackPoint;

import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Route map: draws the route of the server's GPX on the map and fills the route panel
 * (Map_Menu_Fragment) with the server's route info.
 */
public class Map_Activity extends FragmentActivity
{
	private static final int GPX_LOADER = 0;

	MapView mMapView;
	PathOverlay mRoute;
	Map_Menu_Fragment frgMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		mMapView = (MapView) findViewById(R.id.frgMap);
		// The bus has no outside connection: tiles come only from the device's tile cache.
		mMapView.setUseDataConnection(false);
		mMapView.setMultiTouchControls(true);

		mRoute = new PathOverlay(Color.BLUE, this);
		mRoute.getPaint().setStrokeWidth(Utils.convertDPtoPX(getResources(), 4));
		mMapView.getOverlays().add(mRoute);

		frgMenu = (Map_Menu_Fragment) getSupportFragmentManager().findFragmentById(R.id.frgMenu);

		getSupportLoaderManager().initLoader(GPX_LOADER, null, mLoaderCallbacks);
		new RouteInfoTask().execute(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, this) + "/map/route.json");
	}

	private LoaderManager.LoaderCallbacks<List<TrackPoint>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TrackPoint>>()
	{
		@Override
		public Loader<List<TrackPoint>> onCreateLoader(int id, Bundle args)
		{
			return new GpxDownloader(Map_Activity.this, Utils.getServer(Constant.PREFS_SERVER_ADDRESS, Map_Activity.this) + "/map/route.gpx");
		}

		@Override
		public void onLoadFinished(Loader<List<TrackPoint>> loader, List<TrackPoint> points)
		{
			// null when the download or the GPX failed: the map stays without a route.
			if (points == null || points.isEmpty())
				return;

			ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			mRoute.clearPath();
			for (TrackPoint p : points)
			{
				GeoPoint g = new GeoPoint(p.getLatitude(), p.getLongitude());
				geoPoints.add(g);
				mRoute.addPoint(g);
			}

			// osmdroid works the zoom out from the map's view as it stands, so the route is framed only once
			// the map has its size: now if it is laid out, else at its first layout.
			final BoundingBoxE6 box = BoundingBoxE6.fromGeoPoints(geoPoints);
			if (mMapView.isLayoutOccurred())
				frameRoute(box);
			else
				mMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener()
				{
					@Override
					public void onFirstLayout(View v, int left, int top, int right, int bottom)
					{
						frameRoute(box);
					}
				});
			mMapView.invalidate();
		}

		@Override
		public void onLoaderReset(Loader<List<TrackPoint>> loader)
		{
		}
	};

	/**
	 * Zooms the map to the route from a view measured at the deepest zoom (a shallow one may show more than
	 * the whole world) and centred on the route (the view's latitude span depends on where it is centred).
	 */
	private void frameRoute(BoundingBoxE6 box)
	{
		mMapView.getController().setZoom(mMapView.getMaxZoomLevel());
		mMapView.getController().setCenter(box.getCenter());
		mMapView.zoomToBoundingBox(box);
	}

	/**
	 * Reads the route info (JSON) from the given url and hands it to the route panel; on failure the
	 * panel keeps its text.
	 */
	private class RouteInfoTask extends AsyncTask<String, Void, Info_Route>
	{
		@Override
		protected Info_Route doInBackground(String... params)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				urlConnection = Utils.openHttpConnection(params[0], Map_Activity.this);
				String json = Utils.convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
				return new Info_Route(new JSONObject(json));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Info_Route info)
		{
			frgMenu.setMenuInfo(info);
		}
	}
}
