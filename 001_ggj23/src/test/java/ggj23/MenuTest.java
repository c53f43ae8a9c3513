package ggj23;

import static ggj23.Game.*;
import static org.junit.Assert.*;

import ggj23.screen.Level;
import ggj23.screen.Menu;
import ggj23.sounds.Sounds;

import selvoza.core.graphics.Selvoza;
import selvoza.gui.JButton;
import selvoza.gui.JPresentation;
import selvoza.test.Sketch;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import processing.event.MouseEvent;

public class MenuTest {
	/** The exits the game asked for, stopped so that the test goes on. */
	private static final List<Integer> exits = new CopyOnWriteArrayList<>();

	private static Menu menu(Level level) {
		Menu menu = Sketch.call(() -> (Menu) level.getLayers().get(0));
		// Both buttons must exist and Play must have stopped sliding, so a click lands where the
		// button rests.
		until(() -> menu.getButtons().size() == 2 && !menu.getButtons().get(0).isMoving(), 5);
		return menu;
	}

	private static void escape() {
		// 27 is the Escape character and key code.
		press((char) 27, 27);
		step();
	}

	@SuppressWarnings("removal")
	@Test
	public void skipsTheIntroPlaysRestartsWithEscapeAndExits() throws Exception {
		// Grants every permission. Only an exit made from within a method named exitActual is
		// recorded and stopped by the exception; any other exit goes through.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("exitActual")))) {
					exits.add(status);
					throw new SecurityException("exit");
				}
			}
		});

		// Space skips the intro: the level comes before the logo's time is over
		JPresentation intro = start();
		listen(Sounds.BUTTON_HOVER);
		press(' ', ' ');
		until(() -> Selvoza.getCurrentRoom() instanceof Level, 3);
		// Under 2.5 s of the intro's own time proves that Space skipped it.
		assertTrue(Sketch.call(intro::getSimulatedTime) < 2.5f);
		Level level = level();
		Menu menu = menu(level);

		// before Play, Escape neither restarts nor closes the game
		escape();
		assertSame(level, level());
		assertTrue(exits.isEmpty());

		// the mouse on Play selects it with the hover sound; only the first click counts
		JButton play = Sketch.call(() -> menu.getButtons().get(0));
		point(play);
		until(play::isSelected, 1);
		heard(Sounds.BUTTON_HOVER);
		click(play);
		// A click on the second button right after Play must not exit, so only the first click
		// counts.
		click(Sketch.call(() -> menu.getButtons().get(1)));
		until(level::isStarted, 4);
		assertTrue(exits.isEmpty());

		// after Play, Escape gives a fresh level with its menu
		escape();
		until(() -> Selvoza.getCurrentRoom() != level, 2);
		Level fresh = level();
		assertFalse(Sketch.call(fresh::isStarted));

		// Exit quits
		Menu again = menu(fresh);
		float[] at = point(Sketch.call(() -> again.getButtons().get(1)));
		mouse(MouseEvent.PRESS, at);
		step();
		mouse(MouseEvent.RELEASE, at);
		// Waits up to 30 s of wall time for the exit to arrive.
		for (int i = 0; i < 300 && exits.isEmpty(); i++)
			Thread.sleep(100);
		// Exactly one exit, with status 0.
		assertEquals(List.of(0), exits);
	}
}
