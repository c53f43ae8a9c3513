/*
 * Office level loaded from the TMX map, opening behind the menu. Once started it adds the HUD,
 * shows the name of the interactive object under the mouse, and turns each event name from the
 * chat bot into a scripted timeline. These timelines walk Eliza along her paths, play sounds, set
 * text and change objects. Escape reloads a fresh copy of the map, but only after start.
 */
package ggj23.screen;

import ggj23.bot.RivescriptBot;
import ggj23.characters.Eliza;
import ggj23.characters.Parrot;
import ggj23.objects.Lamp;
import ggj23.objects.Printer;
import ggj23.objects.SecurityPC;
import ggj23.objects.SecurityRoomShadow;
import ggj23.objects.SecuritySwitch;
import ggj23.sounds.Sounds;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.time.JTimeline;
import selvoza.tile.TMXLoader;

import java.util.List;

public class Level extends JRoom {

    private RivescriptBot bot;
    public HUD hud;
    public Eliza eliza;
    
    private boolean started = false;

    /**
     * Each call loads office.tmx again into a new Level, which is how Escape and the end screen
     * restart the game.
     */
    public static Level create() {
        return TMXLoader.loadRoom("office.tmx", Level.class);
    }

    @Override
    public void setup() {
        super.setup();
        setView(560, 315);
        setZoom(1.7f);
        // The menu sits as a layer over the level; its play button later calls start and removes
        // it.
        addLayer(new Menu().asLayer());
        // The map must hold an Eliza object, because later steps use this field directly.
        eliza = getObj(Eliza.class);
        
        addControl(KEY_ESCAPE, () -> {
            if (started) {
                Selvoza.changeRoom(Level.create());
            }
        });

        setBackground(0xFF646464);
    }

    public void start() {
        // A second call returns at once, so the zoom and the HUD are set up only once.
        if (started) {
            return;
        }
        started = true;

        zoom(1, 2);
        
        // The HUD arrives one runLater delay after start. Until then hud is null,
        // updateUnderMouseObjInfo returns early, and no bot events can come in, since the handler
        // is registered only here.
        runLater(1, () -> {
            hud = new HUD();
            hud.setBotEventHandler(this::handleBotEvent);
            addLayer(hud);
        });
    }

    @Override
    public void stepScript() {
        super.stepScript();
        
        updateUnderMouseObjInfo();
    }

    public boolean isStarted() {
        return started;
    }
    
    private boolean isInteractive(JObj obj) {
        // An object counts as interactive when its name string holds a hyphen, as "Toilet - Broom"
        // does; other objects never show info or get tinted.
        return obj.getString().contains("-");
    }
    
    private void updateUnderMouseObjInfo() {
        // While the HUD is missing or Eliza moves faster than 0.5, nothing is updated, so the last
        // info text and tints stay as they were.
        if (hud == null || eliza.getSpeed() > 0.5f) {
            return;
        }
        
        List<JObj> touchedObjs = getMouse().getAllTouching(obj -> isInteractive(obj));
        // When several interactive objects are under the mouse, only the first one returned
        // becomes the target.
        JObj touchedObj = touchedObjs.size() > 0 ? touchedObjs.get(0) : null;

        for (JObj obj : getAll()) {
            if (obj != touchedObj && isInteractive(obj)) {
                // The other interactive objects are reset to colour 255, so only the current
                // target, if any, stays tinted.
                obj.setColor(255);
            }
        }

        if (isStarted() && touchedObj != null) {
            hud.setObjectInfo(touchedObj.getString());

            // Doors still get their name shown but are never tinted.
            if (!touchedObj.getString().contains("Door")) {
                touchedObj.setColor(200);
            }
        } else {
            // Passing null hides the bar and makes the HUD restart its reveal for the next object.
            hud.setObjectInfo(null);
        }
    }
    
