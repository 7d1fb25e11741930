package com.dordero.android.idriveonline.calllogs;

import android.content.Context;

import java.util.Hashtable;

import app.calllog.CallLogEntry;
import app.calllog.CallLogXmlHandler;

/**
 * Reads a calllogs.xml file into CallLogInfo rows, keyed by order of appearance starting at 0.
 * The parsing itself is CallLogXmlHandler's.
 */
public class CallLogParser {

	private Hashtable<Integer, CallLogInfo> callLogs = null;

	/**
	 * Parse errors are swallowed by the handler. When no call was read, getcallLogs() stays null.
	 */
	public void parseXML(Context context, String filepath) {
		CallLogXmlHandler handler = new CallLogXmlHandler();
		handler.parseFile(context, filepath);
		Hashtable<Integer, CallLogEntry> calls = handler.getCalls();
		if (calls == null || calls.size() == 0) {
			callLogs = null;
			return;
		}
		callLogs = new Hashtable<Integer, CallLogInfo>();
		for (Integer key : calls.keySet()) {
			CallLogEntry entry = calls.get(key);
			CallLogInfo info = new CallLogInfo();
			info.setIdentifier(entry.getIdentifier());
			info.setName(entry.getName());
			info.setNumber(entry.getNumber());
			info.setType(entry.getType());
			info.setDate(entry.getDate());
			info.setDuration(entry.getDuration());
			callLogs.put(key, info);
		}
	}

	public Hashtable<Integer, CallLogInfo> getcallLogs() {
		return callLogs;
	}
}
