package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

public class LevelEndTest extends GameHarness {

   /** Waits for the level to end and to be played again (or the next one). */
   static void waitForReload() {
      waitFor("the level's end", () -> game.gameState != 102);
      waitForPlay();
   }

   @Test
   public void deathsReplayTheLevelAndThePitLeadsOn() throws Exception {
      start();
      play(0);
      // no health left: the next strike plays the death, and the level starts again. The player
      // stands in front of a Chaser on a pickup that gives bullets only.
      int x = -1;
      for(int c = 0; c < game.chaserCount && x < 0; ++c) {
         for(int b = 0; b < game.pickupCount; ++b) {
            short[] box = game.pickups[game.pickupSlots[b]];
            int distance = box[0] * 12 - 16 - game.chasers[game.chaserFreeList[c]].originX;
            if(box[2] == 2 && distance > 0 && distance < 88) {
               x = box[0] * 12 - 16;
            }
         }
      }
      between(() -> {
         game.health = 1;
         game.bullets = 10;
      });
      place(x, 19, -1);
      waitFor("the death", () -> game.playerState == 80);
      assertEquals(3, screen.currentSound);
      waitForReload();
      assertEquals(0, game.levelIndex);
      assertEquals(50, game.bullets);
      assertEquals(30, game.health);
      assertEquals(0, game.playerX);

      // falling below the map away from the exit does the same
      place(300, 20, 1);
      between(() -> {
         game.bullets = 10;
         game.playerY = 64 * 12 + 1;
      });
      waitForReload();
      assertEquals(0, game.levelIndex);
      assertEquals(50, game.bullets);

      // the pit in the last 20 columns leads to level 1, which is saved
      place(2800, 19, 1);
      press(RIGHT);
      waitFor("the fall into the pit", () -> game.playerState == 2);
      release(RIGHT);
      waitForReload();
      assertEquals(1, game.levelIndex);
      assertEquals("The Sewers", menuText(2));
      RecordStore store = RecordStore.openRecordStore("uw.cfg", false);
      assertEquals(1, store.getRecord(1)[2]);
      assertEquals(14 * 12, game.playerX);
   }
}
