/*
 * Keeps exponential moving averages, in nanoseconds, of the interval between frames and of the
 * time from markFrameStart to recordFrame; call markFrameStart before each frame's work and
 * recordFrame after it.
 */
package app.timing;

public class FrameTimer {
  private double averageInterval;
  private double averageWorkTime;
  private long lastTime = System.nanoTime();
  private long previousTime;
  private long frameStart;

  protected FrameTimer() {
  }

  public void markFrameStart() {
    this.frameStart = System.nanoTime();
  }

  public void recordFrame() {
    this.previousTime = this.lastTime;
    this.lastTime = System.nanoTime();
    long workTime = this.lastTime - this.frameStart;
    long interval = this.lastTime - this.previousTime;
    if(interval > 0) {
      // With weight 0.01 and averages starting at 0, a steady 16 ms interval averages 0.16 ms
      // after one frame.
      this.averageWorkTime = 0.99 * this.averageWorkTime + 0.01 * workTime;
      this.averageInterval = 0.99 * this.averageInterval + 0.01 * interval;    
    }
  }
}
