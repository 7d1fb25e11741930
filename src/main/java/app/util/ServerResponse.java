package app.util;

import android.content.Context;

/**
 * The server reply parser under the name the account and share tasks use for it (ResponseParser).
 */
public class ServerResponse extends ResponseParser {

	public ServerResponse(int mode, Context ctx) {
		super(mode, ctx);
	}
}
