/*
 * Sets up ACRA crash reporting. Reports are sent silently through HockeySenderFactory and are also
 * passed on to the system's default crash handling. ACRA.init runs in attachBaseContext, which the
 * framework calls first, and again in onCreate. Each call swallows any Exception or Error, so a
 * failed init does not stop the application from starting.
 */
package com.selvalix.android.flapps.pdf;

import android.app.Application;
import android.content.Context;

import com.selvalix.tools.hockeyapp.HockeySenderFactory;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(reportSenderFactoryClasses = { HockeySenderFactory.class }, alsoReportToAndroidFramework=true, mode = ReportingInteractionMode.SILENT)
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("OnCreate: ACRA");

		try {System.out.println("OnCreate: ACRA.INIT");
			ACRA.init(this);
		}catch(Exception | Error e) {}
		
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		System.out.println("AttachBaseContext: ACRA");

		try {System.out.println("AttachBaseContext: ACRA.INIT");
			ACRA.init(this);
		}catch(Exception | Error e) {}

	}
}
