/*
 * Checks that '*' and '#' do nothing on the main menu, that '*' toggles invulnerability in play so
 * a Chaser's strike leaves health at 30 only while it is on, and that '#' ends the level, moving
 * to level 1 and saving it in the game and in the uw.cfg record store.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

public class SpecialKeysTest extends GameHarness {

   @Test
   public void starTogglesHarmAndPoundEndsTheLevel() throws Exception {
      start();
      toMainMenu(0);
      tap('#', '*');
      assertFalse(game.invulnerable);
      // State 72 is the main menu, which StartTest also reaches; neither key leaves it or starts a
      // transition.
      assertEquals(72, game.gameState);
      assertEquals(0, game.transitionCode);

      tap(FIRE);
      waitForPlay();
      tap('*');
      assertTrue(game.invulnerable);
      // the first Chaser faces right: stand in front of it and let it strike
      Game.Chaser chaser = firstChaser();
      place(chaser.originX + 40, 19, -1);
      waitFor("the Chaser's strike", () -> chaser.state == 3);
      waitFor("the strike's end", () -> chaser.state != 3);
      assertEquals(30, game.health);

      tap('*');
      assertFalse(game.invulnerable);
      // it turned round after striking: stand in front of it again
      place(chaser.originX - 40, 19, 1);
      waitFor("a strike that hurts", () -> game.health < 30);

      tap('#');
      waitFor("level 1", () -> game.levelIndex == 1 && game.gameState == 102);
      assertEquals(1, game.savedLevel);
      RecordStore store = RecordStore.openRecordStore("uw.cfg", false);
      // Byte 2 of record 1 holds the saved level, so the store agrees with savedLevel.
      assertEquals(1, store.getRecord(1)[2]);
      store.closeRecordStore();
   }
}
