package com.dordero.android.idriveonline.sms;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.dordero.android.idriveonline.util.SmsXmlParser;

/**
 * Reads a backed-up sms.xml into its messages, thread after thread; SmsXmlParser does the parsing.
 */
public class XMLParser1 {

	public List<SMSInfo> parse(File file) {
		return parseXML(file);
	}

	public static List<SMSInfo> parseXML(File file) {
		SmsXmlParser parser = new SmsXmlParser(null);
		parser.parseDocument(file);
		List<SMSInfo> messages = new ArrayList<SMSInfo>();
		for (List<SMSInfo> thread : parser.getSmsList()) {
			messages.addAll(thread);
		}
		return messages;
	}
}
