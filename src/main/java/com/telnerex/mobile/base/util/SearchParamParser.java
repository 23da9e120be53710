/*
 * Turns one search facet, given as a parameter name and an XML value, into a KeyValue. Its key is
 * a display label ending in the count, and its value is the raw XML. The name, matched ignoring
 * case, picks which XML attributes are read and how the label is formed; unrecognised names fall
 * back to the stringParameter displayName. Malformed XML surfaces as a DocumentException from the
 * SAXReader.
 */
package com.telnerex.mobile.base.util;

import java.io.StringReader;

import com.telnerex.mobile.base.model.KeyValue;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SearchParamParser {
	public static KeyValue parseParameter(String paramName,
			String paramValue, String minValue) throws DocumentException {
		KeyValue obj = new KeyValue();
		SAXReader reader = new SAXReader();
		// do not resolve external entities in the parameter xml
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the underlying parser does not support these features
		}
		
 		if (paramName.equalsIgnoreCase("DATA_TYPE")) {
			Document document = reader.read(new StringReader(paramValue));
			int dataTypeVal = CVUtilMethods.getXmlInt(
					document, "//stringParameter/@name");
			int valueCount = CVUtilMethods.getXmlInt(
					document, "//stringParameter/@count");
			
			// Codes other than 0 and 1 give "Unknown"; for example, name 1 with count 4 yields
			// "Executable (4)".
			switch (dataTypeVal) {
			case 0:
				obj.key = "Document";
				break;
			case 1:
				obj.key = "Executable";
				break;
			default:
				obj.key = "Unknown";
				break;
			}
			
			obj.key += " (" + valueCount + ")";
		} else if (paramName.equalsIgnoreCase("EXT_NAME")) {
			Document document = reader.read(new StringReader(paramValue));
			
			String extName = CVUtilMethods.getXmlText(document, "//stringParameter/@name");
			int valueCount = CVUtilMethods.getXmlInt(
					document, "//stringParameter/@count");

			obj.key = extName;
			obj.key += " (" + valueCount + ")";	
		} else if (paramName.equalsIgnoreCase("SIZEINKB")) {
			Document document = reader.read(new StringReader(paramValue));
			int valueCount = CVUtilMethods.getXmlInt(
					document, "//rangeParameter/@count");
			long sizeKB = CVUtilMethods.getXmlLong(
					document, "//rangeParameter/@end");
			// The end attribute is divided by 1024 once, then by 1024 again for each unit step,
			// going no further than GB. Example: end 5242880 gives 5120, then 5 with unit MB.
			sizeKB = sizeKB / 1024;
			obj.key = "KB";
			 
			if (sizeKB >= 1024) {
				sizeKB = sizeKB / 1024L;
				obj.key = "MB";
			}
			if (sizeKB >= 1024) {
				sizeKB = sizeKB / 1024L;
				obj.key = "GB";
			}
			// Without minValue, count 3 gives the label "<  5 MB(3)". With a minValue, the
			// minimum's label is parsed recursively, its first two characters are cut off and "-"
			// is appended, forming the lower end of a range.
			obj.key = (minValue == null ? "< " : parseParameter(paramName, minValue, null).key.substring(2).concat("-")) 
				+ " " + sizeKB +  " " + obj.key +  "(" + valueCount + ")";
		} else if (paramName.equalsIgnoreCase("MODIFIED_TIME_ROUND")) {

			if ((obj.key == null) || (obj.key.trim().length() == 0)) {
				Document document = reader.read(new StringReader(paramValue));
				int gapInDays = CVUtilMethods.getXmlInt(
						document, "//dateParameter/@gapInDays");
				int valueCount = CVUtilMethods.getXmlInt(
						document, "//dateParameter/@count");
				// Example: gapInDays 10 gives "Past Month"; 7 or less is "Past Week", and 365 or
				// more is "Older".
				if (gapInDays < 8) {
					obj.key = "Past Week";
				} else if (gapInDays < 30) {
					obj.key = "Past Month";
				} else if (gapInDays < 365) {
					obj.key = "Past Year";
				} else {
					obj.key = "Older";
				}

				obj.key += " (" + valueCount + ")";
			}
		} else {

			Document document = reader.read(new StringReader(paramValue));
			String disPlayVal = CVUtilMethods.getXmlText(document,
					"//stringParameter/@displayName");
			int valueCount = CVUtilMethods.getXmlInt(
					document, "//stringParameter/@count");
			obj.key = disPlayVal;
			obj.key += " (" + valueCount + ")";
		}

		obj.value = paramValue;

		return obj;
	}
}
