package ggj23;

import static ggj23.Game.*;
import static org.junit.Assert.*;

import ggj23.bot.BotTextBox;
import ggj23.bot.ScriptedDialogs;
import ggj23.characters.Eliza;
import ggj23.characters.Parrot;
import ggj23.objects.Door;
import ggj23.objects.Lamp;
import ggj23.objects.Printer;
import ggj23.objects.SecurityPC;
import ggj23.objects.SecurityRoomShadow;
import ggj23.objects.SecuritySwitch;
import ggj23.screen.EndScreen;
import ggj23.screen.Level;
import ggj23.screen.Menu;
import ggj23.sounds.Sounds;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.gui.JPresentation;
import selvoza.test.Sketch;

import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class StoryTest {
	private Level level;
	private Eliza eliza;
	private BotTextBox box;

	/**
	 * Waits until Eliza stands on the named waypoint.
	 */
	private void walksTo(String waypoint, float seconds) {
		JObj wp = Sketch.call(() -> level.getObj(waypoint));
		// Within one pixel on each axis counts as standing on the waypoint.
		until(() -> Math.abs(eliza.getX() - wp.getX()) < 1 && Math.abs(eliza.getY() - wp.getY()) < 1, seconds);
	}

	private void shows(String text, float seconds) {
		until(() -> box.getCurrentText().contains(text), seconds);
	}

	private static int brightness(JRoom room, int x, int y) {
		int[] at = Sketch.call(() -> new int[] { (int) room.roomToScreenX(x), (int) room.roomToScreenY(y) });
		int c = Sketch.pixel(at[0], at[1]);
		// Sum of the red, green and blue channels, 0 to 765; alpha is ignored. For example,
		// 0xFF808080 gives 128 * 3 = 384.
		return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
	}

	@Test
	public void playsTheStoryFromTheIntroToTheEndAndBackToTheMenu() throws Exception {
		// the intro shows the logo in the middle, then the level comes by itself
		JPresentation intro = start();
		listen(Sounds.BUTTON_CLICK, Sounds.DOOR_KEYPAD, Sounds.DOOR_OPEN, Sounds.ELIZA_VOICE, Sounds.PRINTER,
				Sounds.ITEM_SOUND, Sounds.PARROT_VERSE, Sounds.FALLING_CARD, Sounds.WC, Sounds.FALLING_BOX,
				Sounds.LIGHT_BUTTON);
		PApplet app = Selvoza.getParent();
		// The centre pixel turns opaque white once the logo shows.
		until(() -> app.get(app.width / 2, app.height / 2) == 0xFFFFFFFF, 2);
		until(() -> Selvoza.getCurrentRoom() instanceof Level, 4);
		// Over 2.5 s of intro time shows the level came without a skip.
		assertTrue(Sketch.call(intro::getSimulatedTime) > 2.5f);
		level = level();
		eliza = level.eliza;

		// the menu: music and two buttons sliding up into place; Play starts the level
		Menu menu = Sketch.call(() -> (Menu) level.getLayers().get(0));
		until(() -> menu.getButtons().size() == 2 && !menu.getButtons().get(0).isMoving(), 5);
		assertTrue(Sketch.call(() -> Sounds.INTRO_LOOP.isPlaying()));
		click(Sketch.call(() -> menu.getButtons().get(0)));
		until(() -> Sounds.MAIN_LOOP.isPlaying() && !Sounds.INTRO_LOOP.isPlaying(), 2);
		until(() -> level.isStarted() && !level.getLayers().contains(menu), 4);
		assertFalse(Sketch.call(eliza::isSleeping));
		until(() -> level.hud != null && level.getZoom() == 1, 3);
		box = level.hud.textBox;

		// the box opens with the bot's answer to the game's own greeting
		until(() -> box.isVisible(), 2);
		assertEquals("ELIZA", Sketch.call(box::getPrompt));
		assertTrue(Sketch.call(box::getCurrentText).startsWith("Hi, I'm ELIZA!"));

		// chatting: the typed text, then the bot's reply and voice; EVENT_1 walks Eliza through the main
		// office door
		Parrot parrot = Sketch.call(() -> level.getObj(Parrot.class));
		Door mainDoor = Sketch.call(() -> level.getObj("Main Office - Door", Door.class));
		say("yes");
		until(() -> box.getCurrentText().startsWith("Thank you!"), 2);
		heard(Sounds.BUTTON_CLICK, Sounds.ELIZA_VOICE);
		// Before the code is tried, the door is on frame 0; once opened, it is on frame 5.
		assertEquals(0, Sketch.call(mainDoor::getCurrentFrameIndex).intValue());
		say("try 1234");
		walksTo("wp_front_office", 8);
		// Once Eliza has walked, the box text must hold no '['.
		assertFalse(Sketch.call(box::getCurrentText).contains("["));
		heard(Sounds.DOOR_KEYPAD, Sounds.DOOR_OPEN);
		assertEquals(5, Sketch.call(mainDoor::getCurrentFrameIndex).intValue());

		// hover info: an object under the mouse is tinted, a door is not
		JObj pot = Sketch.call(() -> level.getObj("Front Office - Pot"));
		Door door = Sketch.call(() -> level.getObj("Front Office - Door", Door.class));
		point(door);
		step();
		// The door must not take the hover tint, 200.
		assertNotEquals(200, Sketch.call(door::getColor).intValue());
		point(pot);
		until(() -> pot.getColor() == 200, 1);
		// This HUD pixel is read while the pot is hovered. It must be brighter once the mouse
		// moves to an empty corner.
		int strip = brightness(level.hud, 250, 25);
		mouse(MouseEvent.MOVE, new float[] { 1, 1 });
		step();
		assertTrue(brightness(level.hud, 250, 25) > strip);

		// EVENT_2: to the sheet, the printer copies on and on, to the window, to the door; then she sleeps
		Printer printer = Sketch.call(() -> level.getObj(Printer.class));
		say("look for the key");
		// The frame index seen on the previous check.
		int[] frame = { 0 };
		until(() -> {
			// the copy animation starts again once it has ended
			boolean again = printer.getCurrentFrameIndex() < frame[0];
			frame[0] = printer.getCurrentFrameIndex();
			// The copy must have started over at least once while the printer is triggered.
			return printer.triggered && again;
		}, 8);
		shows("FRONT OFFICE KEY", 2);
		walksTo("wp_front_office_window", 6);
		shows("The key is", 2);
		walksTo("wp_front_office_door", 6);
		until(() -> eliza.isSleeping() && level.getZoom() == 1.7f, 4);
		assertEquals("I'm so tired, I'm going to sleep!", Sketch.call(box::getCurrentText));
		heard(Sounds.PRINTER, Sounds.ITEM_SOUND);

		// asleep, she only snores, until a scream wakes her
		say("hello");
		shows("ZzzZzz", 2);
		assertTrue(Sketch.call(eliza::isSleeping));
		say("WAKE UP!");
		shows(ScriptedDialogs.ELIZA_WAKE_UP, 2);
		assertFalse(Sketch.call(eliza::isSleeping));
		shows(ScriptedDialogs.ELIZA_EXPLAIN_SECURITY, 4);
		walksTo("wp_corridor", 8);
		// The zoom is back to exactly 1 (delta 0).
		assertEquals(1, Sketch.call(level::getZoom), 0);

		// EVENT_3, with a misspelt word the box corrects: the parrot drops the card and flies away
		assertTrue(Sketch.call(() -> !parrot.triggered && parrot.getSpeedX() != 0));
		say("parot");
		until(() -> "LILLO".equals(box.getPrompt()), 3);
		until(() -> parrot.triggered, 2);
		float x = Sketch.call(parrot::getX);
		shows("the BREAK ROOM", 3);
		// The parrot has flown more than 50 px to the left.
		assertTrue(Sketch.call(parrot::getX) < x - 50);
		walksTo("wp_break_room", 6);
		heard(Sounds.PARROT_VERSE, Sounds.FALLING_CARD);

		// EVENT_4: to the toilet, hidden behind a black square while the toilet flushes
		say("drink a coffee");
		shows("toilet", 3);
		walksTo("wp_toilet", 6);
		// The black square is found by its width of 96. It must show, then leave the level.
		until(() -> level.getObj(o -> o.getWidth() == 96 && o.isVisible()) != null, 3);
		until(() -> level.getObj(o -> o.getWidth() == 96) == null, 4);
		heard(Sounds.WC);

		// the PC is still off: a click on it leaves the level music on
		SecurityPC pc = Sketch.call(() -> level.getObj(SecurityPC.class));
		click(pc);
		step();
		assertTrue(Sketch.call(() -> Sounds.MAIN_LOOP.isPlaying() && !Sounds.END_LOOP.isPlaying()));

		// EVENT_5: the broom takes the box down, then the power comes back in the security room
		JObj box5 = Sketch.call(() -> level.getObj("Break Room - Box"));
		assertEquals(0, Sketch.call(pc::getCurrentFrameIndex).intValue());
		// Brightness of a room pixel under the security room shadow, to compare once the power is
		// back.
		int shadowed = brightness(level, 720, 120);
		say("use the broom");
		until(() -> level.getObj("Toilet - Broom") == null, 4);
		until(() -> eliza.isBrooming(), 6);
		until(() -> !level.getAll().contains(box5) && !eliza.isBrooming(), 2);
		until(() -> level.getObj(SecurityRoomShadow.class) == null, 2);
		assertTrue(Sketch.call(() -> level.getObj(SecuritySwitch.class).getCurrentFrameIndex() == 1
				&& level.getObj(Lamp.class).getCurrentFrameIndex() == 1 && pc.getCurrentFrameIndex() == 1));
		heard(Sounds.FALLING_BOX, Sounds.LIGHT_BUTTON);
		walksTo("wp_locker", 4);
		assertTrue(brightness(level, 720, 120) > shadowed);

		// the ending: a click on the PC; the music changes, Eliza walks out of the view, then the end
		// screen
		click(pc);
		until(() -> Sounds.END_LOOP.isPlaying() && !Sounds.MAIN_LOOP.isPlaying(), 2);
		shows("SECURITY SYSTEM DISABLED!", 2);
		until(() -> !level.hud.isVisible(), 4);
		until(() -> !eliza.isOnScreen(), 6);
		until(() -> Selvoza.getCurrentRoom() instanceof EndScreen, 6);
		EndScreen end = Sketch.call(() -> (EndScreen) Selvoza.getCurrentRoom());
		// Exactly one object bears the text THE END.
		assertEquals(1, Sketch.call(() -> end.getAll(o -> "THE END".equals(o.getText())).size()).intValue());
		until(() -> Selvoza.getCurrentRoom() instanceof Level, 8);
		Level fresh = level();
		// Back at the menu, the level is a new instance, not the one just played.
		assertNotSame(level, fresh);
		until(() -> Sounds.INTRO_LOOP.isPlaying() && !Sounds.END_LOOP.isPlaying() && !fresh.isStarted()
				&& fresh.getLayers().get(0) instanceof Menu, 3);
	}
}
