/*
 * Splits an international phone number into its dialling code and the rest, and separately looks
 * up a dialling code for the device's SIM country. The split side builds a de-duplicated list of
 * codes from a hard-coded table once, when the class loads, and keeps it ordered longest first.
 * Split then takes the first code that prefixes the digits, so a longer code always wins over a
 * shorter one that it starts with. The lookup side does not use that table: it reads the SIM
 * country ISO from TelephonyManager and matches it against a string-array resource of
 * comma-separated entries.
 */
package com.pelteza.lolchat.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.pelteza.lolchat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryCodeUtil {
  /**
   * Built once when the class loads and only read afterwards. It holds each distinct code exactly
   * once, ordered by descending length, and split relies on that order to prefer the longest
   * match.
   */
  private static final List<String> sortedCountryCodes = buildSortedCountryCodes();

  /**
   * Result of split: the code without any leading plus, and the remaining characters after it.
   * Both fields are final and set only by the constructor.
   */
  public static class PhoneNumber {
    public final String countryCode;
    public final String number;

    public PhoneNumber(String countryCode, String number) {
      this.countryCode = countryCode;
      this.number = number;
    }
  }

  /**
   * Tries every known code against the start of the input, longest first, and returns the first
   * match with the remainder cut off after it. For example "+441481123456" becomes "441481123456",
   * the six-digit code "441481" is tried before "44", and the result is ("441481", "123456").
   * "+447700900123" matches no longer code and gives ("44", "7700900123"). Matching is purely
   * textual on the raw characters. A null argument throws NullPointerException at the first
   * startsWith.
   */
  public static PhoneNumber split(String fullPhoneNumber) {
    // Only one leading plus is removed. The codes in the table carry none, so without this step a
    // prefixed number could never match and would always fall through to the fallback.
    if (fullPhoneNumber.startsWith("+")) {
      fullPhoneNumber = fullPhoneNumber.substring(1);
    }

    // All codes of one length are distinct, so at most one of them can prefix the input. The
    // arbitrary order that the HashSet gives among equal-length codes therefore cannot change the
    // result; only the longest-first order matters. For example "12125551234" matches no
    // four-digit code starting with 1 and ends at "1".
    for (String countryCode : sortedCountryCodes) {
      if (fullPhoneNumber.startsWith(countryCode)) {
        return new PhoneNumber(countryCode, fullPhoneNumber.substring(countryCode.length()));
      }
    }
    // Fallback when no code prefixes the input: the whole input is kept as the number and the code
    // is reported as "1". For example "0123" gives ("1", "0123"), since no code in the table
    // starts with 0.
    return new PhoneNumber("1", fullPhoneNumber);
  }

  /**
   * Maps the table entries to their codes, drops repeats and sorts the result by descending
   * length. It is only called to initialise sortedCountryCodes.
   */
  private static List<String> buildSortedCountryCodes() {
    // The table lists several codes more than once, for example "61", "7" and "599", so the set
    // keeps one copy of each. Lists.transform is a lazy view that the set iterates once.
    final Set<String> codes = Sets.newHashSet(
        Lists.transform(countryCodeInfoList(), new Function<CountryCodeInfo, String>() {
          @Override public String apply(CountryCodeInfo input) {
            return input.code;
          }
        }));

    // sort by descending length
    ArrayList<String> codeList = Lists.newArrayList(codes);
    // Orders by string length alone and then reverses, giving longest first: the six-digit codes,
    // then four, three, two and one digit. Collections.sort is stable, but the incoming order
    // comes from the HashSet, so ties keep no meaningful order.
    Collections.sort(codeList, Ordering.natural().onResultOf(new Function<String, Integer>() {
      @Override public Integer apply(String input) {
        return input.length();
      }
    }).reverse());
    return codeList;
  }

  /**
   * Builds a fresh table of dialling code and country name pairs on each call. Codes are bare
   * digits without a plus, which split depends on. Only the code field is read in this class, so
   * adding a row changes split only if the row brings a new code.
   */
  private static List<CountryCodeInfo> countryCodeInfoList() {
    return Arrays.asList(
        new CountryCodeInfo("93", "Afghanistan"), new CountryCodeInfo("355", "Albania"),
        new CountryCodeInfo("213", "Algeria"), new CountryCodeInfo("1684", "American Samoa"),
        new CountryCodeInfo("376", "Andorra"), new CountryCodeInfo("244", "Angola"),
        new CountryCodeInfo("1264", "Anguilla"), new CountryCodeInfo("672", "Antarctica"),
        new CountryCodeInfo("1268", "Antigua and Barbuda"),
        new CountryCodeInfo("54", "Argentina"), new CountryCodeInfo("374", "Armenia"),
        new CountryCodeInfo("297", "Aruba"), new CountryCodeInfo("61", "Australia"),
        new CountryCodeInfo("43", "Austria"), new CountryCodeInfo("994", "Azerbaijan"),
        new CountryCodeInfo("1242", "Bahamas"), new CountryCodeInfo("973", "Bahrain"),
        new CountryCodeInfo("880", "Bangladesh"), new CountryCodeInfo("1246", "Barbados"),
        new CountryCodeInfo("375", "Belarus"), new CountryCodeInfo("32", "Belgium"),
        new CountryCodeInfo("501", "Belize"), new CountryCodeInfo("229", "Benin"),
        new CountryCodeInfo("1441", "Bermuda"), new CountryCodeInfo("975", "Bhutan"),
        new CountryCodeInfo("591", "Bolivia"),
        new CountryCodeInfo("387", "Bosnia and Herzegovina"), new CountryCodeInfo("267", "Botswana"),
        new CountryCodeInfo("55", "Brazil"),
        new CountryCodeInfo("246", "British Indian Ocean Territory"),
        new CountryCodeInfo("1284", "British Virgin Islands"), new CountryCodeInfo("673", "Brunei"),
        new CountryCodeInfo("359", "Bulgaria"), new CountryCodeInfo("226", "Burkina Faso"),
        new CountryCodeInfo("257", "Burundi"), new CountryCodeInfo("855", "Cambodia"),
        new CountryCodeInfo("237", "Cameroon"), new CountryCodeInfo("1", "Canada"),
        new CountryCodeInfo("238", "Cape Verde"), new CountryCodeInfo("1345", "Cayman Islands"),
        new CountryCodeInfo("236", "Central African Republic"), new CountryCodeInfo("235", "Chad"),
        new CountryCodeInfo("56", "Chile"), new CountryCodeInfo("86", "China"),
        new CountryCodeInfo("61", "Christmas Island"),
        new CountryCodeInfo("61", "Cocos Islands"), new CountryCodeInfo("57", "Colombia"),
        new CountryCodeInfo("269", "Comoros"), new CountryCodeInfo("682", "Cook Islands"),
        new CountryCodeInfo("506", "Costa Rica"), new CountryCodeInfo("385", "Croatia"),
        new CountryCodeInfo("53", "Cuba"), new CountryCodeInfo("599", "Curacao"),
        new CountryCodeInfo("357", "Cyprus"), new CountryCodeInfo("420", "Czech Republic"),
        new CountryCodeInfo("243", "Democratic Republic of the Congo"),
        new CountryCodeInfo("45", "Denmark"), new CountryCodeInfo("253", "Djibouti"),
        new CountryCodeInfo("1767", "Dominica"), new CountryCodeInfo("670", "East Timor"),
        new CountryCodeInfo("593", "Ecuador"), new CountryCodeInfo("20", "Egypt"),
        new CountryCodeInfo("503", "El Salvador"), new CountryCodeInfo("240", "Equatorial Guinea"),
        new CountryCodeInfo("291", "Eritrea"), new CountryCodeInfo("372", "Estonia"),
        new CountryCodeInfo("251", "Ethiopia"), new CountryCodeInfo("500", "Falkland Islands"),
        new CountryCodeInfo("298", "Faroe Islands"), new CountryCodeInfo("679", "Fiji"),
        new CountryCodeInfo("358", "Finland"), new CountryCodeInfo("33", "France"),
        new CountryCodeInfo("689", "French Polynesia"), new CountryCodeInfo("241", "Gabon"),
        new CountryCodeInfo("220", "Gambia"), new CountryCodeInfo("995", "Georgia"),
        new CountryCodeInfo("49", "Germany"), new CountryCodeInfo("233", "Ghana"),
        new CountryCodeInfo("350", "Gibraltar"), new CountryCodeInfo("30", "Greece"),
        new CountryCodeInfo("299", "Greenland"), new CountryCodeInfo("1473", "Grenada"),
        new CountryCodeInfo("1671", "Guam"), new CountryCodeInfo("502", "Guatemala"),
        new CountryCodeInfo("441481", "Guernsey"), new CountryCodeInfo("224", "Guinea"),
        new CountryCodeInfo("592", "Guyana"), new CountryCodeInfo("509", "Haiti"),
        new CountryCodeInfo("504", "Honduras"), new CountryCodeInfo("852", "Hong Kong"),
        new CountryCodeInfo("36", "Hungary"), new CountryCodeInfo("354", "Iceland"),
        new CountryCodeInfo("91", "India"), new CountryCodeInfo("62", "Indonesia"),
        new CountryCodeInfo("98", "Iran"), new CountryCodeInfo("964", "Iraq"),
        new CountryCodeInfo("353", "Ireland"), new CountryCodeInfo("441624", "Isle of Man"),
        new CountryCodeInfo("972", "Israel"), new CountryCodeInfo("39", "Italy"),
        new CountryCodeInfo("225", "Ivory Coast"), new CountryCodeInfo("1876", "Jamaica"),
        new CountryCodeInfo("81", "Japan"), new CountryCodeInfo("441534", "Jersey"),
        new CountryCodeInfo("962", "Jordan"), new CountryCodeInfo("7", "Kazakhstan"),
        new CountryCodeInfo("254", "Kenya"), new CountryCodeInfo("686", "Kiribati"),
        new CountryCodeInfo("383", "Kosovo"), new CountryCodeInfo("965", "Kuwait"),
        new CountryCodeInfo("996", "Kyrgyzstan"), new CountryCodeInfo("856", "Laos"),
        new CountryCodeInfo("371", "Latvia"), new CountryCodeInfo("961", "Lebanon"),
        new CountryCodeInfo("266", "Lesotho"), new CountryCodeInfo("231", "Liberia"),
        new CountryCodeInfo("218", "Libya"), new CountryCodeInfo("423", "Liechtenstein"),
        new CountryCodeInfo("370", "Lithuania"), new CountryCodeInfo("352", "Luxembourg"),
        new CountryCodeInfo("853", "Macao"), new CountryCodeInfo("389", "Macedonia"),
        new CountryCodeInfo("261", "Madagascar"), new CountryCodeInfo("265", "Malawi"),
        new CountryCodeInfo("60", "Malaysia"), new CountryCodeInfo("960", "Maldives"),
        new CountryCodeInfo("223", "Mali"), new CountryCodeInfo("356", "Malta"),
        new CountryCodeInfo("692", "Marshall Islands"), new CountryCodeInfo("222", "Mauritania"),
        new CountryCodeInfo("230", "Mauritius"), new CountryCodeInfo("262", "Mayotte"),
        new CountryCodeInfo("52", "Mexico"), new CountryCodeInfo("691", "Micronesia"),
        new CountryCodeInfo("373", "Moldova"), new CountryCodeInfo("377", "Monaco"),
        new CountryCodeInfo("976", "Mongolia"), new CountryCodeInfo("382", "Montenegro"),
        new CountryCodeInfo("1664", "Montserrat"), new CountryCodeInfo("212", "Morocco"),
        new CountryCodeInfo("258", "Mozambique"), new CountryCodeInfo("95", "Myanmar"),
        new CountryCodeInfo("264", "Namibia"), new CountryCodeInfo("674", "Nauru"),
        new CountryCodeInfo("977", "Nepal"), new CountryCodeInfo("31", "Netherlands"),
        new CountryCodeInfo("599", "Netherlands Antilles"),
        new CountryCodeInfo("687", "New Caledonia"), new CountryCodeInfo("64", "New Zealand"),
        new CountryCodeInfo("505", "Nicaragua"), new CountryCodeInfo("227", "Niger"),
        new CountryCodeInfo("234", "Nigeria"), new CountryCodeInfo("683", "Niue"),
        new CountryCodeInfo("850", "North Korea"),
        new CountryCodeInfo("1670", "Northern Mariana Islands"), new CountryCodeInfo("47", "Norway"),
        new CountryCodeInfo("968", "Oman"), new CountryCodeInfo("92", "Pakistan"),
        new CountryCodeInfo("680", "Palau"), new CountryCodeInfo("970", "Palestine"),
        new CountryCodeInfo("507", "Panama"), new CountryCodeInfo("675", "Papua New Guinea"),
        new CountryCodeInfo("595", "Paraguay"), new CountryCodeInfo("51", "Peru"),
        new CountryCodeInfo("63", "Philippines"), new CountryCodeInfo("64", "Pitcairn"),
        new CountryCodeInfo("48", "Poland"), new CountryCodeInfo("351", "Portugal"),
        new CountryCodeInfo("974", "Qatar"),
        new CountryCodeInfo("242", "Republic of the Congo"), new CountryCodeInfo("262", "Reunion"),
        new CountryCodeInfo("40", "Romania"), new CountryCodeInfo("7", "Russia"),
        new CountryCodeInfo("250", "Rwanda"), new CountryCodeInfo("590", "Saint Barthelemy"),
        new CountryCodeInfo("290", "Saint Helena"), new CountryCodeInfo("1869", "Saint Kitts and Nevis"),
        new CountryCodeInfo("1758", "Saint Lucia"), new CountryCodeInfo("590", "Saint Martin"),
        new CountryCodeInfo("508", "Saint Pierre and Miquelon"),
        new CountryCodeInfo("1784", "Saint Vincent and the Grenadines"),
        new CountryCodeInfo("685", "Samoa"), new CountryCodeInfo("378", "San Marino"),
        new CountryCodeInfo("239", "Sao Tome and Principe"), new CountryCodeInfo("966", "Saudi Arabia"),
        new CountryCodeInfo("221", "Senegal"), new CountryCodeInfo("381", "Serbia"),
        new CountryCodeInfo("248", "Seychelles"), new CountryCodeInfo("232", "Sierra Leone"),
        new CountryCodeInfo("65", "Singapore"), new CountryCodeInfo("1721", "Sint Maarten"),
        new CountryCodeInfo("421", "Slovakia"), new CountryCodeInfo("386", "Slovenia"),
        new CountryCodeInfo("677", "Solomon Islands"), new CountryCodeInfo("252", "Somalia"),
        new CountryCodeInfo("27", "South Africa"), new CountryCodeInfo("82", "South Korea"),
        new CountryCodeInfo("211", "South Sudan"), new CountryCodeInfo("34", "Spain"),
        new CountryCodeInfo("94", "Sri Lanka"), new CountryCodeInfo("249", "Sudan"),
        new CountryCodeInfo("597", "Suriname"), new CountryCodeInfo("47", "Svalbard and Jan Mayen"),
        new CountryCodeInfo("268", "Swaziland"), new CountryCodeInfo("46", "Sweden"),
        new CountryCodeInfo("41", "Switzerland"), new CountryCodeInfo("963", "Syria"),
        new CountryCodeInfo("886", "Taiwan"), new CountryCodeInfo("992", "Tajikistan"),
        new CountryCodeInfo("255", "Tanzania"), new CountryCodeInfo("66", "Thailand"),
        new CountryCodeInfo("228", "Togo"), new CountryCodeInfo("690", "Tokelau"),
        new CountryCodeInfo("676", "Tonga"), new CountryCodeInfo("1868", "Trinidad and Tobago"),
        new CountryCodeInfo("216", "Tunisia"), new CountryCodeInfo("90", "Turkey"),
        new CountryCodeInfo("993", "Turkmenistan"), new CountryCodeInfo("1649", "Turks and Caicos Islands"),
        new CountryCodeInfo("688", "Tuvalu"), new CountryCodeInfo("256", "Uganda"),
        new CountryCodeInfo("380", "Ukraine"), new CountryCodeInfo("971", "United Arab Emirates"),
        new CountryCodeInfo("44", "United Kingdom"), new CountryCodeInfo("1", "United States"),
        new CountryCodeInfo("598", "Uruguay"), new CountryCodeInfo("998", "Uzbekistan"),
        new CountryCodeInfo("678", "Vanuatu"), new CountryCodeInfo("379", "Vatican"),
        new CountryCodeInfo("58", "Venezuela"), new CountryCodeInfo("84", "Vietnam"),
        new CountryCodeInfo("681", "Wallis and Futuna"), new CountryCodeInfo("212", "Western Sahara"),
        new CountryCodeInfo("967", "Yemen"), new CountryCodeInfo("260", "Zambia"),
        new CountryCodeInfo("263", "Zimbabwe"));
  }

  /**
   * Plain pair of a dialling code and a country name, used only to build the table.
   */
  private static class CountryCodeInfo {
    CountryCodeInfo(String code, String country) {
      this.code = code;
      this.country = country;
    }

    String code;
    String country;
  }
  
  /**
   * Returns the leading field of the first R.array.countryCodes entry whose second comma-separated
   * field, once trimmed, equals the upper-cased SIM country ISO, trimmed as well. It returns an
   * empty string when nothing matches. The returned field is not trimmed, so any spaces before the
   * comma in the resource come back with it.
   */
  public static String getCountryZipCode(Context c){
	    String countryZipCode="";
	    TelephonyManager manager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

	    // The ISO code is upper-cased (in a fixed locale, so "in" stays "IN") before comparing, so
	    // the ISO part of each resource entry must be upper case to match.
	    String countryId= manager.getSimCountryIso().toUpperCase(Locale.US);
	    // Each entry must contain at least one comma, otherwise parts[1] below throws
	    // ArrayIndexOutOfBoundsException. Any text after a second comma is ignored.
	    String[] entries=c.getResources().getStringArray(R.array.countryCodes);
	    for(String entry:entries){
	        String[] parts=entry.split(",");
	        // The comparison is case-sensitive, and trim removes spaces around the ISO field, so
	        // an entry with a space after its comma still matches.
	        if(parts[1].trim().equals(countryId.trim())){
	            countryZipCode=parts[0];
	            // Stops at the first matching entry, so if the resource lists one ISO twice, the
	            // earlier entry wins.
	            break;
	        }
	    }
	    return countryZipCode;
	}
}
