import java.util.Timer;
import java.util.TimerTask;

final class GameTickTask extends TimerTask {
    private final static Timer timer = new Timer();

    public GameTickTask() {
        // Drives Chess.tick every 600 ms after an initial 900 ms delay, but only in states 2-9
        // while the game is not over and not busy.
        timer.schedule(this, 900, 600);
    }

    public final void run() {
        if (ChessScreen.state >= 2 && ChessScreen.state <= 9 && !ChessScreen.gameOver && !ChessScreen.busy) {
            Chess.tick();
        }

    }

    public final void stopTask() {
        cancel();
    }
}
