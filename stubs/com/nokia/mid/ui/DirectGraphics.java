/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics: drawing an image flipped or
 * rotated. DirectUtils.getDirectGraphics hands out the working implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

   /**
    * Draws the whole image at (x, y) with the manipulation applied: 8192 flips it horizontally,
    * 16384 flips it vertically and 180 rotates it by 180 degrees.
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
