package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

public class MainMenuTest extends GameHarness {

   @Test
   public void menuChoicesStartPlayAndExit() throws Exception {
      start();
      toMainMenu(0);
      assertEquals("New game", menuText(0));
      // the selection moves and stops at both ends
      tap(UP);
      assertEquals(0, screen.menuSelection);
      tap(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
      assertEquals(6, screen.menuSelection);
      tap(UP, UP, UP, UP, UP);
      assertEquals(1, screen.menuSelection);

      // difficulty cycles Hard, Easy, Normal, and stays on Hard
      tap(FIRE);
      assertEquals(2, game.difficulty);
      assertEquals("Hard", menuText(1));
      tap(FIRE);
      assertEquals(0, game.difficulty);
      assertEquals("Easy", menuText(1));
      tap(FIRE, FIRE);
      assertEquals(2, game.difficulty);

      // music off stops the tune, on starts it again
      tap(DOWN, FIRE);
      assertEquals(0, game.musicOn);
      assertEquals("Music off", menuText(2));
      assertFalse(screen.sounds[1].playing);
      tap(FIRE);
      assertEquals(1, game.musicOn);
      assertTrue(screen.sounds[1].playing);

      // Continue is offered once a later level was saved
      between(() -> {
         game.savedLevel = 1;
         screen.setMenuState(0);
      });
      assertEquals("Continue", menuText(0));
      assertEquals("New game", menuText(1));

      // New game starts level 0 at its intro dialog, and play spawns at the Hard interval
      tap(DOWN, FIRE);
      waitFor("play", () -> game.gameState == 102);
      assertEquals(0, game.levelIndex);
      assertEquals(0, game.savedLevel);
      assertEquals(1, screen.menuState);
      assertEquals("Now entering", menuText(0));
      assertEquals("The Outskirts", menuText(2));
      assertEquals("Find the pit at the end", menuText(4));
      assertEquals("of the road", menuText(5));
      between(() -> game.spawnTimer = 1);
      frames(1);
      assertTrue(game.spawnTimer > 45 && game.spawnTimer <= 50, "the Hard interval");

      // Exit, from the pause menu, ends the MIDlet with the settings saved
      tap(SOFT_LEFT);
      waitFor("the pause menu", () -> game.gameState == 72);
      tap(DOWN, DOWN, DOWN, DOWN, DOWN);
      assertEquals("Exit", menuText(5));
      send(FIRE);
      game.gameThread.join(10000);
      assertFalse(game.gameThread.isAlive());
      RecordStore store = RecordStore.openRecordStore("uw.cfg", false);
      assertArrayEquals(new byte[]{1, 1, 0, 2}, store.getRecord(1));
   }
}
