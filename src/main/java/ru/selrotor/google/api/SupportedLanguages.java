/*
 * Maps the device's default language to a supported code: "ru" when the language contains "ru",
 * otherwise "en". getCurrentLocale never returns the "en-GB" or "en-AU" constants.
 */
package ru.selrotor.google.api;

import java.util.Locale;

public class SupportedLanguages {
	
	public static final String RUSSIAN = "ru";
	public static final String ENGLISH = "en";
	public static final String ENGLISH_GREAT_BRITAIN = "en-GB";
	public static final String ENGLISH_AUSTRALIA = "en-AU";
	
	public static String getCurrentLocale() {
		String defaultLocale = Locale.getDefault().getLanguage();
		if(defaultLocale.contains(RUSSIAN)) {
			return RUSSIAN;
		} else {
			return ENGLISH; 
		}
	}
}
