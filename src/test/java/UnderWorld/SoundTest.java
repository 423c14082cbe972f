package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.nokia.mid.ui.DeviceControl;

public class SoundTest extends GameHarness {

   static Game.Chaser chaser;

   /** Stands in front of the Chaser, once it stands, and waits for its strike to end. */
   static void takeAStrike() {
      waitFor("the Chaser to stand", () -> chaser.state == 0);
      place(chaser.originX + chaser.facing * 40, 19, -chaser.facing);
      waitFor("the strike", () -> chaser.state == 3);
      waitFor("the strike's end", () -> chaser.state != 3);
   }

   /** Pauses, taps the keys in the pause menu and waits for play. */
   static void inPauseMenu(int... keys) {
      tap(SOFT_LEFT);
      waitFor("the pause menu", () -> game.gameState == 72);
      tap(keys);
      waitFor("play", () -> game.gameState == 102);
   }

   @Test
   public void eventsReachTheTonePlayerAndTheVibrator() {
      start();
      play(0);
      assertEquals(-1, screen.currentSound);
      chaser = firstChaser();
      // a pickup just behind the Chaser plays slot 4, then a shot at the Chaser slot 0 alone
      short[] box = null;
      for(int i = 0; i < game.pickupCount; ++i) {
         short[] next = game.pickups[game.pickupSlots[i]];
         if(next[0] * 12 - 16 < chaser.originX - 30 && (box == null || next[0] > box[0])) {
            box = next;
         }
      }
      place(box[0] * 12 - 16, 19, 1);
      waitFor("the pickup's tone", () -> screen.currentSound == 4 && screen.sounds[4].playing);
      waitFor("the aim", () -> game.canShoot);
      tap(FIRE);
      assertEquals(0, screen.currentSound);
      assertTrue(screen.sounds[0].playing);
      assertFalse(screen.sounds[4].playing);

      // a blow vibrates the phone while sound is on, not once the pause menu turns it off, and
      // again once it turns it on
      takeAStrike();
      assertEquals(75, DeviceControl.vibraDuration);
      inPauseMenu(DOWN, DOWN, FIRE, UP, UP, FIRE);
      assertEquals(0, game.soundOn);
      DeviceControl.vibraDuration = 0;
      int health = game.health;
      takeAStrike();
      assertTrue(game.health < health);
      assertEquals(0, DeviceControl.vibraDuration);
      inPauseMenu(DOWN, DOWN, FIRE, UP, UP, FIRE);
      assertEquals(1, game.soundOn);
      takeAStrike();
      assertEquals(75, DeviceControl.vibraDuration);

      // with the music off no tone plays
      inPauseMenu(DOWN, FIRE, UP, FIRE);
      assertEquals(0, game.musicOn);
      int count = game.pickupCount;
      place(game.pickups[game.pickupSlots[count - 1]][0] * 12 - 16, 19, 1);
      waitFor("the pickup", () -> game.pickupCount < count);
      assertEquals(-1, screen.currentSound);
      for(int i = 0; i < screen.sounds.length; ++i) {
         assertFalse(screen.sounds[i].playing);
      }

      // with it on again, the level's end plays slot 2
      inPauseMenu(DOWN, FIRE, UP, FIRE);
      tap('#');
      waitFor("level 1", () -> game.levelIndex == 1);
      assertEquals(2, screen.currentSound);
   }
}
