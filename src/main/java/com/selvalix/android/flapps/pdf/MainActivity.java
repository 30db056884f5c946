package com.selvalix.android.flapps.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.List;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		findViewById(R.id.button_copyright).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.this);
				d.setTitle("Copyright");
				d.setMessage("This program is free software: you can redistribute it and/or modify it under the terms of the GNU Affero General Public License as published by the Free Software Foundation, either version 3 of the License, or (at your option) any later version.\n\nIf you are interested in the source code, contact us at android@vendor.example.");
				d.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int arg1) {
						di.dismiss();
					}
				});
				d.show();
			}
		});
		
		findViewById(R.id.button_download_full).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("Opening Play Store...");
				try {
	        		Intent shareintent = new Intent(Intent.ACTION_VIEW);
	    		    shareintent.setData(Uri.parse("market://details?id=com.selvalix.android.flappsfull"));
	    	        shareintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        v.getContext().startActivity(Intent.createChooser(shareintent, "Open via"));
	        	} catch (Exception e) {
	        		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			        alert.setTitle("Cannot open store!");
			        alert.setMessage("Play Store cannot be opened! Please open it manually and find 'Floating Apps'.");
			        alert.setCancelable(true);
			        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			        		@Override
				             public void onClick(DialogInterface dialogInterface, int i) {
				                 dialogInterface.dismiss();
				             }			        			
			        		});
			        alert.show();
	        	}
			}
		});
		
		// This button does the same as the one above but targets the package id without the "full"
		// suffix.
		findViewById(R.id.button_download_free).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("Opening Play Store...");
				try {
	        		Intent shareintent = new Intent(Intent.ACTION_VIEW);
	    		    shareintent.setData(Uri.parse("market://details?id=com.selvalix.android.flapps"));
	    	        shareintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        v.getContext().startActivity(Intent.createChooser(shareintent, "Open via"));
	        	} catch (Exception e) {
	        		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			        alert.setTitle("Cannot open store!");
			        alert.setMessage("Play Store cannot be opened! Please open it manually and find 'Floating Apps'.");
			        alert.setCancelable(true);
			        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			        		@Override
				             public void onClick(DialogInterface dialogInterface, int i) {
				                 dialogInterface.dismiss();
				             }			        			
			        		});
			        alert.show();
	        	}
			}
		});
		
		// This button is only visible after onResume has found the target activity, but startFa
		// runs its own check again anyway.
		findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFa();
			}
		});	
		
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	// Launches the main activity of an installed Floating Apps package
	private void startFa() {
		
        // The query uses ACTION_MAIN with no category and flags 0, so it returns main entry points
        // of all apps and not only launcher icons.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri : apps) {
            // The prefix test also matches this app's own package,
            // com.selvalix.android.flapps.pdf. The exact activity-name check below is what
            // excludes MainActivity.
            if (ri.activityInfo.applicationInfo.packageName.startsWith("com.selvalix.android.flapps")) {
            	
            		if (ri.activityInfo.name.equals("com.selvalix.android.flapps.activities.ActivityMain")) {
            			ActivityInfo activity = ri.activityInfo;
            			ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            			Intent i = new Intent(Intent.ACTION_MAIN);

            			i.addCategory(Intent.CATEGORY_LAUNCHER);
            			// NEW_TASK together with RESET_TASK_IF_NEEDED starts the target the way a
            			// home-screen tap would, reusing its existing task if one exists.
            			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            			i.setComponent(name);

            			startActivity(i);
            			// Finishing keeps Back from returning to this screen. The return stops at
            			// the first match, and if nothing matches the method does nothing.
            			finish();
            			return;
            		}
                    
            }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		boolean found = false;
                
        // This uses the same query and match rule as startFa. found stays true once any matching
        // activity has been seen.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri : apps) {
            if (ri.activityInfo.applicationInfo.packageName.startsWith("com.selvalix.android.flapps")) {
            	
            		if (ri.activityInfo.name.equals("com.selvalix.android.flapps.activities.ActivityMain")) {
            			found = true;
            		}
                    
            }
        }
		
		// Exactly one group is visible at a time: either the two download buttons with their text,
		// or the open button with its text.
		if (found) {
			findViewById(R.id.button_download_full).setVisibility(View.GONE);
			findViewById(R.id.button_download_free).setVisibility(View.GONE);
			findViewById(R.id.text_download).setVisibility(View.GONE);
			findViewById(R.id.button_open).setVisibility(View.VISIBLE);
			findViewById(R.id.text_open).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.button_download_full).setVisibility(View.VISIBLE);
			findViewById(R.id.button_download_free).setVisibility(View.VISIBLE);
			findViewById(R.id.text_download).setVisibility(View.VISIBLE);
			findViewById(R.id.button_open).setVisibility(View.GONE);
			findViewById(R.id.text_open).setVisibility(View.GONE);
		}
		
	}
}
