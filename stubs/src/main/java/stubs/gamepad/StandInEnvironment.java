/*
 * Stand-in gamepad for machines without one (tests and runs here only, never part of the game):
 * a JInput ControllerEnvironment to be named in the system property jinput.plugins, e.g.
 * -Djinput.plugins=stubs.gamepad.StandInEnvironment. JInput's default environment then lists its
 * two devices, an Xbox-like pad and a stick, beside whatever real ones it finds, and the engine's
 * GamepadControllerPlugin polls them like real ones.
 * Their button and axis changes come from lines that the person running the program gives, on
 * standard input or, when the system property stubs.gamepad.input names a file or a FIFO, from
 * that file (read on like tail -f, so lines can be appended or written to the FIFO at any time).
 * A line is "<component> <value>" for the pad, or "stick <component> <value>" for the stick:
 * "A 1" presses A, "A 0" releases it, "pov 0.75" holds the D-pad down ("pov 0" lets it go),
 * "x -1" pushes the left stick left, "stick 0 1" presses the stick's button 0.
 */
package stubs.gamepad;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import net.java.games.input.Component.Identifier;
import net.java.games.input.Component.Identifier.Axis;
import net.java.games.input.Component.Identifier.Button;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public class StandInEnvironment extends ControllerEnvironment {

	/**
	 * Names the file or FIFO to read lines from instead of standard input.
	 */
	public static final String INPUT_PROPERTY = "stubs.gamepad.input";

	/**
	 * The components an Xbox pad reports: on Linux its buttons by name and both triggers as
	 * axes, elsewhere its buttons by number and the triggers on one z axis.
	 */
	private static final Identifier[] PAD = System.getProperty("os.name").toLowerCase().contains("linux")
			? new Identifier[] { Button.A, Button.B, Button.X, Button.Y, Button.LEFT_THUMB,
					Button.RIGHT_THUMB, Button.SELECT, Button.START, Button.LEFT_THUMB3,
					Button.RIGHT_THUMB3, Axis.X, Axis.Y, Axis.Z, Axis.RX, Axis.RY, Axis.RZ, Axis.POV }
			: new Identifier[] { Button._0, Button._1, Button._2, Button._3, Button._4, Button._5,
					Button._6, Button._7, Button._8, Button._9, Axis.X, Axis.Y, Axis.Z, Axis.RX,
					Axis.RY, Axis.POV };

	private static final Identifier[] STICK = { Axis.X, Axis.Y, Button._0, Button._1, Button._2,
			Button._3, Button._4, Button._5, Button._6, Button._7 };

	/**
	 * One pad and one stick per program, however many environments JInput makes; the first
	 * environment starts the reader.
	 */
	private static StandInController pad;
	private static StandInController stick;

	public StandInEnvironment() {
		start();
	}

	private static synchronized void start() {
		if (pad != null) return;
		pad = new StandInController("Stand-in pad", Controller.Type.GAMEPAD, PAD);
		stick = new StandInController("Stand-in stick", Controller.Type.STICK, STICK);
		Thread reader = new Thread(StandInEnvironment::read, "stand-in gamepad input");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public Controller[] getControllers() {
		// Every instance gives the same two controllers, and they are never replaced or dropped.
		return new Controller[] { pad, stick };
	}

	@Override
	public boolean isSupported() {
		// This is always true on every platform. JInput's native plugins answer by whether the
		// platform and their native library fit.
		return true;
	}

	/**
	 * At the end of a file it waits for more lines; at the end of standard input it stops.
	 */
	private static void read() {
		String file = System.getProperty(INPUT_PROPERTY);
		try (BufferedReader in = new BufferedReader(
				file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
			while (true) {
				String line = in.readLine();
				if (line != null) {
					feed(line);
				} else if (file != null) {
					Thread.sleep(10);
				} else {
					return;
				}
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("stand-in gamepad: no more input: " + e);
		}
	}

	/**
	 * Queues the change a line tells of; a line that names no component, or has no number last,
	 * is reported and skipped.
	 */
	private static void feed(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty()) return;
		boolean toStick = words.length > 2 && words[0].equals("stick");
		StandInController device = toStick ? stick : pad;
		String name = String.join(" ", Arrays.copyOfRange(words, toStick ? 1 : 0, words.length - 1));
		try {
			if (words.length < 2 || !device.change(name, Float.parseFloat(words[words.length - 1]))) {
				System.err.println("stand-in gamepad: no component '" + name + "' on the "
						+ device.getName() + "; it has " + device.componentNames());
			}
		} catch (NumberFormatException e) {
			System.err.println("stand-in gamepad: '" + line + "' does not end with a number");
		}
	}
}
