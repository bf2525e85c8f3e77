/*
 * Static helpers that stamp outgoing HttpURLConnections with the app's identifying headers and
 * keep small device identity values in the callmy_shared_preferences store. addDefaultHeaders
 * collects the access token, installation UID, device name, OS and app versions, push token and,
 * when location sharing is on, a location-enabled flag, then logs the headers. It must run before
 * the connection opens, since request properties cannot be set after that. locationStatus blocks
 * while Play Services checks the location settings.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NetworkHelper {
	public static void savePushToken(Context context, String token) {
		SharedPreferences prefs = context.getSharedPreferences(
				"callmy_shared_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("push_token", token);
		// commit writes synchronously, so the token is stored before the method returns.
		ed.commit();
	}
	
	public static void addDefaultHeaders(Context context, HttpURLConnection urlConnection) {
		String accessToken = Settings.accessToken(context);
		// Authorization is added only when a token exists; every other header is set
		// unconditionally.
		if (accessToken != null) {
			urlConnection.addRequestProperty("Authorization",
					"Bearer " + accessToken);
		}
		urlConnection.setRequestProperty("X-InstallationUid", NetworkHelper.getDeviceUid(context));
		urlConnection.setRequestProperty("X-DeviceType", "4");
		urlConnection.setRequestProperty("X-DeviceName", NetworkHelper.getDeviceName());
		urlConnection.setRequestProperty("X-DeviceOSVersion", NetworkHelper.getDeviceOSVersion());
		urlConnection.setRequestProperty("X-VersionNumber", NetworkHelper.getVersionNumber(context));
		urlConnection.setRequestProperty("X-PushToken", NetworkHelper.getPushToken(context));
		if (Settings.isSharingLocation(context)) {
			addDeviceLocationEnabledHeader(context, urlConnection);
		}
		// Logs each header set above at debug level.
		for(Map.Entry<String, List<String>> entry : urlConnection.getRequestProperties().entrySet()) {
			// Keep the bearer token out of the log
			if ("Authorization".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			Log.d("NetworkHelper", entry.toString());
		}
	}
	
	protected static void addDeviceLocationEnabledHeader(Context context, HttpURLConnection urlConnection) {
		// Only a SUCCESS status code sends "true"; any other status code, including ones that ask
		// for user action, sends "false".
		urlConnection.setRequestProperty("X-DeviceLocationEnabled", NetworkHelper.locationStatus(context).getStatusCode() == LocationSettingsStatusCodes.SUCCESS ? "true" : "false");
	}
	
	public static Status locationStatus(Context context) {
		// Get a GoogleApiClient for request
		GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
			            .addApi(LocationServices.API)
			            .build();
			    
		mGoogleApiClient.connect();
		
		// Create a location request with user settings
		LocationRequest mLocationRequest = new LocationRequest();
		// Both intervals are 5000 ms at high accuracy; the check asks whether the device settings
		// can satisfy such a request.
		mLocationRequest.setInterval(5000); 
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		
		// await blocks the calling thread until Play Services returns the settings result.
		LocationSettingsResult settingsResult = result.await();
		return settingsResult.getStatus();
	}
	
	private static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static Boolean hasDeviceUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"callmy_shared_preferences", Context.MODE_PRIVATE);

		// Only checks; unlike getDeviceUid, it never creates a UID.
		String deviceUid = prefs.getString("device_uid", null);

		if (deviceUid != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getDeviceUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"callmy_shared_preferences", Context.MODE_PRIVATE);

		String deviceUid = prefs.getString("device_uid", null);

		// The first call creates a random lower-case UUID and stores it, so later calls return the
		// same value.
		if (deviceUid == null) {
			deviceUid = UUID.randomUUID().toString().toLowerCase();
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("device_uid", deviceUid);
			ed.commit();
		}
		return deviceUid;
	}

	public static String getPushToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"callmy_shared_preferences", Context.MODE_PRIVATE);

		return prefs.getString("push_token", null);
	}
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker: manufacturer "abc" with model "abc Z5" gives "Abc Z5", and
	  // model "Z5" also gives "Abc Z5" by putting the capitalised manufacturer in front.
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	
	public static String getVersionNumber(Context context) {
		try {
			// Any lookup failure yields the literal "Unknown" instead of an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "Unknown";
		}
	}


	private static String capitalize(String s) {
	  // Null or empty input returns "", and only the first character ever changes: "abc" becomes
	  // "Abc".
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 
}
