/*
 * Creates the canvas and its game thread only on the first start, and sets the state's paused flag
 * so ticks stop while the application is paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas.
 */
public class GameMidlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        canvas.game.state.paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.game.state.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }
}
