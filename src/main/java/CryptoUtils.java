import com.cs.core.AppProperties;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS#5 padding, the key and initialisation vector (hex) taken from the
 * application's properties crypto.key and crypto.iv. It encrypts the perf zips and decrypts the
 * vCenter password of the settings, which is kept as Base64 (openssl enc -aes-128-cbc -base64
 * with the same -K and -iv writes it; see the README).
 */
public class CryptoUtils {

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(AppProperties.getString("crypto.key", "")), "AES"),
				new IvParameterSpec(HexFormat.of().parseHex(AppProperties.getString("crypto.iv", ""))));
		return cipher;
	}

	public static String decryptPassword(String encrypted) throws Exception {
		if (FileUtils.isEmpty(encrypted)) {
			return "";
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted.trim())), "UTF-8");
	}

	public static void encryptFile(String in, String out) throws Exception {
		Files.write(new File(out).toPath(), cipher(Cipher.ENCRYPT_MODE).doFinal(Files.readAllBytes(new File(in).toPath())));
	}

	// site and server as a file name part: a space becomes '+', and characters other than
	// letters, digits, '.', '-', '*' and '_' become %XX
	public static String encodeForFileName(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
