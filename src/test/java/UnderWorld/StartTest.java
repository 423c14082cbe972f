/*
 * Follows start-up on a 176x220 display, from the loading bar through two splash screens to the
 * title and on to the main menu. Setting stateCounter to 95 and then 85 moves each splash on to
 * the next state. At the title it checks that music slot 1 is playing and that the title holds by
 * itself for three frames. It then checks that a key press reaches the main menu with the tune
 * still playing and the same screen still current.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

   @Test
   public void startsThroughLoadingAndSplashesToTheMainMenu() {
      start();
      waitFor("the screen", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == screen);
      assertEquals(176, screen.getWidth());
      assertEquals(176, screen.screenWidth);
      assertEquals(220, screen.screenHeight);
      assertTrue(game.gameThread.isAlive());

      // the loading bar runs to its end, then the splashes follow in turn
      waitFor("the first splash", () -> game.gameState == 51);
      // Loading ends with loadStep at 8; by then the loading image has been dropped and the tiles
      // image loaded.
      assertEquals(8, screen.loadStep);
      assertNull(screen.loadingImage);
      assertNotNull(screen.tilesImage);
      between(() -> game.stateCounter = 95);
      waitFor("the second splash", () -> game.gameState == 53);
      between(() -> game.stateCounter = 85);
      waitFor("the title", () -> game.gameState == 55);
      // the tune starts with the title, and any key cuts it short
      assertEquals(1, screen.currentSound);
      assertTrue(screen.sounds[1].playing);
      frames(3);
      assertEquals(55, game.gameState);
      tap('7');
      waitFor("the main menu", () -> game.gameState == 72);
      // menuState 0 and menuMode 3 are what the main menu opens with; its seven entries show the
      // Normal difficulty and music and sound both on.
      assertEquals(0, screen.menuState);
      assertEquals(3, screen.menuMode);
      assertEquals("New game", menuText(0));
      assertEquals("Normal", menuText(1));
      assertEquals("Music on", menuText(2));
      assertEquals("Sound on", menuText(3));
      assertEquals("Instructions", menuText(4));
      assertEquals("Credits", menuText(5));
      assertEquals("Exit", menuText(6));
      assertTrue(screen.sounds[1].playing);
      assertSame(screen, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
   }
}
