package UnderWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MovingTest extends GameHarness {

   static final int FLOOR_Y = 19 * 12 - 60;

   /** Waits for the player to stand again, and gives the highest point reached on the way. */
   static int highestUntilStanding() {
      int[] top = {game.playerY};
      waitFor("the landing", () -> {
         top[0] = Math.min(top[0], game.playerY);
         return game.playerState == 0 && !game.isAirborne();
      });
      return top[0];
   }

   @Test
   public void walksStepsDashesJumpsCrouchesAndDrops() {
      start();
      play(0);
      // dropped in at (0,2), fallen and landed on the floor at row 20
      assertEquals(20 * 12 - 60, game.playerY);

      // walking, up the one-tile step at column 40, then against the wall at column 80
      place(420, 20, -1);
      press(RIGHT);
      waitFor("the step up", () -> game.playerY == FLOOR_Y);
      assertEquals(1, game.facingDir);
      place(880, 19, 1);
      press(RIGHT);
      frames(20);
      assertTrue(game.playerX > 900 && game.playerX + 44 <= 960, "stopped at the wall: " + game.playerX);
      assertEquals(FLOOR_Y, game.playerY);
      release(RIGHT);
      press(LEFT);
      frames(5);
      assertEquals(-1, game.facingDir);
      assertTrue(game.playerX < 900);
      release(LEFT);

      // the dash: '0', or a second press toward where the player faces
      place(500, 19, 1);
      tap('0');
      assertEquals(4, game.playerState);
      int x = game.playerX;
      frames(3);
      assertTrue(game.playerX - x >= 18, "6 px a frame");
      tap(LEFT);
      assertEquals(0, game.playerState);
      place(500, 19, 1);
      tap(RIGHT, RIGHT);
      assertEquals(4, game.playerState);
      tap(LEFT);

      // the jump rises about six tiles and lands where it started
      place(600, 19, 1);
      tap(UP);
      assertEquals(1, game.playerState);
      int top = highestUntilStanding();
      assertTrue(top < FLOOR_Y - 60, "jumped to " + top);
      assertEquals(FLOOR_Y, game.playerY);

      place(600, 19, 1);
      // crouching, where a second down does not drop through the solid floor
      tap(DOWN, DOWN);
      assertEquals(6, game.playerState);
      assertEquals(FLOOR_Y, game.playerY);
      tap(UP);
      assertEquals(0, game.playerState);
      // the high leap after holding down
      press(DOWN);
      waitFor("the high leap", () -> game.playerState == 1);
      assertSame(game.jumpCurveHigh, game.jumpTable);
      release(DOWN);
      top = highestUntilStanding();
      assertTrue(top < FLOOR_Y - 100, "leapt to " + top);

      // crouched on the thin floor at row 15, down again drops through it to the floor
      place(1200, 15, 1);
      frames(3);
      assertEquals(15 * 12 - 60, game.playerY);
      tap(DOWN, DOWN);
      highestUntilStanding();
      assertEquals(FLOOR_Y, game.playerY);
   }
}
