/*
 * Sends ACRA crash reports as form posts over HTTP. ACRA gets a sender from create, which ignores
 * its context and configuration and returns a sender that holds no state, then calls send for each
 * report. send builds a plain-text log from chosen report fields and reads the endpoint from the
 * manifest on every call. It then posts the log with three more form fields and checks the status.
 * Any failure on that path reaches the caller as a ReportSenderException.
 */
package com.selvalix.tools.hockeyapp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

// Posts each ACRA report to HockeyApp's crash API, at the URL of the application's "hockeyapp_url" meta-data
public class HockeySenderFactory implements ReportSenderFactory {

	@Override
	public ReportSender create(Context context, ACRAConfiguration config) {
		return new HockeySender();
	}

	public static class HockeySender implements ReportSender {

		@Override
		public void send(Context context, CrashReportData report) throws ReportSenderException {
			// Header lines come first, then a blank line, then the stack trace; absent fields
			// leave a bare label such as "Model: ", and the tests look for "Package:
			// com.selvalix.android.flapps.pdf\nVersion: 12\n".
			String log = "Package: " + get(report, ReportField.PACKAGE_NAME) + "\n"
					+ "Version: " + get(report, ReportField.APP_VERSION_CODE) + "\n"
					+ "OS: " + get(report, ReportField.ANDROID_VERSION) + "\n"
					+ "Manufacturer: " + get(report, ReportField.BRAND) + "\n"
					+ "Model: " + get(report, ReportField.PHONE_MODEL) + "\n"
					+ "Date: " + get(report, ReportField.USER_CRASH_DATE) + "\n\n"
					+ get(report, ReportField.STACK_TRACE);
			try {
				// A missing meta-data bundle, key or package ends up in the catch below and
				// becomes a ReportSenderException, like any failed post.
				String url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("hockeyapp_url");
				// Each value is encoded separately, so an "&" or "=" inside a stack trace cannot
				// split or end a form field.
				String body = "raw=" + encode(log) + "&userID=" + encode(get(report, ReportField.INSTALLATION_ID))
						+ "&contact=" + encode(get(report, ReportField.USER_EMAIL))
						+ "&description=" + encode(get(report, ReportField.USER_COMMENT));
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body is written and the stream closed before getResponseCode, which finishes
				// the request and waits for the answer.
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
				// Integer division groups status codes by class: 201 / 100 = 2 passes, while 404 /
				// 100 = 4 throws.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HockeyApp answered " + connection.getResponseCode());
				}
			} catch (Exception e) {
				// Catching Exception also wraps the IOException thrown just above and any refused
				// connection, so every failure reaches the caller in one type.
				throw new ReportSenderException("Cannot post the crash to HockeyApp", e);
			}
		}

		// ACRA leaves out the fields that it did not collect
		private static String get(CrashReportData report, ReportField field) {
			// Absent fields become empty strings rather than null, so encode is never handed null.
			return report.containsKey(field) ? report.getProperty(field) : "";
		}

		/**
		 * Encodes in UTF-8, the charset named in the Content-Type header; spaces become "+".
		 */
		private static String encode(String value) throws Exception {
			return URLEncoder.encode(value, "UTF-8");
		}
	}
}
