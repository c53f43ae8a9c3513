/*
 * Player character that sleeps until woken, then walks along waypoint paths while the camera
 * follows it. setup makes the camera track it, builds each path from named waypoints of the
 * enclosing Level room, loads the sprites and starts asleep. Each step it sets facing from
 * horizontal speed, then advances the current path. If asleep it plays the sleep animation;
 * otherwise, unless brooming, it picks a walk sprite by its dominant speed axis. awake() leaves
 * sleep and starts the walk to the corridor.
 */
package ggj23.characters;

import ggj23.screen.Level;
import ggj23.trigger.WayPointPath;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JSprite;

import processing.core.PApplet;

/**
 * Main character, a JObj implementation.
 */
public class Eliza extends JObj {

  public WayPointPath pathStartFrontOffice;
  public WayPointPath pathFrontOfficeMainOfficeDoor;
  public WayPointPath pathFrontOfficeDoorFrontOfficeWindow;
  public WayPointPath pathFrontOfficeWindowFrontOfficeDoor;
  public WayPointPath pathFrontOfficeDoorCorridor;
  public WayPointPath pathCorridorRepository;
  public WayPointPath pathRepositoryBreakRoom;
  public WayPointPath pathBreakRoomLocker;
  public WayPointPath pathLockerToilet;
  public WayPointPath pathToiletLocker;
  public WayPointPath pathLockerBreakRoomDoor;
  public WayPointPath pathMainOfficeDoorFrontOfficeWindow;
  public WayPointPath pathWindowFrontOfficeDoor;
  public WayPointPath pathCorridorBreakRoom;
  public WayPointPath pathBreakRoomToilet;
  public WayPointPath pathToiletBroom;
  public WayPointPath pathBroomLocker;
  public WayPointPath pathFrontOfficeFrontOfficeSheet;
  public WayPointPath pathFrontOfficeSheetMainOfficeDoor;

  /**
   * Path being followed; stepScript advances it every step once applyPath has set it.
   */
  private WayPointPath currentPath;

  private JSprite frontWalkSprite;
  private JSprite backWalkSprite;
  private JSprite rightWalkSprite;
  private JSprite sleepSprite;
  private JSprite idleSprite;
  private JSprite broomSprite;

  public boolean sleeping = false;
  public boolean brooming = false;

  public Eliza() {
    PApplet.println("Player created");
  }

  @Override
  public void setup() {
    super.setup();
    // The camera follows with an offset of 0 horizontally and -64 vertically; 10f is passed as the
    // first tracking argument.
    getCamera().track(this, 10f, 0f, -64f);

    // Paths need the Level room, so they are built in setup rather than in the constructor.
    setupWayPointPaths();

    frontWalkSprite = JSprite.fromFile("eliza_front.png", 48, 48);
    backWalkSprite = JSprite.fromFile("eliza_back.png", 48, 48);
    rightWalkSprite = JSprite.fromFile("eliza_right.png", 48, 48);
    sleepSprite = JSprite.fromFile("eliza_sleep.png", 48, 48);
    broomSprite = JSprite.fromFile("eliza_broom.png", 64, 96);
    idleSprite = JSprite.fromFile("eliza_idle.png", 48, 48);
    // Starts asleep with the sleep sprite, so the first steps play the sleep animation and the bot
    // stays silent until a scream wakes her.
    setTileId(-1);
    setSprite(sleepSprite);
    setFrameRate(12);
    setLoop(true);
    sleeping = true;
  }

  public void frontWalkAnimation() {
    setSprite(frontWalkSprite);
    animation();

    walkSound();
  }

  public void backWalkAnimation() {
    setSprite(backWalkSprite);
    animation();

    walkSound();
  }

  public void rightWalkAnimation() {
    setSprite(rightWalkSprite);
    animation();

    walkSound();
  }

  public void walkSound() {
  }

  public void sleepAnimation() {
    setSprite(sleepSprite);
    animation();
  }

  public void broomAnimation() {
    // Brooming also enlarges the sprite size and stops handleWalkAnimation from replacing the
    // broom sprite.
    setBrooming(true);
    setSprite(broomSprite);
    animation();
  }

  public void idleAnimation() {
    setSprite(idleSprite);
    animation();
  }

