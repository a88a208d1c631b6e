package valvadex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class JarUtil {
	/**
	 * The path of the jar the class was loaded from, null when not in a jar. It looks the class
	 * file up as a resource, so it works for a class the bootstrap loader took from Boot-Class-Path,
	 * which has no code source.
	 */
	public static String getThisJarName(Class<?> c) {
		try {
			String res = c.getName().replace('.', '/') + ".class";
			URL url = c.getResource("/" + res);
			if (url == null)
				url = ClassLoader.getSystemResource(res);
			if (url == null || !"jar".equals(url.getProtocol()))
				return null;
			String s = url.getFile();
			int bang = s.indexOf("!/");
			if (bang < 0 || !s.startsWith("file:"))
				return null;
			return new File(new URI(s.substring(0, bang))).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
