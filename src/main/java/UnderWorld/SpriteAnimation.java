/*
 * Steps through a sprite sequence one tick at a time. configure (or restart, which keeps the
 * current origin) sets the frame index, delay countdown and step direction from packed flag bits.
 * advance is then called once per tick: it counts down the delay, moves the frame, and when the
 * frame leaves the sequence, the low three flag bits choose what happens next. advance returns
 * true when the sequence is empty or has ended.
 */
package UnderWorld;

public class SpriteAnimation {

   int originX;
   int originY;
   int sheetIndex;
   int frameCount;
   int currentFrame;
   int frameDelay;
   int ticksUntilStep;
   int flags;
   int stepDirection;
   int loopsRemaining;
   int imageGroup;
   int spareValue;
   int cycleCounter;
   int mirrorOffset = 0;

   /**
    * A frame changes only every frameDelay + 1 calls; for example, a frameDelay of 2 steps the
    * frame on every third call.
    */
   public boolean advance() {
      if(this.frameCount == 0) {
         return true;
      } else if(this.ticksUntilStep > 0) {
         --this.ticksUntilStep;
         return false;
      } else {
         // A negative loopsRemaining allows unlimited steps, and 0 freezes the current frame;
         // cases 2, 3 and 7 set it to 0 to hold a frame once play runs off the end.
         if(this.loopsRemaining >= 0) {
            if(this.loopsRemaining == 0) {
               return false;
            }

            --this.loopsRemaining;
         }

         this.ticksUntilStep = this.frameDelay;
         this.currentFrame += this.stepDirection;
         if(this.currentFrame >= 0 && this.currentFrame < this.frameCount) {
            return false;
         } else {
            // Only the low three bits of flags choose the run-off behaviour, and value 6 falls to
            // default, which changes nothing.
            switch(this.flags & 7) {
            case 0:              // Stop after loop
               return true;
            case 1:              // Skip to last/first
               if(this.currentFrame < 0) {
                  this.currentFrame = this.frameCount - 1;
               } else {
                  this.currentFrame = 0;
               }
               break;
            case 2:              // Stay on last
               this.currentFrame -= this.stepDirection;
               this.loopsRemaining = 0;
               break;
            case 3:              // Skip to first
               this.currentFrame = 0;
               this.loopsRemaining = 0;
               break;
            case 4:              // Loop on retries
               --this.cycleCounter;
               if(this.cycleCounter < 1) {
                  return true;
               }
               if(this.currentFrame < 0) {
                  this.currentFrame = this.frameCount - 1;
               } else {
                  this.currentFrame = 0;
               }
               break;
            case 5:              // Bounce endlessly
               // With 4 frames stepping forward, currentFrame reaches 4, drops to 2, and the
               // reversed direction then plays 2, 1, 0.
               this.currentFrame -= this.stepDirection * 2;
               this.stepDirection *= -1;
               break;
            default:
               break;
            case 7:                          // Stop after retries
               --this.cycleCounter;
               if(this.cycleCounter < 1) {
                  this.currentFrame -= this.stepDirection;
                  this.loopsRemaining = 0;
               } else if(this.currentFrame < 0) {
                  this.currentFrame = this.frameCount - 1;
               } else {
                  this.currentFrame = 0;
               }
            }

            return false;
         }
      } 
   }

   public void configure(int originX, int originY, int sheetIndex, int frameCount, int frameDelay, int flags) {
      this.originX = originX;
      this.originY = originY;
      this.sheetIndex = sheetIndex;
      this.frameCount = frameCount;
      this.currentFrame = 0;
      this.frameDelay = frameDelay;
      this.ticksUntilStep = frameDelay;
      this.flags = flags;
      // With bit 32 set, loopsRemaining starts at 0, so advance never moves the frame while it
      // stays 0.
      this.loopsRemaining = (flags & 32) == 0?-1:0;
      // Bits 8 to 11 of flags give a group number from 0 to 15.
      this.imageGroup = flags >> 8 & 15;
      // Value 16 plays the frames backwards, starting from the last one
      if((flags & 16) == 0) {
         this.stepDirection = 1;
      } else {
         this.stepDirection = -1;
         this.currentFrame = frameCount - 1;
      }

   }

   public void restart(int sheetIndex, int frameCount, int frameDelay, int flags) {
      this.configure(this.originX, this.originY, sheetIndex, frameCount, frameDelay, flags);
   }
}
