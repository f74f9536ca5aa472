/*
 * Startup screen that sets up the Wasabi DRM runtime in an app-private directory and then routes
 * the user once from onCreate. If the runtime is not yet personalized, it shows a DRMDialog with
 * the drm_message text; otherwise it opens WifiActivity.
 */
package com.dratefen.ticabusstreaming.film.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;

public class ExpressplayActivity extends FragmentActivity {

	// ----------------------------------
    // CLASS TAG
    // ----------------------------------
	public static final String TAG = "ExpressplayActivity";

    // ----------------------------------
    // LIFE CYCLE
    // ----------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drm_activity);
		// Runs after the layout is set, and again whenever the activity is recreated.
		checkExpressPlayAuthorization();
	}

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    // ----------------------------------
    // EXPRESS PLAY CHECK
    // ----------------------------------
	public void checkExpressPlayAuthorization() {
		
		try {
			// initial setup of Runtime
			Runtime.setProperty(Runtime.Property.ROOTED_OK, true);
			// The runtime keeps its state under the private "wasabi" directory, so personalization
			// found here persists across launches.
			Runtime.initialize(getDir("wasabi", MODE_PRIVATE).getAbsolutePath());
			
			// Check the runtime status
			if ( ! Runtime.isPersonalized()) {
				
				Log.i(TAG, "Runtime is not personalized");
				Log.i(TAG, "Show DRMDialog");
				
				// Show the dialog
				DRMDialog drmDialog = new DRMDialog();
				// The dialog gets this activity as context and activity, plus the support fragment
				// manager, before showDialog.
				drmDialog.setContext(this);
				drmDialog.setActivity(this);
				drmDialog.setFragmentedManager(getSupportFragmentManager());
				drmDialog.showDialog(this, getString(R.string.drm_message));
			}
			
			else {
				
				Log.e(TAG, "Runtime is personalized");
				
				// Start WifiActivity
				startWifiActivity();
			}
		}
		
		catch(NullPointerException | ErrorCodeException e ) {
			
			// Failures are only printed, so the screen stays on the drm layout without navigating.
			e.printStackTrace();
		}
    }
	
	private void startWifiActivity() {
		
		// Start the WifiActivity
		Intent intent = new Intent(ExpressplayActivity.this, WifiActivity.class);
		// finish is not called, so this activity remains on the back stack.
		startActivity(intent);
	}
}
