package util;

import android.content.Context;

public class ServerResponse extends app.util.ServerResponse {

	public ServerResponse(int mode, Context ctx) {
		super(mode, ctx);
	}
}
