import java.util.Arrays;
import java.util.HexFormat;

/**
 * The identity of a SCSI disk on a storage array, read from hex strings (two lowercase digits a
 * byte) of its standard INQUIRY data, its unit serial number (VPD page 80h) and its NAA/UNKNOWN
 * device identification designators (VPD page 83h), laid out as SPC gives them.
 * <ul>
 * <li>product and revision: INQUIRY bytes 16-31 and 32-35, ASCII, trimmed.</li>
 * <li>unit serial: the ASCII after the 4-byte page header when the data starts with it (page code
 * 80h in byte 1, the length of the rest in byte 3), else all of the data; trimmed.</li>
 * <li>NAA designator: the designation descriptors follow one another, each a 4-byte header (the
 * designator type in the low 4 bits of byte 1, the designator's length in byte 3) and the
 * designator. The first of type 3 (NAA) whose NAA field, the high 4 bits of its first byte, is 5
 * or 6 is used. NAA 5: NAA (4 bits), IEEE company id (24 bits), vendor-specific identifier (36
 * bits). NAA 6: the same, then a 64-bit vendor-specific identifier extension.</li>
 * <li>isValid: the INQUIRY reaches the revision (36 bytes or more), the unit serial is not empty
 * and a NAA 5 or 6 designator was found.</li>
 * <li>arraySerial: the vendor-specific identifier in decimal: the array among those of its maker.</li>
 * <li>lunId: the NAA 6 vendor-specific identifier extension in hex, leading zeros dropped ("0" for
 * zero): the logical unit within the array. Empty for NAA 5, which has no such field.</li>
 * <li>arrayModel: the product; for Hitachi's open-systems emulation LUs (products OPEN-V, OPEN-3,
 * ...) the array family instead, told by the revision, the array's microcode level: 73xx is
 * "HUS-VM", any other "USP/USP-V/VSP".</li>
 * </ul>
 */
public class DiskIdentity {

	private boolean valid = false;
	private String arraySerial = "";
	private String lunId = "";
	private String arrayModel = "";

	public DiskIdentity(String stdInquiry, String serialNumber, String naaNumber) {
		try {
			byte[] inquiry = bytes(stdInquiry);
			byte[] serial = bytes(serialNumber);
			byte[] designators = bytes(naaNumber);
			if (serial.length >= 4 && (serial[1] & 0xff) == 0x80 && (serial[3] & 0xff) == serial.length - 4) {
				serial = Arrays.copyOfRange(serial, 4, serial.length);
			}
			String unitSerial = new String(serial, "US-ASCII").trim();
			for (int d = 0; d + 4 <= designators.length; d += 4 + (designators[d + 3] & 0xff)) {
				int length = designators[d + 3] & 0xff;
				String naa = naaNumber.substring(2 * (d + 4), 2 * Math.min(d + 4 + length, designators.length));
				if ((designators[d + 1] & 0x0f) == 3 && ((naa.startsWith("5") && length >= 8) || (naa.startsWith("6") && length >= 16))) {
					arraySerial = String.valueOf(Long.parseLong(naa.substring(7, 16), 16));
					if (naa.startsWith("6")) {
						lunId = naa.substring(16, 32).replaceFirst("^0+(?=.)", "");
					}
					valid = inquiry.length >= 36 && unitSerial.length() > 0;
					break;
				}
			}
			if (inquiry.length >= 36) {
				String product = new String(inquiry, 16, 16, "US-ASCII").trim();
				String revision = new String(inquiry, 32, 4, "US-ASCII").trim();
				arrayModel = !product.startsWith("OPEN-") ? product : revision.startsWith("73") ? "HUS-VM" : "USP/USP-V/VSP";
			}
		} catch (Exception e) {
			// data that is not hex, or descriptors cut short: no identity
			valid = false;
		}
	}

	private static byte[] bytes(String hex) {
		return hex == null ? new byte[0] : HexFormat.of().parseHex(hex);
	}

	public boolean isValid() {
		return valid;
	}

	public String lunId() {
		return lunId;
	}

	public String arraySerial() {
		return arraySerial;
	}

	public String arrayModel() {
		return arrayModel;
	}
}
