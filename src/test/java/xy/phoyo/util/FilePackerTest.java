/*
 * Builds a source tree holding a small text file, 100000 random bytes two directories deep and an
 * empty file. It packs that tree, unpacks it into another temporary directory through Main's
 * --run-class option, and compares each file byte for byte. Last, it checks that a mode other than
 * --pack or --unpack is rejected with a usage message.
 */
package xy.phoyo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.error.StandardError;

public class FilePackerTest {

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
	}

	/** --pack then --unpack (through --run-class) gives back the same files, subdirectories included. */
	@Test
	public void packThenUnpackGivesTheSameFiles() throws Exception {
		File source = Files.createTempDirectory("packed").toFile();
		File target = Files.createTempDirectory("unpacked").toFile();
		File pack = File.createTempFile("files", ".pack"), catalog = File.createTempFile("files", ".catalog");
		byte[] binary = new byte[100000];
		// Seed 1 fills the binary with the same bytes on every run, so a failure can be
		// reproduced.
		new Random(1).nextBytes(binary);
		new File(source, "sub/deeper").mkdirs();
		Files.write(new File(source, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(source, "sub/deeper/b.bin").toPath(), binary);
		// The zero-length file checks that an empty entry comes back as an empty file.
		Files.write(new File(source, "sub/empty.txt").toPath(), new byte[0]);

		// The arguments after the class name are the mode, the directory, the pack file and the
		// catalog file, in the same order for --pack and --unpack.
		Main.main(new String[] { "--run-class", FilePacker.class.getName(), "--pack", source.getPath(), pack.getPath(), catalog.getPath() });
		Main.main(new String[] { "--run-class", FilePacker.class.getName(), "--unpack", target.getPath(), pack.getPath(), catalog.getPath() });
		for (String path : new String[] { "a.txt", "sub/deeper/b.bin", "sub/empty.txt" })
			assertArrayEquals(Files.readAllBytes(new File(source, path).toPath()), Files.readAllBytes(new File(target, path).toPath()), path);

		// The test expects any Exception and then checks its type, so an error of the wrong type
		// fails with its full text from toString().
		Exception error = assertThrows(Exception.class, () -> FilePacker.main(new String[] { "--zip", source.getPath(), pack.getPath(), catalog.getPath() }));
		assertTrue((error instanceof StandardError) && error.getMessage().contains("(--pack|--unpack)"), error.toString());
	}
}
