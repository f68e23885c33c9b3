import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            Game.running = true;
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
        SoundPlayer.stopPlayer();
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
        SoundPlayer.stopPlayer();
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
