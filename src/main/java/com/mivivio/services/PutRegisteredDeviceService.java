/*
 * Updates an existing device registration with a PUT to accounts/devices/<mappingId>, passing the
 * method code to BaseService and supplying host, path, body and result check through the
 * overrides. createRequest builds the JSON body from the given RegisteredDevice, the custom name
 * and the account id from StoredData; processResponse only logs the reply and reports
 * isResponseOk.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class PutRegisteredDeviceService extends BaseService {

	private static final String TAG = PutRegisteredDeviceService.class
			.getSimpleName();
	private String customPhoneName;
	private String mappingId;
	RegisteredDevice registeredDevice;

	/**
	 * registeredDevice must be non-null, since its toString is logged here; the int mapping id is
	 * kept as text for the path, e.g. 42 gives accounts/devices/42.
	 */
	public PutRegisteredDeviceService(Context context, Handler handler,int mappingId, String customPhoneName, RegisteredDevice registeredDevice) {
		super(context, MyHttpClient.METHOD_PUT, handler);
		this.customPhoneName = customPhoneName;
		this.mappingId = String.valueOf(mappingId);
		this.registeredDevice = registeredDevice;
        Log.d("fromRegPut",this.registeredDevice.toString());
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "accounts/devices/"+mappingId;
	}

	@Override
	public String createRequest() {
		// Each part of the body is built in its own try, so a JSONException leaves that part
		// partly filled and the body is still returned; a null value makes put drop the key
		// instead of failing.
		JSONObject deviceObject = new JSONObject();
		try {
			deviceObject.put("uuid", registeredDevice.getDeviceUuid());
			deviceObject.put("category","Mobile");
			deviceObject.put("os", registeredDevice.getOs());
			deviceObject.put("os_version", registeredDevice.getOsVersion());
			deviceObject.put("model", registeredDevice.getModel());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Stored user data must exist, as getAccountId is called on it without a null check.
		UserData userData = StoredData.getInstance(context).getUserData();
		JSONObject accountObject = new JSONObject();
		try {
			accountObject.put("uuid", userData.getAccountId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("app_version", registeredDevice.getAppVersion());
			jsonBody.put("name",customPhoneName);
			jsonBody.put("device", deviceObject);
			jsonBody.put("account", accountObject);
			Log.d("PutRegisterDevice",jsonBody.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonBody.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success = false;

		if (isResponseOk(serverResult)) {
			MyLog.d(TAG, "success - serverResult: " + serverResult);
			success = true;
		} else {
			MyLog.e(TAG, "error - serverResult: " + serverResult);
			success = false;
		}

		return success;
	}

}
