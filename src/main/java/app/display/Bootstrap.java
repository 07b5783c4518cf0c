package app.display;

import unnamed.GameModule;

/**
 * Module entry that creates the engine.
 */
public final class Bootstrap implements GameModule 
{
	public static Bootstrap instance;
	public Engine engine;
	
	public final void init() 
	{
		instance = this;
		engine = new Engine(this);
	}
	
	public final void pause() 
	{
	}
	
	public final void destroy() 
	{
		// Resets state before stopping the engine loop.
		Engine.setState(0);
		Engine.running = false;
	}
}
