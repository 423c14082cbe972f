package UnderWorld;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts UnderWorld.Game in MicroEmulator's headless launcher, with the record store in memory,
 * and plays it through the keys the host delivers. Each test class runs in a JVM of its own.
 */
abstract class GameHarness {

   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
   static final int FIRE = Canvas.FIRE;
   static final int SOFT_LEFT = -6;

   static Game game;
   static GameScreen screen;

   static void start() {
      Headless.main(new String[]{"--appclassloader", "system", "UnderWorld.Game"});
      attach();
   }

   /** Starts the MIDlet again in the same host, so with the same record store. */
   static void restart() {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      attach();
   }

   static void attach() {
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game && MIDletBridge.getCurrentMIDlet() != game);
      game = (Game)MIDletBridge.getCurrentMIDlet();
      screen = game.screen;
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         pause(5);
      }
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits until the game thread has run n whole frames more. */
   static void frames(int n) {
      for(int i = 0; i <= n; ++i) {
         long start = game.frameStartTime;
         waitFor("a frame", () -> game.frameStartTime != start);
      }
   }

   /** Stops the game loop between two frames (as backgrounding does), changes it, and lets it go on. */
   static void between(Runnable change) {
      game.backgrounded = true;
      long start;
      do {
         start = game.frameStartTime;
         pause(100);
      } while(start != game.frameStartTime);
      change.run();
      game.backgrounded = false;
   }

   static int code(int keyOrAction) {
      return keyOrAction > 0 && keyOrAction < 10 ? screen.getKeyCode(keyOrAction) : keyOrAction;
   }

   /** A game action (UP, FIRE...), a soft key or a character key such as '5', held from now on. */
   static void press(int key) {
      send(key);
      frames(2);
   }

   /** Presses a key without waiting for the game to read it. */
   static void send(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code(key));
   }

   static void release(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code(key));
      frames(2);
   }

   static void tap(int... keys) {
      for(int key : keys) {
         press(key);
         release(key);
      }
   }

   /** Through the loading and the splashes to the main menu, with savedLevel as if saved before. */
   static void toMainMenu(int savedLevel) {
      waitFor("the first splash", () -> game.gameState == 51);
      between(() -> {
         game.stateCounter = 100;
         game.savedLevel = savedLevel;
      });
      waitFor("the second splash", () -> game.gameState == 53);
      between(() -> game.stateCounter = 90);
      waitFor("the title", () -> game.gameState == 55);
      tap(FIRE);
      waitFor("the main menu", () -> game.gameState == 72 && screen.menuState == 0);
   }

   /** Starts the first entry of the main menu (New game, or Continue) and waits for the player to stand. */
   static void play(int savedLevel) {
      toMainMenu(savedLevel);
      tap(FIRE);
      waitForPlay();
   }

   /** Waits for play, with the player standing on the floor. */
   static void waitForPlay() {
      waitFor("play", () -> game.gameState == 102 && game.playerState == 0 && !game.isAirborne());
   }

   /** The first Chaser the level placed. */
   static Game.Chaser firstChaser() {
      return game.chasers[game.chaserFreeList[0]];
   }

   /** Puts the player standing on the floor row at x, with no more enemies spawning. */
   static void place(int x, int floorRow, int facing) {
      between(() -> {
         game.spawnTimer = 0;
         game.playerX = x;
         game.playerY = floorRow * 12 - 60;
         game.facingDir = facing;
         game.startStand();
      });
      frames(1);
   }

   static String menuText(int line) {
      return screen.menuLines[line][screen.menuOptions[line][2]];
   }
}
