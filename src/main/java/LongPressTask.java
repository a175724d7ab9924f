/*
 * When the timer fires, the task calls Main.main.toMatEd.
 */
import java.util.TimerTask;

final class LongPressTask extends TimerTask {
    LongPressTask( EditorCanvas canvas) {
    }

    public final void run() {
        Main.main.toMatEd();
    }
}
