/*
 * Lifecycle hooks: start records this instance and builds the Engine, and destroy zeroes Engine's
 * game state and clears its running flag.
 */
package app.display;

import unnamed.AppLifecycle;

public final class Bootstrap implements AppLifecycle 
{
	public static Bootstrap instance;
	public Engine engine;
	
	public final void start() 
	{
		instance = this;
		engine = new Engine(this);
	}
	
	public final void pause() 
	{
	}
	
	public final void destroy() 
	{
		Engine.gameState = 0;
		Engine.running = false;
	}
}
