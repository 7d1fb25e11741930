package app.login;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.model.ServerEntry;
import app.util.AppPrefs;
import app.util.AppUtils;

/**
 * Builds the "nearbyServers" value that ServerFinderTask stores: up to three distinct server names,
 * in list order, joined with commas.
 */
class ServerListFormatter {

	private static final int MAX_SERVERS = 3;

	String selectNearbyServers(List<ServerEntry> servers) {
		Set<String> names = new LinkedHashSet<>();
		for (ServerEntry server : servers) {
			if (server != null && server.getServerName() != null && !server.getServerName().trim().equals("")) {
				names.add(server.getServerName().trim());
			}
		}
		return join(names);
	}

	/** The account's own server first, then the servers already stored. */
	String selectEvsServers(Context context) throws IOException {
		Set<String> names = new LinkedHashSet<>();
		String current = AppPrefs.getPrefs().getString("servername", "");
		if (!current.equals("")) {
			names.add(current);
		}
		for (String name : AppUtils.getNearbyServers(context).split(",")) {
			if (!name.trim().equals("")) {
				names.add(name.trim());
			}
		}
		return join(names);
	}

	private static String join(Set<String> names) {
		StringBuilder joined = new StringBuilder();
		int count = 0;
		for (String name : names) {
			if (count == MAX_SERVERS) {
				break;
			}
			if (count > 0) {
				joined.append(',');
			}
			joined.append(name);
			count++;
		}
		return joined.toString();
	}
}
