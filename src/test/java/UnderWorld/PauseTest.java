package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameHarness {

   static void waitForPauseMenu() {
      waitFor("the pause menu", () -> game.gameState == 72 && screen.menuState == 0);
      assertFalse(game.mainMenu);
      assertEquals("Continue", menuText(0));
      assertEquals("Quit", menuText(4));
   }

   @Test
   public void pauseMenuContinuesOrQuitsAndHidingPauses() throws Exception {
      start();
      play(0);
      place(300, 20, 1);
      tap(SOFT_LEFT);
      waitForPauseMenu();
      // Continue goes on with the same level where it was
      tap(FIRE);
      waitFor("play", () -> game.gameState == 102);
      assertEquals(0, game.levelIndex);
      assertEquals(300, game.playerX);

      // the host hiding the MIDlet stops the game, and it comes back paused
      MIDletBridge.getMIDletAccess().pauseApp();
      long frame = game.frameStartTime;
      pause(300);
      assertEquals(frame, game.frameStartTime);
      MIDletBridge.getMIDletAccess().startApp();
      waitForPauseMenu();
      tap(FIRE);
      waitFor("play", () -> game.gameState == 102);
      screen.hideNotify();
      screen.showNotify();
      waitForPauseMenu();

      // Quit shows the quit message, then the main menu
      tap(DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(8, screen.menuState);
      assertEquals("You left the level", menuText(0));
      waitFor("the main menu", () -> screen.menuState == 0);
      frames(1);
      assertEquals("New game", menuText(0));
   }
}
