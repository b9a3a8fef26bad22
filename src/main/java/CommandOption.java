/**
 * An option that a collector declares beyond the connection's own (--url, --username,
 * --password, --ignorecert). required is 1 when the option must be given; the type, description
 * and default value describe it to a user.
 */
public class CommandOption {

	private String name;
	private int required;

	public CommandOption(String name, String type, int required, String description, String defaultValue) {
		this.name = name;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required != 0;
	}
}
