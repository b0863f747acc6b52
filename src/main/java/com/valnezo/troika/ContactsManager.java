/*
 * Opens the system contact-insert screen prefilled with the given name, phone, e-mail, postal
 * address and web address. Nothing is saved until the user confirms there. mContext must be set
 * first, since it starts the activity.
 */
package com.valnezo.troika;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class ContactsManager {
	private final static String TAG = "ContactsManager";
	
	public static MainActivity mContext = null;

	@TargetApi(11)
	public static void addContact(String aName, String aMiddleName, String aSurname, String aPhone, String aMail, String aStreet, String aCode, String aCity, String aCountry, String aUrl) {
		Log.d(TAG, "addContact\n"+String.format("Name: \t%s %s %s\nPhone: \t%s\nE-mail: \t%s\nAddress: \t%s\nAddress: %s \t%s\nAddress: \t%s\nURL: %s", aName, aMiddleName, aSurname, aPhone, aMail, aStreet, aCode, aCity, aCountry, aUrl));
		
		Intent addContactIntent;
		
		// From API 11 on, the phone, website and e-mail go in as data rows under Insert.DATA.
		// Older versions use the plain extras instead and carry the URL in the notes field.
		if (Build.VERSION.SDK_INT >= 11) {
			addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			
			// The three name parts are joined with single spaces. A null part prints as "null",
			// e.g. "Ann", null, "Lee" gives "Ann null Lee". An empty middle name leaves two
			// spaces.
			addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, String.format("%s %s %s", aName, aMiddleName, aSurname));
			
			ContentValues addrow = new ContentValues();
			addrow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			addrow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aPhone);
			data.add(addrow);
			
			addrow = new ContentValues();
		    addrow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		    addrow.put(ContactsContract.Data.DATA1, aUrl);
		    data.add(addrow);
		    
		    addrow = new ContentValues();
		    addrow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		    addrow.put(ContactsContract.Data.DATA1,aMail);
		    data.add(addrow);
		    
		    // Puts the street on the first line, the postal code and city on the second, and the
		    // country on the third, e.g. "1 Main St\n12345 Town\nLand".
		    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, String.format ("%s\n%s %s\n%s", aStreet, aCode, aCity, aCountry));
		    
		    addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		}
		else {
			addContactIntent = new Intent(Intent.ACTION_INSERT);
			
			addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, String.format("%s %s %s", aName, aMiddleName, aSurname));
			addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, aPhone);
			addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, aMail);
			addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, String.format ("%s\n%s %s\n%s", aStreet, aCode, aCity, aCountry));
			addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, aUrl);
		}
		
		mContext.startActivity(addContactIntent);
	}
}
