// Stand-in for the Shopify buy SDK's Address: a shipping address.
package com.shopify.buy.model;

/**
 * Province and province code are separate fields, as in the shop's API.
 */
public class Address {

    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String city;
    private String province;
    private String provinceCode;
    private String zip;
    private String countryCode;

    /**
     * First name, last name and country code can only be set in this stub, whereas the SDK's
     * Address has getters for them too.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
