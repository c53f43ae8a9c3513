package selvoza.gamepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import selvoza.core.graphics.Selvoza;
import selvoza.gui.JButton;
import selvoza.gui.JMenu;
import selvoza.test.Sketch;
import selvoza.util.LibraryLoader;

/**
 * A pad (the stand-in of stubs/, found by JInput through jinput.plugins) drives a JMenu.
 */
public class GamepadControllerPluginTest {

	/**
	 * The pad's input file; set per test through the stubs.gamepad.input property.
	 */
	private File input;

	/**
	 * Appends, so commands already written stay and each call adds its lines after them.
	 */
	private void give(String lines) throws IOException {
		try (FileWriter writer = new FileWriter(input, true)) {
			writer.write(lines);
		}
	}

	@Test
	public void padAndStickMoveAndConfirmAMenu() throws IOException {
		input = File.createTempFile("pad", ".txt");
		input.deleteOnExit();
		// jinput.plugins names extra ControllerEnvironment classes for JInput to load. Both
		// properties are set before Sketch.start, so they are in place once the engine starts.
		System.setProperty("jinput.plugins", "stubs.gamepad.StandInEnvironment");
		System.setProperty("stubs.gamepad.input", input.getPath());
		Sketch.start(640, 360);
		List<String> clicked = new ArrayList<>();
		List<Float> downs = new ArrayList<>();
		JButton[] buttons = Sketch.call(() -> {
			JMenu menu = new JMenu(640, 360);
			JButton top = new JButton("top");
			JButton bottom = new JButton("bottom");
			top.setY(100);
			bottom.setY(200);
			top.setOnClickAction(() -> clicked.add("top"));
			bottom.setOnClickAction(() -> clicked.add("bottom"));
			menu.add(top, bottom);
			// read in a control, at each step, as a game reads it: read once a frame, it misses a
			// change that comes in a frame's earlier step
			menu.addControl(XBoxInputs.DOWN, downs::add);
			Selvoza.changeRoom(menu);
			// With top selected first, one step down lands on bottom.
			top.select();
			return new JButton[] { top, bottom };
		});

		// D-pad down reaches the engine as XBoxInputs.DOWN and moves the selection; A confirms it.
		give("pov 0.75\n");
		// Exactly one DOWN value of 1 must arrive, and bottom must be selected.
		Sketch.until(() -> downs.equals(List.of(1f)) && buttons[1].isSelected(), 20);
		// The hat is released before A is pressed and released, so only bottom is clicked.
		give("pov 0\nA 1\nA 0\n");
		Sketch.until(() -> clicked.size() == 1, 5);

		// The stick's y axis and button 0 come as StickInputs: y -1 moves up, button 0 confirms.
		give("stick y -1\nstick 0 1\n");
		// y -1 moves the selection from bottom back to top, and button 0 then clicks top.
		Sketch.until(() -> StickInputs.STICK_Y.getValue() == -1 && clicked.size() == 2, 5);
		assertEquals(Arrays.asList("bottom", "top"), Sketch.call(() -> clicked));
	}

	/** The plug-in's libraries are copied past one missing from the jar and one that can't be written. */
	@Test
	public void librariesAreExtractedPastAMissingOrUnwritableOne() throws IOException {
		String tmp = System.getProperty("java.io.tmpdir");
		File dir = Files.createTempDirectory("libs").toFile();
		File cache = new File(dir, "nl-binary-cache");
		// A directory stands where jinput-dx8_64.dll would go, so that library cannot be written.
		// mkdirs also creates the cache folder.
		assertTrue(new File(cache, "jinput-dx8_64.dll").mkdirs());
		System.setProperty("java.io.tmpdir", dir.getPath());
		try {
			assertEquals(cache.getAbsolutePath(), LibraryLoader.extractLibrariesFromJar(LibraryLoader.class,
					"windows", new String[] { "absent.dll", "jinput-dx8_64.dll", "jinput-raw_64.dll" }));
		} finally {
			// Restored in finally, so a failed assertion does not leave later tests with the
			// test's temp dir.
			System.setProperty("java.io.tmpdir", tmp);
		}
		// A library missing from the jar leaves no file behind.
		assertFalse(new File(cache, "absent.dll").exists());
		// The library after both failures is still copied, byte for byte.
		assertArrayEquals(LibraryLoader.class.getResourceAsStream("/windows/jinput-raw_64.dll").readAllBytes(),
				Files.readAllBytes(new File(cache, "jinput-raw_64.dll").toPath()));
	}

	/** Whichever of Inputs, XBoxInputs and StickInputs a game touches first, all their constants are set. */
	@Test
	public void constantsAreSetWhicheverInterfaceLoadsFirst() throws Exception {
		List<String> names = List.of("selvoza.core.input.Inputs", "selvoza.gamepad.XBoxInputs",
				"selvoza.gamepad.StickInputs");
		List<URL> classpath = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classpath.add(new File(entry).toURI().toURL());
		for (String first : names) {
			// a loader of its own, so that this interface is the first one initialised
			try (URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]),
					ClassLoader.getPlatformClassLoader())) {
				Class.forName(first, true, loader);
				for (String name : names)
					for (Field field : loader.loadClass(name).getFields())
						assertNotNull(first + " first: " + field.getName(), field.get(null));
				// The axes must combine subinputs of all three controller types, even when Inputs
				// was not loaded first.
				for (String axis : List.of("X_AXIS", "Y_AXIS")) {
					Object input = loader.loadClass(names.get(0)).getField(axis).get(null);
					Set<String> types = new HashSet<>();
					for (Object subinput : (Object[]) input.getClass().getMethod("getSubinputs").invoke(input))
						types.add(subinput.getClass().getMethod("getControllerType").invoke(subinput).toString());
					assertEquals(first + " first: " + axis, Set.of("KEYBOARD", "GAMEPAD", "STICK"), types);
				}
			}
		}
	}
}
