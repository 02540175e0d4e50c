/*
 * Posts an Authenticate call as JSON to the server URL given in the constructor and learns from
 * the reply which server the account should use. When the reply names another host, the host is
 * stored in CDOTRuntimeData as the new base URL. A path of "ThisServer" leaves the stored URL as
 * it was.
 */
package com.mivivio.cdot.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.cdot.helpers.CDOTRuntimeData;
import com.mivivio.services.BaseService;
import com.mivivio.services.MyHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateGeotabService extends BaseService {
	private String server = null;
	
	public AuthenticateGeotabService(Context context, Handler handler, String server) {
		super(context, MyHttpClient.METHOD_SIMPLE_POST_SECURE, handler);
		this.server = server;
	}

	@Override
	public String getHost() {
		// No host is returned; the constructor's server URL is returned whole by getUri.
		return null;
	}

	@Override
	public String getUri() {
		return this.server;
	}

	@Override
	public String createRequest() {
		// The body has the shape {"method":"Authenticate","params":{database, userName,
		// password}}.
		JSONObject request = new JSONObject();
		
		try {
			JSONObject params = new JSONObject();
			params.put("database", "example_database");
			params.put("userName", "user@mail.example");
			params.put("password", "PASSWORD_PLACEHOLDER");
			
			request.put("method", "Authenticate");
			request.put("params", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return request.toString();
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean success = false;
		String path;
		String server;
		
		try {
			JSONObject response = new JSONObject(serverResult);
			JSONObject result = response.getJSONObject("result");
			
			path = result.getString("path");
			// "ThisServer" means the current server is already the right one
			if (!path.equals("ThisServer")) {
				// The bare host from the reply gets the https scheme and the /apiv1 suffix before
				// it is stored.
				server = "https://" + path + "/apiv1";
				CDOTRuntimeData.getInstance().setGeotabServer(server);
			}
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return success;
	}

}
