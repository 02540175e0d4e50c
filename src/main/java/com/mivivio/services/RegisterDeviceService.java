/*
 * Registers this device for the stored account with a POST to accounts/devices, passing the method
 * code to BaseService. createRequest puts the device id, OS release, manufacturer and model from
 * the platform into one JSON body, together with the app's version name and the custom name.
 * processResponse logs the reply and returns isResponseOk.
 */
package com.mivivio.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceService extends BaseService {

	private static final String TAG = RegisterDeviceService.class
			.getSimpleName();

	private String customPhoneName;

	public RegisterDeviceService(Context context, Handler handler, String customPhoneName) {
		super(context, MyHttpClient.METHOD_POST, handler);
		this.customPhoneName = customPhoneName;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "accounts/devices";
	}

	@Override
	public String createRequest() {
		String deviceUuid = Utilities.getDeviceId(context);
		JSONObject deviceObject = new JSONObject();
		try {
			deviceObject.put("uuid", deviceUuid);
			deviceObject.put("category","Mobile");
		    deviceObject.put("os", "Android");
			deviceObject.put("os_version", Build.VERSION.RELEASE);
			// Manufacturer and model are joined with a single space.
			deviceObject.put("model", Build.MANUFACTURER+" "+Build.MODEL);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Requires stored user data, as getAccountId is called on it directly.
		UserData userData = StoredData.getInstance(context).getUserData();
		JSONObject accountObject = new JSONObject();
		try {
			accountObject.put("uuid", userData.getAccountId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject jsonBody = new JSONObject();
		try {
			String appVersion;
			try {
				// Reads this package's versionName; if the package cannot be found the body
				// reports "0.0", and a null versionName leaves app_version out of the body.
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				appVersion = "0.0";
			}
			jsonBody.put("app_version",appVersion);
			jsonBody.put("name",customPhoneName);
			jsonBody.put("device", deviceObject);
			jsonBody.put("account", accountObject);
			Log.d("Register Device Service",jsonBody.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		MyLog.e(TAG, jsonBody.toString());
		return jsonBody.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		MyLog.e(TAG, "serverResult: " + serverResult);
		// The verdict depends only on isResponseOk; the reply is logged at error level whatever it
		// is.
		return isResponseOk(serverResult);
	}

}
