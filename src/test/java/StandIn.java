import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The shipped settings (conf/probe.properties, which point at the vCenter stand-in) with the
 * output under a test's own folder, and the connection options the start makes of them.
 */
class StandIn {

	// with other values where keysAndValues name them
	static DumpUtil settings(Path rootDrive, String... keysAndValues) throws Exception {
		Properties settings = new Properties();
		settings.load(new FileInputStream("conf/probe.properties"));
		settings.setProperty("RootDrive", rootDrive.toString());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		if (System.getenv("VCENTER_LISTEN") != null) {
			settings.setProperty("VcenterServer", System.getenv("VCENTER_LISTEN"));
		}
		Path file = rootDrive.resolve("probe.properties");
		settings.store(new FileOutputStream(file.toFile()), null);
		return new DumpUtil(file.toString());
	}

	static VcenterConnection connect(DumpUtil settings, String password) throws Exception {
		String[] options = { "--url", "https://" + settings.getPerfConfigVal("VcenterServer", "") + "/sdk/vimService",
				"--username", settings.getPerfConfigVal("Username", ""), "--password", password, "--ignorecert" };
		return VcenterConnection.create("Test", new CommandOption[0], options);
	}

	static VcenterConnection connect(DumpUtil settings) throws Exception {
		return connect(settings, CryptoUtils.decryptPassword(settings.getPerfConfigVal("Password", "")));
	}
}
