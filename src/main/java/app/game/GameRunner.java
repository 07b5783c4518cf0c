package app.game;

import unnamed.Application;

/**
 * Application entry that creates the Game and forwards pause and destroy to it.
 */
public final class GameRunner implements Application {
    
    private Game game;

    public final void init () {
        instance = this;

        game = new Game(this);
    }

    public final void onPause () {
        if (game != null) {
            Game.pauseRequested = true;
        }
    }
    
    /**
     * Leaves through screen 0 and clears the exiting flag.
     */
    public final void destroy() {
        Game.changeScreen(0);
        Game.exiting = false;
    }
    
    public static GameRunner instance;
}
