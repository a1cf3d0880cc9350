/*
 * Applies every filter of the palette, written as a text specification, to a synthetic 160x120
 * image through ImageUtils.filter. It checks that each filter changes the image, and that several
 * give the values their settings predict. setUp initializes the application, builds the
 * gray-background test image and writes the overlay, chroma-key background and DeltaMask images
 * into a temporary directory. The specifications name that directory by path, so specs is only
 * usable after setUp. Composer filters are followed by a full-desaturation modifier, and a
 * composer counts as working when its result differs from that modifier applied alone. same
 * compares pixels with alpha ignored.
 */
package xy.phoyo.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.util.ImageUtils;

public class FiltersTest {

	/**
	 * Full desaturation: the modifier that composers restrict, and the baseline they are judged
	 * against.
	 */
	private static final String MODIFIER = "[Saturation]: amount=0.0";
	private static BufferedImage image;
	private static String directory;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		Main.initializeApplication();
		// Dark gray background; the overlay file below uses the same pattern on orange.
		image = testImage(new Color(60, 60, 60));
		directory = Files.createTempDirectory("filters").toString();
		ImageUtils.saveInExtensionFormat(testImage(Color.ORANGE), new File(directory, "overlay.png"));
		ImageUtils.saveInExtensionFormat(plainImage(Color.ORANGE), new File(directory, "background.png"));
		// DeltaMask reference pair: the modified image is the reference plus 60 red, 40 green and
		// 0 blue (160-100, 140-100, 100-100), which filtersDoWhatTheirSettingsSay expects to see
		// again on the gray swatch.
		ImageUtils.saveInExtensionFormat(plainImage(new Color(100, 100, 100)), new File(directory, "reference.png"));
		ImageUtils.saveInExtensionFormat(plainImage(new Color(160, 140, 100)), new File(directory, "modified.png"));
	}

	/** Green on the left (for keying), a red-to-blue gradient in the middle, gray shades and primaries on the right. */
	private static BufferedImage testImage(Color background) {
		BufferedImage result = new BufferedImage(160, 120, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.GREEN);
		// Columns 0 to 49 are pure green, the color the ChromaKey and color-selection
		// specifications name.
		g.fillRect(0, 0, 50, 120);
		// In columns 50 to 109, red falls from 240 to 4 while blue rises from 0 to 236, and green
		// is twice the row, up to 238. For example, x = 50, y = 0 gives (240, 0, 0).
		for (int x = 50; x < 110; x++)
			for (int y = 0; y < 120; y++)
				result.setRGB(x, y, new Color((110 - x) * 4, y * 2, (x - 50) * 4).getRGB());
		// Columns 110 to 159 hold six bands of 20 rows each. Row 70 falls in the dark red band
		// (rows 60 to 79), row 90 in white and row 110 in gray 128.
		Color[] colors = { Color.CYAN, Color.MAGENTA, Color.YELLOW, new Color(180, 0, 0), Color.WHITE, new Color(128, 128, 128) };
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(110, i * 20, 50, 20);
		}
		g.dispose();
		return result;
	}

	private static BufferedImage plainImage(Color color) {
		BufferedImage result = new BufferedImage(160, 120, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		return result;
	}

	/** Plainest working settings of each palette filter; composers are followed by a modifier they restrict. */
	private static Map<Class<?>, String> specs() {
		// The insertion order is kept so the test can compare it with AbstractFilter.getTypes.
		Map<Class<?>, String> result = new LinkedHashMap<Class<?>, String>();
		result.put(HorizontalFlip.class, "[HorizontalFlip]: ");
		result.put(VerticalFlip.class, "[VerticalFlip]: ");
		result.put(ContrastAndBrightness.class, "[ContrastAndBrightness]: contrastCompensation=20; brightnessCompensation=20");
		result.put(Saturation.class, MODIFIER);
		result.put(OverlayFile.class, "[OverlayFile]: filePath=" + directory + "/overlay.png; width=0.5; height=0.5");
		result.put(TextOverlay.class, "[TextOverlay]: text=Hello; color=255,0,0");
		result.put(Rescaling.class, "[Rescaling]: widthFactor=0.5; heightFactor=0.5");
		result.put(Rotation.class, "[Rotation]: angleDegrees=30");
		result.put(BoxBlur.class, "[BoxBlur]: radius=3");
		result.put(Blur.class, "[Blur]: radius=10; threshold=10");
		result.put(Sharpening.class, "[Sharpening]: radius=10; threshold=10; amount=10");
		result.put(Quantization.class, "[Quantization]: numberOfColors=4");
		result.put(EdgeDetection.class, "[EdgeDetection]: radius=2.0");
		result.put(Temperature.class, "[Temperature]: value=3000");
		result.put(CurveFunction.class, "[CurveFunction]: value=0 255\\;255 0");
		result.put(Lighting.class, "[Lighting]: amount=50");
		result.put(Perspective.class, "[Perspective]: x0=0.2; y0=0.1");
		result.put(ColorFunction.class, "[ColorFunction]: redExpression=255-r");
		result.put(Marble.class, "[Marble]: amount=0.5; scale=0.1; turbulence=0.5");
		result.put(Kaleidoscope.class, "[Kaleidoscope]: numberOfSides=3");
		result.put(Smoothing.class, "[Smoothing]: level=5");
		result.put(Window.class, "[Window]: width=0.5; height=0.5");
		result.put(Retinex.class, "[Retinex]: level=Uniform; scale=240; scaleDivision=3; dynamic=50; amount=100");
		result.put(ColorCalibration.class, "[ColorCalibration]: accurateWhiteRendering=false; returnedColor1=0,178,178; returnedColor2=178,0,178; "
				+ "returnedColor3=178,178,0; returnedColor4=178,0,0; returnedColor5=0,178,0; returnedColor6=0,0,178; amplitude=100");
		result.put(AverageColorCorrection.class, "[AverageColorCorrection]: referenceAreaWidth=0.2; targetAverageColor=128,128,128");
		result.put(BoundingBox.class, "[BoundingBox]: width=200; height=100");
		result.put(SelfCopy.class, "[SelfCopy]: sourceWidth=0.5; centerOffsetX=0.5; width=0.5; height=0.5");
		result.put(DeltaMask.class, "[DeltaMask]: referenceImageFilePath=" + directory + "/reference.png; modifiedReferenceImageFilePath=" + directory
				+ "/modified.png");
		result.put(FaceCropping.class, "[FaceCropping]: ");
		result.put(ChromaKey.class, "[ChromaKey]: filePath=" + directory + "/background.png; backgroundColor=0,255,0");
		// A newline separates filters in one specification; each composer here comes before
		// MODIFIER.
		result.put(PriviledgeColor.class, "[PriviledgeColor]: color=0,255,0\n" + MODIFIER);
		result.put(DiscriminateColor.class, "[DiscriminateColor]: color=0,255,0\n" + MODIFIER);
		result.put(SelectChannel.class, "[SelectChannel]: redChannelFiltered=true\n" + MODIFIER);
		result.put(DiscriminateRegion.class, "[DiscriminateRegion]: startX=0.5\n" + MODIFIER);
		result.put(PriviledgeOvalRegion.class, "[PriviledgeOvalRegion]: width=0.5; height=0.5\n" + MODIFIER);
		result.put(DiscriminateOvalRegion.class, "[DiscriminateOvalRegion]: width=0.5; height=0.5\n" + MODIFIER);
		result.put(AddCompositionFunction.class, "[AddCompositionFunction]: redExpression=r1\n" + MODIFIER);
		// A DiscriminateRegion comes first, so there is a composition for ResetComposition to
		// reset before the modifier.
		result.put(ResetComposition.class, "[DiscriminateRegion]: startX=0.5\n[ResetComposition]: \n" + MODIFIER);
		result.put(Comment.class, "[Comment]: text=only a note");
		return result;
	}

	/** Every filter of the editor's palette applies to the test image without error and changes it (a composer: changes what its modifier does). */
	@Test
	public void everyPaletteFilterChangesTheImage() throws Exception {
		Map<Class<?>, String> specs = specs();
		// The specifications must list exactly the palette's types in the same order, so a filter
		// added to the palette fails here until it is given a specification.
		assertEquals(Arrays.asList(AbstractFilter.getTypes()), new ArrayList<Class<?>>(specs.keySet()));
		// MODIFIER applied alone, the result a composer must differ from.
		BufferedImage modified = ImageUtils.filter(image, MODIFIER);
		List<String> unchanged = new ArrayList<String>();
		for (Map.Entry<Class<?>, String> entry : specs.entrySet()) {
			BufferedImage result = ImageUtils.filter(image, entry.getValue());
			// A new instance is made only to read its category. ResetComposition is excluded
			// because it gives back the modifier's full effect, which is checked separately below.
			boolean composer = (((AbstractFilter) entry.getKey().getDeclaredConstructor().newInstance()).getCategory() == AbstractFilter.Category.FILTER_COMPOSER)
					&& (entry.getKey() != ResetComposition.class);
			if (same(result, image) || (composer && same(result, modified)))
				unchanged.add(entry.getKey().getSimpleName());
		}
		// A comment is only a note in the list; a reset composition gives back the whole modifier's effect
		assertEquals(Arrays.asList("Comment"), unchanged);
		assertTrue(same(ImageUtils.filter(image, specs.get(ResetComposition.class)), modified));
	}

	/** Filters whose settings tell the result: JEL expression, polynomial curve, Cobyla calibration, size. */
	@Test
	public void filtersDoWhatTheirSettingsSay() throws Exception {
		Color red = new Color(180, 0, 0);
		BufferedImage result = ImageUtils.filter(image, specs().get(ColorFunction.class));
		// (130,70) lies in the dark red band: 255-180 = 75 red, and green stays at 0.
		assertEquals(255 - 180, new Color(result.getRGB(130, 70)).getRed());
		assertEquals(0, new Color(result.getRGB(130, 70)).getGreen());

		result = ImageUtils.filter(image, specs().get(CurveFunction.class));
		// The curve through (0,255) and (255,0) inverts values: gray 128 becomes 127, within 2,
		// and white's blue at (130,90) becomes 0.
		assertEquals(255 - 128, new Color(result.getRGB(130, 110)).getRed(), 2);
		assertEquals(0, new Color(result.getRGB(130, 90)).getBlue(), 2);

		// The camera returns each primary color darker: the calibration brings them back
		result = ImageUtils.filter(image, specs().get(ColorCalibration.class));
		// Confirms the swatch is (180, 0, 0) before calibration.
		assertEquals(red.getRGB(), image.getRGB(130, 70));
		assertTrue(new Color(result.getRGB(130, 70)).getRed() > 230, new Color(result.getRGB(130, 70)).toString());

		// The reference image's edit, 60 more red and 40 more green, is made again on the gray swatch
		result = ImageUtils.filter(image, specs().get(DeltaMask.class));
		assertEquals(128 + 60, new Color(result.getRGB(130, 110)).getRed(), 2);
		assertEquals(128 + 40, new Color(result.getRGB(130, 110)).getGreen(), 2);

		result = ImageUtils.filter(image, specs().get(Rescaling.class));
		// Half of 160x120 for both factors 0.5.
		assertEquals(80, result.getWidth());
		assertEquals(60, result.getHeight());

		result = ImageUtils.filter(image, specs().get(HorizontalFlip.class));
		// The green pixel at the top-left corner must land at the top-right corner.
		assertEquals(image.getRGB(0, 0), result.getRGB(159, 0));
		assertFalse(same(result, image));
	}

	/**
	 * Images of different sizes are never the same. OR-ing 0xFF000000 forces alpha to opaque on
	 * both sides, so only the RGB values are compared.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		if ((a.getWidth() != b.getWidth()) || (a.getHeight() != b.getHeight()))
			return false;
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if ((a.getRGB(x, y) | 0xFF000000) != (b.getRGB(x, y) | 0xFF000000))
					return false;
		return true;
	}
}
