package app.util;

public class AccountSession {
	private static volatile AccountSession instance;
	private String username;
	private String password;
	private String serverName;
	private String uid;
	private String pwd;
	private String email;
	private String locale;
	private String port;

	private AccountSession() {
		username = "";
		password = "";
		serverName = "";
		uid = "";
		pwd = "";
		email = "";
		locale = "";
		port = "";
	}

	public static synchronized AccountSession getInstance() {
		if (instance == null) {
			instance = new AccountSession();
		}
		return instance;
	}

	/**
	 * clear the sessions
	 */
	public void clear() {
		username = "";
		password = "";
		serverName = "";
		uid = "";
		pwd = "";
		email = "";
		locale = "";
		port = "";
	}
	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}
	/**
	 * @return the pwd
	 */
	public String getPwd() {
		return pwd;
	}
	/**
	 * @param index
	 *            which is to identify value.
	 * @return requested value
	 */
	public String getByIndex(int index) {
		switch (index) {
			case 0 :
				return getUsername();
			case 1 :
				return getPassword();
			case 2 :
				return getServerName();
			case 3 :
				return getUid();
			case 4 :
				return getEmail();
			case 5 :
				return getPwd();
			case 6 :
				return getLocale();
			case 7 :
				return getPort();
		}
		return "";
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}
	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	/**
	 * @param uid
	 *            the uid to set
	 */
	public synchronized void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * @param pwd
	 *            the pwd to set
	 */
	public synchronized void setPwd(String pwd) {
		this.pwd = pwd;
	}
	/**
	 * @param username
	 *            the username to set
	 */
	public synchronized void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @param locale
	 *            the locale to set
	 */
	public synchronized void setLocale(String locale) {
		this.locale = locale;
	}
	/**
	 * @param port
	 *            the port to set
	 */
	public synchronized void setPort(String port) {
		this.port = port;
	}
	/**
	 * @param password
	 *            the password to set
	 */
	public synchronized void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @param email
	 *            the email to set
	 */
	public synchronized void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public synchronized void setServerName(String serverName) {
		this.serverName = serverName;
	}

	// The status texts of the backup screen's media rows, by the slot getByIndex reads for each
	// category: photos 1, videos 2, music 6, other files 7.

	public synchronized void setPhotosStatus(String status) {
		setPassword(status);
	}

	public synchronized void setVideosStatus(String status) {
		setServerName(status);
	}

	public synchronized void setMusicStatus(String status) {
		setLocale(status);
	}

	public synchronized void setOtherFilesStatus(String status) {
		setPort(status);
	}
}
