/*
 * Holds process-wide runtime state that the service classes share: the API server URL and the
 * current device list. Both values live in static fields behind a lazily created singleton. Each
 * getter fills in a default when its field is null, either the built-in server URL or a new empty
 * list, so neither getter ever returns null.
 */
package com.mivivio.cdot.helpers;

import com.mivivio.cdot.models.GeotabDevice;

import java.util.ArrayList;
import java.util.List;

public class CDOTRuntimeData {
	private final static String DEFAULT_GEOTAB_SERVER = "https://sts74.geotab.com/apiv1";

	/**
	 * Created by the first getInstance call and replaced by reset.
	 */
	private static CDOTRuntimeData instance = null;
	private static String geotabServer = null;
	private static List<GeotabDevice> geotabDevices = null;
	
	public static CDOTRuntimeData getInstance() {
		if (instance == null) {
			instance = new CDOTRuntimeData();
		}
		
		return instance;
	}
	
	public void reset() {
		instance = new CDOTRuntimeData();
		// The fields are static, so a new instance alone would keep them.
		geotabServer = null;
		geotabDevices = null;
	}

	public String getGeotabServer() {
		if (geotabServer == null) {
			geotabServer = DEFAULT_GEOTAB_SERVER;
		}
		
		return geotabServer;
	}
	
	public void setGeotabServer(String geotabServer) {
		CDOTRuntimeData.geotabServer = geotabServer;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that changes its entries changes the
	 * shared state; GetGeotabDevicesStatusService updates devices in place this way.
	 */
	public List<GeotabDevice> getGeotabDevices() {
		if (geotabDevices == null) {
			geotabDevices = new ArrayList<GeotabDevice>();
		}
		
		return geotabDevices;
	}
	
	public void setGeotabDevices(List<GeotabDevice> geotabDevices) {
		CDOTRuntimeData.geotabDevices = geotabDevices;
	}
}
