/*
 * Checks level 1's gate. Standing over the pit at columns 406 to 408, the player lands on the gate
 * cells on row 60 and stays on level 1. A strike at the switch sets switchPressed, clears flag 3
 * of both gate cells and runs switchTimer to 32. After that, the same spot drops the player into
 * level 2, which is saved.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SwitchAndGateTest extends GameHarness {

   /**
    * Cells are 12 pixels wide, so this is 16 pixels left of the pit's first column: 406 * 12 - 16
    * = 4856.
    */
   static final int ABOVE_PIT = 406 * 12 - 16;

   @Test
   public void theGateBarsThePitUntilTheSwitchIsStruck() {
      start();
      play(1);
      assertEquals(1, game.levelIndex);
      assertEquals(58 * 12 - 60, game.playerY);

      // over the pit, the player lands on the gate and stays
      place(ABOVE_PIT, 58, 1);
      waitFor("the landing on the gate", () -> game.playerState == 0 && !game.isAirborne() && game.playerY == 60 * 12 - 60);
      frames(10);
      assertEquals(60 * 12 - 60, game.playerY);
      assertEquals(1, game.levelIndex);
      assertFalse(game.switchPressed);

      // the strike on the switch at (266,53) opens the gate
      place(3150, 58, 1);
      tap(FIRE);
      assertEquals(3, game.playerState);
      waitFor("the switch", () -> game.switchPressed);
      assertEquals(0, game.tileFlagAt(406 * 12, 60 * 12, 3));
      assertEquals(0, game.tileFlagAt(408 * 12, 60 * 12, 3));
      waitFor("the switch's lights", () -> game.switchTimer == 32);

      // now the pit leads to level 2
      place(ABOVE_PIT, 58, 1);
      waitFor("level 2", () -> game.levelIndex == 2 && game.gameState == 102);
      assertEquals(2, game.savedLevel);
      assertTrue(game.playerY < 0);
   }
}
