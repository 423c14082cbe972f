/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's tone player: a device, so
 * this keeps the tone data and its playing state and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

   public byte[] data;
   public int type;
   public boolean playing;
   public int loops;

   public Sound(byte[] data, int type) {
      this.init(data, type);
   }

   public void init(byte[] data, int type) {
      this.data = data;
      this.type = type;
      this.playing = false;
   }

   public void play(int loops) {
      this.loops = loops;
      this.playing = true;
   }

   public void stop() {
      this.playing = false;
   }
}
