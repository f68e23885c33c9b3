import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp, so the canvas and its thread are
        // made only the first time.
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            Game.running = true;
            new Thread(game).start();
        } else if (Game.state == 11 && !(Game.menuActive && Game.menuSelection >= 0)) {
            // back from a phone pause during play: the music again, as closing the pause menu does
            CinematicPlayer.restartMusic();
        }
    }

    protected void pauseApp() {
        // Sound stops on every pause; only a resume during play turns the music back on.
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
