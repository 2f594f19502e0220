/*
 * Reads every phone number from the device's contacts and orders them by how often they were
 * contacted, most first, then by display name. normNumber turns a number from the address book
 * into a digits-only form with a country code.
 */
package com.pelteza.lolchat.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelteza.lolchat.util.CountryCodeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLoader {



    public static List<ContactNumber> loadContacts(final Context context) {
        final List<ContactNumber> numbers = new ArrayList<>();
        // Maps each number to its contact count for the sort below; a number that appears under
        // several contacts keeps the count of the last row read.
        final Map<String,Integer> number2ContactTimes = new HashMap<>();

        ContentResolver cr = context.getContentResolver();
        String[] projectionPhone = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED };

        // Columns are read by index, so the order of the projection above must stay as it is; rows
        // arrive ordered by display name.
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionPhone, null,
                null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        while (pCur.moveToNext()) {
            String phoneNumber = pCur.getString(0);
            int type = pCur.getInt(1);
            String name = pCur.getString(2);
            numbers.add(new ContactNumber(name, phoneNumber, type));

            int timeContacted = pCur.getInt(3);
            number2ContactTimes.put(phoneNumber, timeContacted);
        }
        pCur.close();

        // Sorts by times contacted, highest first, and breaks ties by display name; e.g. counts 5
        // and 2 give a diff of 3, returned as -3, so the number with 5 comes first.
        Collections.sort(numbers, new Comparator<ContactNumber>() {
            @Override
            public int compare(ContactNumber lhs, ContactNumber rhs) {

                int lCT = number2ContactTimes.get(lhs.number);
                int rCT = number2ContactTimes.get(rhs.number);
                int diff = lCT - rCT;
                if (diff != 0) {
                    return -diff;
                } else {
                    return lhs.displayName.compareTo(rhs.displayName);
                }
            }
        });

        return numbers;
    }

    /**
     * Trims the number, adds a plus and the device's country code when no leading plus is present,
     * then keeps only digits; e.g. with code 49, " 030 1234" becomes "+49030 1234" and then
     * "490301234".
     */
    public static String normNumber(final Context context, String contactBookNumber) {

        //Strip whitespace
        contactBookNumber = contactBookNumber.trim();

        boolean hasCountryCode = contactBookNumber.startsWith("+");
        if (!hasCountryCode) {
            contactBookNumber = "+" + CountryCodeUtil.getCountryZipCode(context) + contactBookNumber;
        }
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < contactBookNumber.length(); i++) {
            char c = contactBookNumber.charAt(i);

            if (Character.isDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
