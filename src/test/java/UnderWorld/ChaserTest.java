/*
 * Plays level 0 against its first Chaser. It waits for the Chaser to patrol, then puts the player
 * in front of it so it strikes and pushes the player back. It is then shot three times from
 * behind, with the player moved between frames each time, and it must finally drop out of the live
 * Chaser list.
 */
package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ChaserTest extends GameHarness {

   @Test
   public void patrolsStrikesRetreatsAndDivesOut() {
      start();
      play(0);
      Game.Chaser chaser = firstChaser();
      place(chaser.originX - 150, 19, 1);
      int x = chaser.originX;
      waitFor("the patrol", () -> chaser.originX != x);
      assertEquals(0, chaser.state);

      // in front of it at its height, it strikes and pushes the player away
      between(() -> {
         // facing acts as a sign here: 40 px along it puts the player ahead of the Chaser, and the
         // negated facing turns the player toward it.
         game.playerX = chaser.originX + chaser.facing * 40;
         game.facingDir = -chaser.facing;
      });
      waitFor("the strike", () -> chaser.state == 3);
      waitFor("the push", () -> game.health < 30 && game.playerState == 5);

      // shot from behind, it walks back; the third shot sends it diving out
      int count = game.chaserCount;
      // The player stands 100 px behind, facing the same way, so hitsLeft steps 2, 1, 0 and state
      // reads 70, 70, then 80.
      for(int hits = 1; hits <= 3; ++hits) {
         waitFor("it to stand", () -> chaser.state == 0);
         between(() -> {
            game.playerX = chaser.originX - chaser.facing * 100;
            game.facingDir = chaser.facing;
            game.startStand();
         });
         waitFor("the aim", () -> game.canShoot);
         tap(FIRE);
         assertEquals(3 - hits, chaser.hitsLeft);
         assertEquals(hits < 3 ? 70 : 80, chaser.state);
      }
      waitFor("it to leave", () -> game.chaserCount == count - 1);
      // Only the first chaserCount entries of chaserFreeList index live Chasers, so none of them
      // may be the one shot out.
      for(int i = 0; i < game.chaserCount; ++i) {
         assertTrue(game.chasers[game.chaserFreeList[i]] != chaser);
      }
   }
}
