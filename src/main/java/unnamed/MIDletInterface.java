package unnamed;

/**
 * The MIDlet lifecycle that each handler's MainMidlet bridge implements.
 */
public interface MIDletInterface
{

void startApp();
void pauseApp();
/**
 * As in MIDlet.destroyApp: true means the app cannot refuse to be destroyed.
 */
void destroyApp(boolean unconditional);

}
