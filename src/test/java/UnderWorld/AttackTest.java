package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class AttackTest extends GameHarness {

   @Test
   public void strikesInAComboAndShootsWhileBulletsLast() {
      start();
      play(0);
      place(300, 20, 1);
      // one press strikes once, for no bullet
      tap(FIRE);
      assertEquals(3, game.playerState);
      waitFor("the strike's end", () -> game.playerState == 0);
      assertEquals(0, game.stepIndex);
      // follow-up presses during the strike chain more strikes
      tap(FIRE, FIRE, FIRE);
      waitFor("the combo's end", () -> game.playerState == 0);
      assertTrue(game.stepIndex >= 2, "follow-ups: " + game.stepIndex);
      assertEquals(50, game.bullets);

      // behind the first Chaser, which faces away
      Game.Chaser chaser = firstChaser();
      place(chaser.originX - 100, 19, 1);
      waitFor("the aim", () -> game.canShoot);
      frames(5);
      // the arms aim at it
      assertTrue(game.projectiles[game.hitboxC].sheetIndex >= 84, "aiming frame");
      int bullets = game.bullets;
      tap(FIRE);
      assertEquals(bullets - 1, game.bullets);
      assertEquals(2, chaser.hitsLeft);
      assertTrue(game.playerState != 3, "a shot, not a strike");

      // the last bullet: then fire strikes instead
      waitFor("the aim again", () -> chaser.state == 0 && game.canShoot);
      between(() -> game.bullets = 1);
      tap(FIRE);
      assertEquals(0, game.bullets);
      assertEquals(1, chaser.hitsLeft);
      waitFor("the Chaser back on patrol", () -> chaser.state == 0);
      tap(FIRE);
      assertEquals(3, game.playerState);
      assertEquals(1, chaser.hitsLeft);
   }
}
