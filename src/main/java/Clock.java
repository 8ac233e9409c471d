/*
 * Keeps a run time that stands still while paused. pause notes the wall time it stopped at, and
 * resume moves base forward by the stretch since then. update sets time from now, or from the
 * pause moment, minus base. A new clock is paused with base and pausedAt at 0, so time reads 0
 * until the first resume sets base to now.
 */
import java.util.Random;

/**
 * Game clock. time counts the milliseconds the game has been running, without the paused
 * stretches, and changes only when update() samples it.
 */
public class Clock {
    // Shared by randomMod and the pictures that reseed it for a repeatable layout.
    public static final Random random = new Random();
    public int time;
    private boolean running;
    // Wall time at which the unpaused run time was zero.
    private long base;
    private long pausedAt;

    public Clock(Object owner) {
    }

    public void update() {
        time = (int) ((running ? now() : pausedAt) - base);
    }

    public void pause() {
        if (running) {
            pausedAt = now();
            running = false;
        }
    }

    // Moves the base by the paused stretch, so time goes on from where it stopped.
    public void resume() {
        if (!running) {
            // Example: paused at 5000 with base 1000 and resumed at 8000, base becomes 4000, so an
            // update at 8000 still gives time 4000, as at the pause.
            base += now() - pausedAt;
            running = true;
        }
    }

    public void stop() {
        pause();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return now();
    }

    public static int nextInt() {
        return random.nextInt();
    }
}
