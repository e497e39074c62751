import java.util.Timer;
import java.util.TimerTask;

// Advances the clock of the side to move once a second while a game is running and redraws the screen.
final class ClockTask extends TimerTask {
    private final static Timer timer = new Timer();
    private static ChessScreen canvas = null;

    public ClockTask(ChessScreen chessCanvas) {
        // A first run after 1 s and then once a second; the Timer is static and shared by all
        // instances.
        timer.schedule(this, 1000, 1000);
        canvas = chessCanvas;
    }

    public final void run() {
        // Limit checks happen here
        if (ChessScreen.state >= 2 && ChessScreen.state <= 9 && canvas.clocks[ChessScreen.turn] < 18000 && !ChessScreen.gameOver) {
            ++canvas.clocks[ChessScreen.turn];
            if (!ChessScreen.busy) {
                canvas.repaint();
            }
        }
    }

    public final void stopTask() {
        cancel();
    }
}
