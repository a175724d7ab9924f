/*
 * When the timer fires, hides the canvas's buttons and, only while its screenState is 0, redraws
 * the overlay.
 */
import java.util.TimerTask;

final class ResetTask extends TimerTask {
    private final EditorCanvas owner;

    ResetTask( EditorCanvas canvas) {
        this.owner = canvas;
    }

    public final void run() {
        this.owner.buttonsVisible = false;
        if (this.owner.screenState == 0) {
            this.owner.drawOverlay();
        }
    }
}
