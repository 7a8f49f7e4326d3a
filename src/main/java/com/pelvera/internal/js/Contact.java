package com.pelvera.internal.js;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.pelvera.internal.utilities.StringJoiner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructs a contact object based on a json object and stores its fields.
 */
@TargetApi(19)
class Contact {
  /**
   * Joined postal text; stays null when the JSON has no "address" object.
   */
  private String address;
  /**
   * Null unless the JSON has an "emailAddresses" array; the row builders check for null.
   */
  private ArrayList<Email> emails;
  private String firstName;
  private String lastName;
  private String organizationName;
  private ArrayList<Phone> phones;
  private String website;
  
  /**
   * Manages a single email consisting of a type and address.
   */
  class Email {
    /**
     * The type is stored as given in the JSON and is only checked against the -1 "missing" marker.
     */
    private String emailAddress;
    private int type;
    
    Email(int type, String emailAddress) {
      this.type = type;
      this.emailAddress = emailAddress;
    }
    
    public String getEmailAddress() {
      return emailAddress;
    }

    public int getType() {
      return type;
    }

    public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
    }
    
    public void setType(int type) {
      this.type = type;
    }
  }
  
  /**
   * Manages a single phone consisting of a type and number.
   */
  class Phone {
    private String number;
    private int type;
    
    Phone(int type, String number) {
      this.type = type;
      this.number = number;
    }
    
    public String getNumber() {
      return number;
    }
    
    public int getType() {
      return type;
    }
    
    public void setNumber(String number) {
      this.number = number;
    }
    
    public void setType(int type) {
      this.type = type;
    }
  }
  
  /**
   * Creates a new contact object out of a properly specified json object. Verifies required fields.
   * 
   * @param json A json object with the possible fields "firstName, lastName, organizationName, phoneNumbers, 
   * emailAddresses, address, website".
   * @throws JSONException
   */
  public Contact(JSONObject json) throws JSONException {
    // optString returns "" for an absent key, so after construction an empty name means "not
    // given", never null.
    firstName = json.optString("firstName");
    lastName = json.optString("lastName");
    organizationName = json.optString("organizationName");
    
    // At least one of the three names must be non-empty, or the contact would have nothing to show
    // as its name.
    if(firstName.isEmpty() && lastName.isEmpty() && organizationName.isEmpty())
      throw new JSONException("Missing one of the following required fields: firstName, lastName, organizationName");
    // An organization-only contact has its organization copied into lastName, so the name fields
    // are not both empty.
    if(firstName.isEmpty() && lastName.isEmpty())
      lastName = organizationName;
    
    // phones stays null when the array is absent.
    if(json.optJSONArray("phoneNumbers") != null)
      setPhoneNumbers(json.optJSONArray("phoneNumbers"));
    if(json.optJSONArray("emailAddresses") != null)
      setEmailAddresses(json.optJSONArray("emailAddresses"));
    
    JSONObject jsonAddress = json.optJSONObject("address");
    if (jsonAddress != null)
      setAddress(jsonAddress);
    
    // Empty string, not null, when absent; getWebsiteAsContentValues still builds a row from it.
    website = json.optString("website");
  }
  
  /**
   * Sets the contact's address by combining the fields (if they exist) in a meaningful way.
   * 
   * @param json A json object with the possible fields "street, city, state, zip, countryCode".
   * @throws JSONException
   */
  private void setAddress(JSONObject json) throws JSONException {
    // Parts are joined in this fixed order with ", " between them.
    address = new StringJoiner(", ")
                       .addString(json.optString("street"))
                       .addString(json.optString("city"))
                       .addString(json.optString("state"))
                       .addString(json.optString("zip"))
                       .addString(json.optString("countryCode"))
                       .format();
  }
  
  /**
   * Constructs the email list. An email must have a specified type.
   * 
   * @param jsonArray An array where each element is an email object with fields "type, emailAddress".
   * @throws JSONException
   */
  private void setEmailAddresses(JSONArray jsonArray) throws JSONException {
    // Replaces any earlier list; an empty JSON array gives an empty list.
    emails = new ArrayList<Email>();
    for(int i = 0; i < jsonArray.length(); i++) {
      JSONObject thisEmail = jsonArray.getJSONObject(i);
      // -1 marks a missing or non-numeric type, so an explicit type of -1 is rejected too. One bad
      // element aborts the whole constructor.
      int type = thisEmail.optInt("type", -1);
      if(type == -1)
        throw new JSONException("Invalid or missing type for email address: " + thisEmail.toString());
      // getString throws if "emailAddress" is absent, so every element needs both fields.
      emails.add(new Email(type, thisEmail.getString("emailAddress")));
    }
  }
  
  /**
   * Constructs the phone number list. A phone must have a specified type.
   * 
   * @param jsonArray An array where each element is a phone object with fields "type, number".
   * @throws JSONException
   */
  private void setPhoneNumbers(JSONArray jsonArray) throws JSONException {
    phones = new ArrayList<Phone>();
    for(int i = 0; i < jsonArray.length(); i++) {
      JSONObject thisPhone = jsonArray.getJSONObject(i);
      int type = thisPhone.optInt("type", -1);
      if(type == -1)
        throw new JSONException("Invalid or missing type for phone number: " + thisPhone.toString());
      phones.add(new Phone(type, thisPhone.getString("number")));
    }
  }
  
  public String getAddress() {
    return address;
  }
  
  /**
   * The type is always TYPE_WORK. If no address was given, FORMATTED_ADDRESS is put as null.
   */
  public ContentValues getAddressAsContentValues() {
    ContentValues addressRow = new ContentValues();
    addressRow.put(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
    addressRow.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
    addressRow.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
    return addressRow;
  }
  
  public ArrayList<Email> getEmails() {
    return emails;
  }
    
  /**
   * Retuns a list of content values, where each value describes an insertable row into the data table containing a single email address.
   * 
   * @return  A list of email addresses that can be inserted into the data table of a contact's raw contact.
   */
  public List<ContentValues> getEmailsAsContentValuesList() {
    // Never returns null; with no emails the list is empty.
    List<ContentValues> emailRows = new ArrayList<ContentValues>();
    if(getEmails() != null) {
      for(Email email : getEmails()) {
        ContentValues emailRow = new ContentValues();
        emailRow.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        emailRow.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getEmailAddress());
        emailRow.put(ContactsContract.CommonDataKinds.Email.TYPE, email.getType());
        emailRows.add(emailRow);
      }
    }
    return emailRows;
  }
  
  public String getFirstName() {
    return firstName;
  }
  
  public String getLastName() {
    return lastName;
  }
  
  public String getOrganizationName() {
    return organizationName;
  }
  
  public ArrayList<Phone> getPhones() {
    return phones;
  }
  
  /**
   * Retuns a list of content values, where each value describes an insertable row into the data table containing a single phone number.
   * 
   * @return  A list of phone numbers that can be inserted into the data table of a contact's raw contact.
   */
  public List<ContentValues> getPhonesAsContentValuesList() {
    List<ContentValues> phoneRows = new ArrayList<ContentValues>();
    if(getPhones() != null) {
      for(Phone phone : getPhones()) {
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType());
        // Only TYPE_MAIN numbers are flagged primary. Several main numbers produce several rows
        // with IS_PRIMARY set to 1.
        if(phone.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
          phoneRow.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1);
        phoneRows.add(phoneRow);
      }
    }
    return phoneRows;
  }
  
  public String getWebsite() {
    return website;
  }
  
  /**
   * The website is always stored as TYPE_WORK, even when the URL is empty.
   */
  public ContentValues getWebsiteAsContentValues() {
    ContentValues websiteRow = new ContentValues();
    websiteRow.put(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
    websiteRow.put(ContactsContract.CommonDataKinds.Website.URL, website);
    websiteRow.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
    return websiteRow;
  }
  
  public void setAddress(String address) {
    this.address = address;
  }
  
  public void setEmails(ArrayList<Email> emails) {
    this.emails = emails;
  }
  
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }
  
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }
  
  public void setOrganizationName(String organizationName) {
    this.organizationName = organizationName;
  }
  
  public void setPhones(ArrayList<Phone> phones) {
    this.phones = phones;
  }
  
  public void setWebsite(String website) {
    this.website = website;
  }
}
