/*
 * Fetches every device with a Get call for type Device, with the credentials nested inside params.
 * It then replaces the shared device list in CDOTRuntimeData with the parsed result. Each entry
 * gets only its id and name here. GetGeotabDevicesStatusService matches its status records to
 * these entries by id.
 */
package com.mivivio.cdot.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.cdot.helpers.CDOTRuntimeData;
import com.mivivio.cdot.models.GeotabDevice;
import com.mivivio.services.BaseService;
import com.mivivio.services.MyHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGeotabDevicesService extends BaseService {
	String server = null;
	
	public GetGeotabDevicesService(Context context, Handler handler, String server) {
		super(context, MyHttpClient.METHOD_SIMPLE_POST_SECURE, handler);
		this.server = server;
	}

	@Override
	public String getHost() {
		return null;
	}

	@Override
	public String getUri() {
		return this.server;
	}

	@Override
	public String createRequest() {
		// The body has the shape
		// {"method":"Get","params":{"typeName":"Device","credentials":{...}}}.
		JSONObject request = new JSONObject();
		
		try {
			JSONObject credentials = new JSONObject();
			credentials.put("database", "example_database");
			credentials.put("userName", "user@mail.example");
			credentials.put("password", "PASSWORD_PLACEHOLDER");
			
			JSONObject params = new JSONObject();
			params.put("typeName", "Device");
			params.put("credentials", credentials);
			
			request.put("method", "Get");
			request.put("params", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success = false;
		
		try {
			// A fresh list is built and stored only after every element parses. A failure at any
			// element leaves the previous shared list in place and returns false.
			List<GeotabDevice> geotabDevices = new ArrayList<GeotabDevice>();
			JSONObject response = new JSONObject(serverResult);
			
			JSONArray jsonDevices = response.getJSONArray("result");
			
			for (int x = 0, size = jsonDevices.length() ; x < size ; x++) {
				JSONObject jsonDevice = jsonDevices.getJSONObject(x);
				
				GeotabDevice geotabDevice = new GeotabDevice();
				geotabDevice.setDeviceId(jsonDevice.getString("id"));
				// Tabs in names become spaces, so "Truck\t12" is stored as "Truck 12".
				geotabDevice.setName(jsonDevice.getString("name").replaceAll("\t", " "));
				geotabDevices.add(geotabDevice);
			}
			
			CDOTRuntimeData.getInstance().setGeotabDevices(geotabDevices);
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
}
