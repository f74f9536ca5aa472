/*
 * Shows the base URL passed in the launching intent's BASE_URL extra in an editable field. Accept
 * returns the edited text to the caller under the same BASE_URL key with RESULT_OK. Cancel closes
 * the screen without setting any result.
 */
package com.dratefen.ticabusstreaming;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BaseUrl extends Activity
{
	private TextView eUrl;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_url);
	    
		// Initialize Widgets
        eUrl = (TextView)findViewById(R.id.eUrl);
		Button bAccept = (Button) findViewById(R.id.bAccept);
		Button bCancel = (Button) findViewById(R.id.bCancel);
		        
		// Get parameters from Intent
		Bundle extras = this.getIntent().getExtras();
        // The caller must start this activity with extras. Without them getExtras returns null and
        // this line throws.
        eUrl.setText(extras.getString("BASE_URL"));
		
		// sets the click listener
		bAccept.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Response(1);
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Response(0);
			}
		});
	}	

    @Override
    protected void onResume() 
    {
	   	super.onResume();
    }

    @Override
	protected void onPause() 
    {
    	super.onPause();    	
	}
    
    /**
     * Only 1 attaches the edited text with RESULT_OK. Any other value, such as Cancel's 0,
     * finishes without calling setResult, so the caller gets the platform default of
     * RESULT_CANCELED and no data.
     */
    private void Response(Integer result)
    {
    	if (result == 1)
    	{
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("BASE_URL",eUrl.getText().toString());
    		setResult(RESULT_OK, returnIntent);
    	}
    	
    	finish();
    }
}
