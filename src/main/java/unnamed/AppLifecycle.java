/*
 * Contract for a handler the launcher starts, pauses and destroys.
 */
package unnamed;

public interface AppLifecycle
{

void start();
void destroy();
void pause();

}
