/*
 * Holds one account's sign-in flags, auth token, id, email and names as plain fields, each with
 * its own getter and setter, and nothing here checks or links them. LoginService.storeUserData
 * fills every field except the two social sign-in flags, and ChangeEmailService rewrites only the
 * email; both then commit through StoredData.
 */
package com.mivivio.models;

/**
 * The signed-in account as kept by StoredData (Gson JSON). A new UserData is the logged-out state;
 * string fields default to empty.
 */
public class UserData {

	private boolean loggedIn;
	/**
	 * storeUserData never sets either social flag, so a password login keeps whatever value was
	 * stored before.
	 */
	private boolean loggedInFacebook;
	private boolean loggedInGoogle;
	private boolean emailVerified;
	private String authToken = "";
	private String accountId = "";
	private String email = "";
	private String firstName = "";
	private String lastName = "";

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedInFacebook() {
		return loggedInFacebook;
	}

	public void setLoggedInFacebook(boolean loggedInFacebook) {
		this.loggedInFacebook = loggedInFacebook;
	}

	public boolean isLoggedInGoogle() {
		return loggedInGoogle;
	}

	public void setLoggedInGoogle(boolean loggedInGoogle) {
		this.loggedInGoogle = loggedInGoogle;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * The account UUID.
	 */
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * ChangeEmailService calls this only after the server accepts the change.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
