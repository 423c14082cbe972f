package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PickupTest extends GameHarness {

   /** Sets health and bullets, stands on a pickup of the mode, and waits until it is taken. */
   static void take(int mode, int health, int bullets) {
      short[] box = null;
      for(int i = game.pickupCount - 1; i >= 0; --i) {
         if(game.pickups[game.pickupSlots[i]][2] == mode) {
            box = game.pickups[game.pickupSlots[i]];
         }
      }
      int count = game.pickupCount;
      int x = box[0] * 12 - 16;
      between(() -> {
         game.health = health;
         game.bullets = bullets;
      });
      place(x, 19, 1);
      waitFor("the pickup", () -> game.pickupCount == count - 1);
   }

   @Test
   public void pickupsRefillUpToTheirLimitsAndTheHudFollows() {
      start();
      play(0);
      tap('*');
      take(0, 5, 50);
      assertEquals(30, game.health);
      take(1, 5, 50);
      assertEquals(15, game.health);
      take(1, 25, 50);
      assertEquals(30, game.health);
      take(2, 30, 995);
      assertEquals(999, game.bullets);

      // the HUD's bar and counter step one unit a frame to the new values
      take(2, 30, 40);
      assertEquals(50, game.bullets);
      waitFor("the counter at 45", () -> screen.shownBullets == 45);
      waitFor("the counter at 50", () -> screen.shownBullets == 50);
      between(() -> game.health = 10);
      waitFor("the bar at 20", () -> screen.shownHealth == 20);
      waitFor("the bar at 10", () -> screen.shownHealth == 10);
      frames(3);
      assertEquals(50, screen.shownBullets);
      assertEquals(10, screen.shownHealth);
   }
}