  private void setupWayPointPaths() {
    pathStartFrontOffice = new WayPointPath(getRoom(Level.class),
        "wp_start",
        "wp_printer",
        "wp_main_office_door",
        "wp_front_office");

    pathFrontOfficeMainOfficeDoor = new WayPointPath(getRoom(Level.class),
        "wp_front_office",
        "wp_main_office_door");

    pathFrontOfficeDoorFrontOfficeWindow = new WayPointPath(getRoom(Level.class),
        "wp_front_office_door",
        "wp_front_office",
        "wp_front_office_window");

    pathFrontOfficeWindowFrontOfficeDoor = new WayPointPath(getRoom(Level.class),
        "wp_front_office_window",
        "wp_front_office",
        "wp_front_office_door");

    pathFrontOfficeDoorCorridor = new WayPointPath(getRoom(Level.class),
        "wp_front_office_door",
        "wp_break_room_door",
        "wp_corridor");

    pathBreakRoomLocker = new WayPointPath(getRoom(Level.class),
        "wp_break_room",
        "wp_locker");

    pathLockerToilet = new WayPointPath(getRoom(Level.class),
        "wp_locker",
        "wp_toilet");

    pathToiletLocker = new WayPointPath(getRoom(Level.class),
        "wp_toilet",
        "wp_locker");

    pathLockerBreakRoomDoor = new WayPointPath(getRoom(Level.class),
        "wp_locker",
        "wp_break_room_door");

    pathMainOfficeDoorFrontOfficeWindow = new WayPointPath(getRoom(Level.class),
        "wp_main_office_door",
        "wp_front_office",
        "wp_front_office_window");

    pathWindowFrontOfficeDoor = new WayPointPath(getRoom(Level.class),
        "wp_front_office_window",
        "wp_front_office",
        "wp_front_office_door");

    pathCorridorBreakRoom = new WayPointPath(getRoom(Level.class),
        "wp_corridor",
        "wp_break_room_door",
        "wp_break_room");

    pathBreakRoomToilet = new WayPointPath(getRoom(Level.class),
        "wp_break_room",
        "wp_locker",
        "wp_toilet");

    pathToiletBroom = new WayPointPath(getRoom(Level.class),
        "wp_toilet",
        "wp_broom_1",
        "wp_broom_2",
        "wp_broom_3");

    pathBroomLocker = new WayPointPath(getRoom(Level.class),
        "wp_broom_3",
        "wp_broom_2",
        "wp_broom_1",
        "wp_toilet",
        "wp_locker");

    pathFrontOfficeFrontOfficeSheet = new WayPointPath(getRoom(Level.class),
        "wp_front_office",
        "wp_front_office_sheet");

    pathFrontOfficeSheetMainOfficeDoor = new WayPointPath(getRoom(Level.class),
        "wp_front_office_sheet",
        "wp_front_office",
        "wp_main_office_door");
  }



  public void applyPath(WayPointPath path) {
    currentPath = path;
    // The path is also applied at once; later steps call update on it through updatePath.
    currentPath.applyPath(this);
  }

  @Override
  public void stepScript() {
    super.stepScript();
    // Zero horizontal speed keeps the previous facing.
    if (getSpeedX() < 0F) {
      setFlippedHorizontally(true);
    } else if (getSpeedX() > 0F){
      setFlippedHorizontally(false);
    }
    updatePath();
    // Sleep is checked after the path update; while sleeping, handleWalkAnimation does nothing, so
    // the sleep sprite stays.
    handleSleep();
    handleWalkAnimation();
  }

  private void updatePath() {
    if (currentPath != null) {
      currentPath.update();
    }
  }

  private void handleSleep() {
    if (sleeping) {
      sleepAnimation();
    }
  }

  public boolean isBrooming() {
    return brooming;
  }

  private void handleWalkAnimation() {
    if (!isSleeping()) {
      if (!isBrooming()) {
        // The larger speed component wins: speed (2, -1) gives the right-walk sprite unflipped,
        // (-2, 1) the same sprite flipped. Equal magnitudes, such as (1, 1), or no movement fall
        // through to idle.
        if (getSpeedX() > 0F && Math.abs(getSpeedX()) > Math.abs(getSpeedY())) {
          setFlippedHorizontally(false);
          rightWalkAnimation();
        } else if (getSpeedX() < 0F && Math.abs(getSpeedX()) > Math.abs(getSpeedY())) {
          setFlippedHorizontally(true);
          rightWalkAnimation();
        } else if (getSpeedY() > 0F && Math.abs(getSpeedY()) > Math.abs(getSpeedX())) {
          frontWalkAnimation();
        } else if (getSpeedY() < 0F && Math.abs(getSpeedY()) > Math.abs(getSpeedX())) {
          backWalkAnimation();
        } else {
          idleAnimation();
        }
      }
    }
  }

  public void sleep() {
    sleeping = true;
  }

  public boolean isSleeping() {
    return sleeping;
  }

  public void awake() {
    sleeping = false;
    // Waking starts the walk to the corridor and sets the camera zoom with arguments 1f, 1f.
    applyPath(pathFrontOfficeDoorCorridor);
    getCamera().zoom(1f, 1f);
  }

  public void setBrooming(boolean brooming) {
    this.brooming = brooming;
    if (!brooming) {
      // Normal sprites use 48x48; brooming uses 48x96.
      setSpriteSize(48f, 48f);
    } else {
      setSpriteSize(48f, 96f);
    }
  }
}