    private void handleBotEvent(String eventName) {
        // Each case takes a numbered name and a descriptive alias for the same action; an unknown
        // name matches no case and does nothing.
        switch (eventName) {
            case "EVENT_1":
            case "UNLOCK_MAIN_OFFICE_DOOR":
                // Walks Eliza from the start to the front office with the camera following her,
                // and plays the keypad sound one runLater delay later.
                eliza.applyPath(eliza.pathStartFrontOffice);
                getCamera().track(eliza, 3, 0, 64);
                runLater(1, () -> Sounds.DOOR_KEYPAD.playInstance());
                break;
            case "EVENT_2":
            case "SLEEP":
                getCamera().track(eliza, 3, 0, 0);
                // Eliza fetches the sheet, starts the printer and reads the note, then takes the
                // key by the window. She walks to the front office door and falls asleep while the
                // camera zooms back to 1.7, the level's opening zoom.
                new JTimeline()
                        .addEvent(1, () -> eliza.applyPath(eliza.pathFrontOfficeFrontOfficeSheet))
                        .addEvent(1, () -> Sounds.ITEM_SOUND.playInstance())
                        .addEvent(1, () -> eliza.applyPath(eliza.pathFrontOfficeSheetMainOfficeDoor))
                        .addEvent(2, () -> getObj(Printer.class).trigger())
                        .addEvent(1, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("It says: \"The FRONT OFFICE KEY is under the POT near the WINDOW\", Oh... OK!");
                            hud.textBox.setPrompt("ELIZA");
                        })
                        .addEvent(3, () -> eliza.applyPath(eliza.pathMainOfficeDoorFrontOfficeWindow))
                        .addEvent(1, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("The key is exaclty here, Let's go to the...");
                            hud.textBox.setPrompt("ELIZA");
                            Sounds.ITEM_SOUND.playInstance();
                        })
                        .addEvent(4, () -> eliza.applyPath(eliza.pathWindowFrontOfficeDoor))
                        .addEvent(2, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("I'm so tired, I'm going to sleep!");
                            hud.textBox.setPrompt("ELIZA");
                            
                            eliza.sleep();
                            
                            getCamera().zoom(1.7f, 1);
                        })
                        .execute(this);
                break;
            case "EVENT_3":
            case "UNLOCK_BREAK_ROOM_DOOR":
                // The parrot speaks its verse and plays its trigger, then Eliza finds the break
                // room card and walks from the corridor into the break room.
                new JTimeline()
                        .addEvent(2, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("*PLEASE DON'T TELL IT TO MY WIFE, PLEASE DON'T TELL IT TO MY WIFE*");
                            hud.textBox.setPrompt("LILLO");

                            Sounds.PARROT_VERSE.playInstance();
                        })
                        .addEvent(1, () -> getObj(Parrot.class).trigger())
                        .addEvent(2, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("Oh, here is the CARD for... the BREAK ROOM! That's what we need: to have a Coffee!");
                            hud.textBox.setPrompt("ELIZA");
                        })
                        .addEvent(1, () -> Sounds.ITEM_SOUND.playInstance())
                        .addEvent(1.5f, () -> eliza.applyPath(eliza.pathCorridorBreakRoom))
                        .execute(this);

                break;
            case "EVENT_4":
            case "GO_TOILET":
                // A black 96 by 96 block is created hidden, moved onto Eliza and shown while the
                // toilet sound plays, then removed.
                JObj censura = new JObj(this);
                censura.setColor(0xFF000000);
                censura.setSize(96, 96);
                censura.setVisible(false);
                new JTimeline()
                        .addEvent(2, () -> {
                            hud.textBox.setEditable(false);
                            hud.textBox.setText("Moreover... I need to go to the toilet... NOW! ");
                            hud.textBox.setPrompt("ELIZA");
                        })
                        .addEvent(3, () -> eliza.applyPath(eliza.pathBreakRoomToilet))
                        .addEvent(2.5f, () -> {
                            censura.move(eliza);
                            censura.setVisible(true);
                            Sounds.WC.playInstance();
                        })
                        .addEvent(3, () -> censura.remove())
                        .execute(this);
                break;
            case "EVENT_5":
            case "DROP_BOX":
                new JTimeline()
                    .addEvent(1, () -> eliza.applyPath(eliza.pathToiletBroom))
                    .addEvent(1.5f, () -> {
                        Sounds.ITEM_SOUND.playInstance();
                        getObj("Toilet - Broom").remove();
                        getCamera().track(eliza, 3, 0, -64);
                    })
                    .addEvent(0.5f, () -> eliza.applyPath(eliza.pathBroomLocker))
                    .addEvent(3.5f, () -> {
                        eliza.broomAnimation();

                        Sounds.FALLING_BOX.playInstance();
                    })
                    .addEvent(1, () -> {
                        getObj("Break Room - Box").remove();
                        eliza.setBrooming(false);
                        eliza.idleAnimation();
                    })
                    .addEvent(0.2f, () -> {
                        Sounds.LIGHT_BUTTON.playInstance();
                        // With the switch, PC and lamp on, each stepScript shows frame 1, and the
                        // PC's flag is what lets a click on it start the ending; removing the
                        // shadow lights up the security room.
                        getObj(SecuritySwitch.class).on = true;
                    })
                    .addEvent(0.5f, () -> {
                        getObj(SecurityPC.class).on = true;
                        getObj(Lamp.class).on = true;

                        getObj(SecurityRoomShadow.class).remove();
                    })
                    .execute(this);
                break;
        }
    }
}
