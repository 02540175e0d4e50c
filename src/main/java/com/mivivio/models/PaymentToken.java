package com.mivivio.models;

import com.google.gson.annotations.SerializedName;

/**
 * A saved payment card of the account. Filled by Gson from the "payment_tokens" array of the
 * login answer (LoginService); dates are in seconds.
 */
public class PaymentToken {

	@SerializedName("account_id")
	private String accountID;
	@SerializedName("transit_token")
	private String transitToken;
	@SerializedName("cc_type")
	private String ccType;
	@SerializedName("cc_last4")
	private String ccLast4;
	private boolean active;
	@SerializedName("created_date")
	private long createdDate;
	@SerializedName("last_updated_date")
	private long lastUpdatedDate;
	@SerializedName("used_count")
	private int usedCount;

	public String getAccountID() {
		return accountID;
	}

	public String getTransitToken() {
		return transitToken;
	}

	public String getCcType() {
		return ccType;
	}

	public String getCcLast4() {
		return ccLast4;
	}

	public boolean getActive() {
		return active;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public long getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public int getUsedCount() {
		return usedCount;
	}
}
