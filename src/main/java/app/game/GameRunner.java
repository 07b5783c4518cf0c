/*
 * Starts the game by creating a Game and records itself in the static instance; pausing only flags
 * Game for a pause once a game exists, and destroying resets Game's state.
 */
package app.game;

import unnamed.AppLifecycle;

public final class GameRunner implements AppLifecycle {
    
    private Game game;

    public final void start () {
        instance = this;

        game = new Game(this);
    }

    public final void pause () {
        if (game != null) {
            Game.pauseRequested = true;
        }
    }
    
    public final void destroy() {
        Game.setState(0);
        Game.exiting = false;
    }
    
    public static GameRunner instance;
}
