/*
 * Runs the selection canvas loop on its own thread for the launcher.
 */
package unnamed;

final class StartupTask implements Runnable
{
private final Launcher launcher;

StartupTask(Launcher midlet)
{
	this.launcher = midlet;
}

public final void run()
{
	Launcher.getCanvas().start(launcher);
}

}
