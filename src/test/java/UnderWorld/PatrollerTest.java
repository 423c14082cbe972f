package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class PatrollerTest extends GameHarness {

   static Game.Patroller patroller;

   /** Lets the spawn timer run out until a Patroller spawns in the given state. */
   static void spawn(int state) {
      for(int tries = 0; tries < 40 && (patroller == null || patroller.state != state); ++tries) {
         between(() -> {
            while(game.enemyCount > 0) {
               game.removeEnemy(0);
            }
            game.spawnTimer = 1;
         });
         frames(1);
         patroller = game.enemyCount > 0 ? game.enemies[game.enemyFreeList[0]] : null;
      }
      assertEquals(state, patroller.state);
      // the timer starts again at the Normal interval
      assertTrue(game.spawnTimer > 70 && game.spawnTimer <= 75, "interval " + game.spawnTimer);
   }

   @Test
   public void spawnsWalkingOrHangingPushesAndLeavesAfterFourHits() {
      start();
      play(0);
      // under the rail on row 12, facing right: spawns come in just off the right of the view
      place(500, 19, 1);
      frames(5);
      spawn(0);
      assertEquals(19 * 12 - 60, patroller.originY);
      assertTrue(patroller.originX > game.playerX + 100);
      spawn(8);
      assertEquals(13 * 12, patroller.originY);

      // it runs along the rail toward the player, drops and lands on the floor
      waitFor("the drop", () -> patroller.state == 2);
      waitFor("the landing", () -> patroller.state != 2);
      assertEquals(19 * 12 - 60, patroller.originY);
      // its strike pushes the player back and costs health
      waitFor("the push", () -> game.health < 30);

      // shot four times, knocked back each time, then it leaves
      for(int hits = 1; hits <= 4; ++hits) {
         waitFor("it to stand", () -> patroller.state != 5 && patroller.state != 1 && patroller.state != 2);
         between(() -> {
            game.playerX = patroller.originX - 100;
            game.facingDir = 1;
            game.startStand();
         });
         waitFor("the aim", () -> game.canShoot);
         int x = patroller.originX;
         tap(FIRE);
         assertEquals(4 - hits, patroller.hitsLeft);
         if(hits < 4) {
            assertEquals(5, patroller.state);
            assertTrue(patroller.originX > x, "knocked back");
         }
      }
      assertEquals(80, patroller.state);
      waitFor("it to leave", () -> game.enemyCount == 0);
   }
}
