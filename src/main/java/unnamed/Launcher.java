/*
 * A MIDlet that creates two handlers and the selection canvas, shows the canvas and runs the
 * selection on a new thread. startHandler derives basePath from the chosen index and langFile from
 * the language code, then starts the chosen handler and marks the launcher started. After that,
 * lifecycle calls are forwarded to that handler. The static helpers prefix class names, record
 * stores, resources and settings with basePath.
 */
package unnamed;

import app.game.GameRunner;

import app.display.Bootstrap;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Launcher extends MIDlet
{

private static AppLifecycle current;
private static MIDlet midlet;	
private static String basePath, langFile;
private static LanguageSelectCanvas canvas;
/**
 * Lifecycle calls are forwarded only after startHandler has run.
 */
private boolean started;
private static AppLifecycle[] handlers = new AppLifecycle[2];

public Launcher()
{
	midlet = this;
	handlers[0] = new GameRunner();
	handlers[1] = new Bootstrap();
	canvas = new LanguageSelectCanvas();
}


protected void startApp()
{
	if (!started)
	{
		Display.getDisplay(this).setCurrent(canvas);
		(new Thread(new StartupTask(this))).start();
	}
}

protected void destroyApp(boolean unconditional)
{
	if (started) current.destroy();
}

protected void pauseApp()
{
	if (started) current.pause();
}

public static Display getDisplay()
{
	return Display.getDisplay(midlet);
}

/**
 * With basePath "a", the name "Foo" resolves to "a.Foo".
 */
public static Class loadClass(String className)
{
	try
	{
		return Class.forName(basePath + '.' + className);
	}
	catch (Throwable t)
	{
		// Rethrows the original exception unchecked, so the return is never reached.
		sneakyThrow(t);
		return null;
	}
}

public static RecordStore openRecordStore(String name, boolean createIfNecessary)
{
	try
	{
		return RecordStore.openRecordStore(basePath + name, createIfNecessary);
	}
	catch (Throwable t)
	{
		sneakyThrow(t);
		return null;
	}
}

/**
 * "//x" becomes "/x"; both "/x" and "x" map to "/a/x" when basePath is "a".
 */
public static InputStream getResourceStream(String name)
{
	if (name != null && name.startsWith("//")) name = name.substring(1);
	String fullPath = null;
	if (name.startsWith("/")) fullPath = '/' + basePath + name;
	else fullPath = '/' + basePath + '/' + name;
	return midlet.getClass().getResourceAsStream(fullPath);
}

public static String readSetting(String name)
{
	if (name.equals("ms-multiLang")) return langFile;
	String ret = null;
	// A handler-prefixed property wins over the plain one.
	String prefixedName = basePath + '-' + name;
	ret = midlet.getAppProperty(prefixedName);
	if (ret != null) return ret;
	return midlet.getAppProperty(name);
}

public static String getSystemProperty(String name)
{
	String prefixedName = basePath + '-' + name;
	return System.getProperty(prefixedName);
}

public static void quit()
{
	midlet.notifyDestroyed();
}

public static boolean requestPlatform(String uri)
{
	try
	{
		return midlet.platformRequest(uri);
	}
	catch (Throwable t)
	{
		sneakyThrow(t);
		return false;
	}
}

public final void startHandler(Object[] args)
{
	// Path 1 with "fr" gives basePath "b" and "fr.dat"; "en" maps to "lang.dat".
	int path = ((Integer)args[0]).intValue();
	String lang = (String)args[1];
	
	// set basePath: handler packages and resource folders are named a, b, ...
	basePath = new String(new char[]{(char)('a'+path),});
	// set langFile.
	langFile = (lang.equals("en") ? "lang" : lang) + ".dat";
	
	current = handlers[path];
	try
	{
		current.start();
	}
	catch (Throwable t)
	{
		throw new RuntimeException(t.toString());
	}
	finally
	{
		// Runs even when start fails.
		started = true;
	}
}

static LanguageSelectCanvas getCanvas()
{
	return canvas;
}

/**
 * The cast to T is unchecked, so checked exceptions escape without a throws clause.
 */
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
{
	throw (T)t;
}

}
