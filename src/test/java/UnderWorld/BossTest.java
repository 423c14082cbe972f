package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

public class BossTest extends GameHarness {

   @Test
   public void theBossJumpsRagesFallsOutAndTheGameEnds() throws Exception {
      start();
      play(2);
      place(505 * 12, 22, 1);
      waitFor("the boss", () -> game.bossArea && game.bossSlot != -1);
      SpriteAnimation boss = game.projectiles[game.bossSlot];
      assertEquals(100, game.bossHealth);
      assertEquals(22 * 12 - 80, boss.originY);

      // past its retreats it jumps at the player, who steps out of the way
      between(() -> game.quakeX = 3);
      waitFor("the jump", () -> game.bossPhase == 0 && game.bossMode == 1 && game.bossSubStep == 1);
      place(490 * 12, 22, 1);
      int[] top = {boss.originY};
      waitFor("the landing", () -> {
         top[0] = Math.min(top[0], boss.originY);
         return game.bossSubStep > 1;
      });
      assertTrue(top[0] < 22 * 12 - 80 - 60, "jumped to " + top[0]);
      assertEquals(22 * 12 - 80, boss.originY);

      // the jumps to columns 510, 514 and 521 lead to the rage
      waitFor("the rage", () -> game.bossPhase == 3 && game.bossMode == 0);
      assertTrue(Math.abs(boss.originX + 50 - 521 * 12) < 12, "at column 521: " + boss.originX);
      waitFor("the screen shake", () -> screen.mapShiftX == 4);
      waitFor("a falling crawler", () -> game.actorCount > 0);
      // each shot at it takes one off its bar; at none it falls out
      between(() -> {
         game.playerX = 510 * 12;
         game.facingDir = 1;
         game.startStand();
         game.bossHealth = 2;
      });
      waitFor("the aim", () -> game.canShoot);
      tap(FIRE);
      assertEquals(1, game.bossHealth);
      tap(FIRE);
      waitFor("the fall", () -> game.bossPhase == 4);

      // the ending message, the credits, then the main menu with the progress reset
      waitFor("the ending", () -> screen.menuState == 9);
      frames(1);
      assertEquals("The beast has fallen", menuText(0));
      assertEquals(0, game.savedLevel);
      RecordStore store = RecordStore.openRecordStore("uw.cfg", false);
      assertEquals(0, store.getRecord(1)[2]);
      waitFor("the credits", () -> screen.menuState == 7);
      press(DOWN);
      waitFor("the main menu", () -> screen.menuState == 0 && screen.menuMode == 3);
      assertEquals("New game", menuText(0));
   }
}
