package com.mivivio.models;

/**
 * Buyer details of one purchase transaction, copied onto the tickets of its ticket group.
 */
public class TicketInformation {

	private String firstName = "";
	private String lastName = "";
	private String creditCard = "";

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

	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}
}
