/*
 * Builds a small TensorFlow SavedModel in a temporary directory and packs it as mpms.dat in the
 * working directory, with its catalog written under the test classes. It then starts a session
 * driver with the Decor format enabled, shoots one Decor picture and checks the colours of the new
 * album picture. The model scores red pixels as background and green ones as body, so the expected
 * colour shares tell model mode apart from key-colour mode. setUp must pack the model before the
 * driver starts, and tearDown removes both the pack and the catalog.
 */
package xy.phoyo.filter.vision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.Output;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Signature;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.pack.catalog.ClassInPackage;
import xy.phoyo.util.FilePacker;
import xy.phoyo.util.FileUtils;

/**
 * The AI mode of the Decor format, with a model pack made here: the real MediaPipe weights
 * (mpms.dat) can't be shipped, so a tiny SavedModel with the same tensor names and shapes is built
 * with TensorFlow Java and packed with FilePacker, where the processor looks for mpms.dat: the pack
 * in the working directory, its catalog as the class-path resource xy/phoyo/pack/catalog/mpms.dat.inf.
 * Its mask says "background" where red outweighs green, which key-colour mode (green) never does.
 * B1/B2 come by touch, the default input.
 */
public class MediaPipeMeetSegmentationProcessorTest {

	private static final File PACK = new File("mpms.dat");

	private static File catalog;

	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		// The model is exported here first, because packing reads the exported files from this
		// directory.
		File model = Files.createTempDirectory("mpms").toFile();
		exportModel(model);
		// Resolves the catalog against the directory or jar the test class was loaded from, plus
		// the package path of ClassInPackage. For example, xy.phoyo.pack.catalog becomes
		// xy/phoyo/pack/catalog/mpms.dat.inf, so the class loader can find it as a resource.
		catalog = new File(new File(MediaPipeMeetSegmentationProcessorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				ClassInPackage.class.getPackage().getName().replace('.', '/') + "/mpms.dat.inf");
		// The package directories may not exist yet under the test classes, and the catalog cannot
		// be written without them.
		catalog.getParentFile().mkdirs();
		// model.list() gives only the names of the directory's direct entries, which are resolved
		// against model.
		FilePacker.packFiles(PACK, catalog, model, model.list());
		// Once packed, the exported directory is no longer needed, so the processor can only read
		// the model from the pack.
		FileUtils.delete(model);
		driver = SessionDriver.start("--override-config", "DecorFormat.enabled", "true",
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true");
	}

	@AfterAll
	public static void tearDown() throws Exception {
		PACK.delete();
		catalog.delete();
	}

	/** input_1:0 float [1,128,128,3] (RGB in [-1, 1]) gives segment:0 float [1,128,128,2] (background and body scores). */
	private static void exportModel(File directory) throws Exception {
		try (Graph graph = new Graph(); Session session = new Session(graph)) {
			Ops tf = Ops.create(graph);
			Placeholder<TFloat32> input = tf.withName("input_1").placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, 128, 128, 3)));
			// Splits the [1,128,128,3] input along axis 3 into three [1,128,128,1] channels: red,
			// green and blue.
			List<Output<TFloat32>> rgb = tf.split(tf.constant(3), input, 3L).output();
			// The score is 10 times (red minus green). In the [-1, 1] input range, pure red (1,
			// -1) gives 20 and pure green (-1, 1) gives -20.
			Operand<TFloat32> redness = tf.math.mul(tf.math.sub(rgb.get(0), rgb.get(1)), tf.constant(10f));
			// Concatenating the score with its negation on axis 3 gives the [1,128,128,2] output.
			// A pure red pixel gets background 20 and body -20, and a pure green pixel gets the
			// reverse.
			Operand<TFloat32> segment = tf.withName("segment").concat(Arrays.asList(redness, tf.math.neg(redness)), tf.constant(3));
			SavedModelBundle.exporter(directory.getPath()).withSession(session)
					.withSignature(Signature.builder().input("input_1", input).output("segment", segment).build()).export();
		}
	}

	@Test
	public void replacesTheBackgroundFoundByTheModelWithTheDecor() throws Exception {
		// Checks that the processor runs in model mode, because in key-colour mode the colour
		// assertions below would fail.
		assertEquals("AI", DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor);
		// The album is listed before shooting, so the wait below can recognise the picture this
		// shoot adds.
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Decor", "Decor");
		driver.choose("No effect");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// The webcam's red went, its green stays, the first decor shows behind: key colour (green) does the reverse
		assertTrue(SessionDriver.share(picture, c -> c.getRed() > c.getGreen() + 100) < 0.01);
		assertTrue(SessionDriver.share(picture, c -> c.getGreen() > c.getRed() + 100) > 0.05);
		assertTrue(SessionDriver.share(picture, c -> c.equals(new Color(170, 200, 230))) > 0.2);
	}
}
