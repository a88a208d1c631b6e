package valvadex.anylink7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WeaveConfTest {

	@Test
	public void fileChangeReachesWeaveConf() throws Exception {
		File f = File.createTempFile("valvadex", ".conf");
		f.deleteOnExit();
		Files.write(f.toPath(), "debug_anylink7_enabled=false\n".getBytes());
		System.setProperty("valvadex.config", f.getPath());
		assertFalse(WeaveConf.debug_anylink7_enabled);

		Files.write(f.toPath(), "debug_anylink7_enabled=true\n".getBytes());
		f.setLastModified(f.lastModified() + 2000);
		for (int i = 0; i < 50 && !WeaveConf.debug_anylink7_enabled; i++) {
			Thread.sleep(100);
		}
		assertTrue(WeaveConf.debug_anylink7_enabled);
	}
}
