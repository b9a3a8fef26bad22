import java.util.HashMap;

/**
 * A connection to a vCenter Server, made from command-line style options: --url, --username,
 * --password, --ignorecert and the options the caller declares. create logs in at once; connect
 * logs in anew, so callers take the session's references again afterwards.
 */
public class VcenterConnection {

	private String name;
	private HashMap<String, String> options;
	private VcenterSession session = null;

	private VcenterConnection(String name, HashMap<String, String> options) {
		this.name = name;
		this.options = options;
	}

	public static VcenterConnection create(String name, CommandOption[] extraOptions, String[] args) throws Exception {
		HashMap<String, Boolean> known = new HashMap<String, Boolean>();
		known.put("url", true);
		known.put("username", true);
		known.put("password", true);
		known.put("ignorecert", false);
		for (int i = 0; i < extraOptions.length; i++) {
			known.put(extraOptions[i].getName(), extraOptions[i].isRequired());
		}
		HashMap<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			String option = args[i].startsWith("--") ? args[i].substring(2) : "";
			if (!known.containsKey(option)) {
				throw new IllegalArgumentException(name + ": unknown option " + args[i]);
			}
			// a value follows unless the next word is an option or there is none: --ignorecert
			boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
			options.put(option, hasValue ? args[++i] : "");
		}
		for (String option : known.keySet()) {
			if (known.get(option) && !options.containsKey(option)) {
				throw new IllegalArgumentException(name + ": missing option --" + option);
			}
		}
		VcenterConnection connection = new VcenterConnection(name, options);
		connection.connect();
		return connection;
	}

	public void connect() throws Exception {
		disconnect();
		session = new VcenterSession(options.get("url"), options.get("username"), options.get("password"), options.containsKey("ignorecert"));
		Logger.log("[%s] logged in to %s", new Object[] { name, options.get("url") });
	}

	public void disconnect() {
		if (session != null) {
			try {
				session.logout();
			} catch (Exception e) {
				Logger.log("[%s] logout failed: %s", new Object[] { name, e.toString() });
			}
			session = null;
		}
	}

	public VcenterSession getSession() {
		return session;
	}
}
