package app.model;

/**
 * One upload server of the server list (UploadServers.jsp), read by Gson.
 */
public class ServerEntry {

	private String serverName;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
