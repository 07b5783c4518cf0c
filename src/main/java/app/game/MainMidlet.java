/*
 * MIDlet entry that creates the game controller in oldInit, since startApp does nothing, and only
 * flags a pause once that controller exists; destroyApp resets Game's state.
 */
package app.game;

import unnamed.MIDletInterface;

public class MainMidlet implements MIDletInterface{
	public void oldInit() {
        instance = this;
        gameController = new GameRunner();
    }
	public final void startApp() { 
    
	}
    
    public final void pauseApp() {
        if (gameController != null) Game.pauseRequested = true;
    }
    
    public final void destroyApp( final boolean unconditional ) {
        Game.setState(0);
        Game.exiting = false;
    }
    
    
    private GameRunner gameController;

    public static MainMidlet instance;
    
}
