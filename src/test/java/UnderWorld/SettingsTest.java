/*
 * Sets Hard and music off in the main menu, skips to level 1 with '#', and exits from the pause
 * menu. It then restarts the MIDlet in the same host, so the record store survives. The settings
 * and saved level must be read back before the splash and shown in the menu.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class SettingsTest extends GameHarness {

   @Test
   public void musicLevelAndDifficultySurviveARestart() throws Exception {
      start();
      toMainMenu(0);
      // The first DOWN, FIRE cycles difficulty once, from Normal to Hard; the second DOWN, FIRE
      // turns the music off.
      tap(DOWN, FIRE, DOWN, FIRE);
      assertEquals(2, game.difficulty);
      assertEquals(0, game.musicOn);
      tap(UP, UP, FIRE);
      waitFor("play", () -> game.gameState == 102);
      tap('#');
      waitFor("level 1", () -> game.levelIndex == 1 && game.gameState == 102);
      tap(SOFT_LEFT);
      waitFor("the pause menu", () -> game.gameState == 72);
      tap(DOWN, DOWN, DOWN, DOWN, DOWN);
      send(FIRE);
      game.gameThread.join(10000);

      restart();
      waitFor("the first splash", () -> game.gameState == 51);
      assertEquals(0, game.musicOn);
      assertEquals(2, game.difficulty);
      assertEquals(1, game.savedLevel);
      toMainMenu(1);
      assertEquals("Continue", menuText(0));
      assertEquals("Hard", menuText(2));
      assertEquals("Music off", menuText(3));
      assertFalse(screen.sounds[1].playing);
      tap(FIRE);
      waitFor("level 1", () -> game.levelIndex == 1 && game.gameState == 102);
   }
}
