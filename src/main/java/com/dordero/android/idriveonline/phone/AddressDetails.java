package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

/**
 * One postal address row of a contact.
 */
public class AddressDetails implements Serializable {
	public String addressDataID = null;
	public String type = null;
	public String customlabel = null;
	public String formattedaddress = null;
	public String street = null;
	public String pobox = null;
	public String neighbourhood = null;
	public String city = null;
	public String region = null;
	public String postcode = null;
	public String country = null;

	public String getAddressDataID() {
		return addressDataID;
	}

	public void setAddressDataID(String addressDataID) {
		this.addressDataID = addressDataID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCustomlabel() {
		return customlabel;
	}

	public void setCustomlabel(String customlabel) {
		this.customlabel = customlabel;
	}

	public String getFormattedaddress() {
		return formattedaddress;
	}

	public void setFormattedaddress(String formattedaddress) {
		this.formattedaddress = formattedaddress;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPobox() {
		return pobox;
	}

	public void setPobox(String pobox) {
		this.pobox = pobox;
	}

	public String getNeighbourhood() {
		return neighbourhood;
	}

	public void setNeighbourhood(String neighbourhood) {
		this.neighbourhood = neighbourhood;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
