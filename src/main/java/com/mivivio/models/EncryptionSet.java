/*
 * Holds one encryption set as EncryptionSetDbAdapter stores it: a numeric id, a type used to pick
 * the newest set, and the key and vector strings. Unset strings are empty rather than null.
 */
package com.mivivio.models;

/**
 * A key and initialization vector (both Base64 text) used to encrypt ticket barcodes.
 */
public class EncryptionSet {

	private long id;
	private String type = "";
	private String publicKey = "";
	private String initializationVector = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getInitializationVector() {
		return initializationVector;
	}

	public void setInitializationVector(String initializationVector) {
		this.initializationVector = initializationVector;
	}
}
