/*
 * Plain bean for one device registration of an account. It holds a registration id, app version,
 * name and creation time, active and primary flags, device ids, category, OS, model and account
 * id. Unset strings are empty and numbers zero.
 */
package com.mivivio.models;

/**
 * One device registration (mapping) of the account, as listed by
 * GetDeviceRegistrationStatusService. String fields default to empty.
 */
public class RegisteredDevice {

	/**
	 * Identifier of the registration itself, kept apart from deviceId and deviceUuid.
	 */
	private int mappingId;
	private String appVersion = "";
	private String name = "";
	/** epoch milliseconds */
	private long created;
	private boolean active;
	private boolean primary;
	/**
	 * Numeric device id, held alongside the text deviceUuid.
	 */
	private int deviceId;
	private String deviceUuid = "";
	private String category = "";
	private String os = "";
	private String osVersion = "";
	private String model = "";
	/**
	 * Plain int, so an unset account id reads as 0.
	 */
	private int accountId;

	public int getMappingId() {
		return mappingId;
	}

	public void setMappingId(int mappingId) {
		this.mappingId = mappingId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
}
