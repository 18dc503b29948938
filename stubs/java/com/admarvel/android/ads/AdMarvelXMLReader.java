/*
 * Stand-in for the AdMarvel SDK's ad response reader: gives the parsed response element.
 */
package com.admarvel.android.ads;

public class AdMarvelXMLReader {

	private final AdMarvelXMLElement parsedXMLData = new AdMarvelXMLElement();

	public AdMarvelXMLElement getParsedXMLData() {
		return parsedXMLData;
	}
}
