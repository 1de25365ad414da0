/*
 * Keeps one handler per name, made by getInstance on first request and reused afterwards, so
 * callers sharing a name post to the same looper. With isMainThread the handler targets the main
 * looper and no thread starts. isCurrentThread lets callers choose between posting and running
 * inline.
 */
package pdf.reader.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Background threading shared by all callers that use the same name.
 */
public final class BackgroundThread {

	public static Map<String, BackgroundThread> instances;

	public final HandlerThread thread;
	public final Handler handler;
	public final String name;
	public final boolean isMainThread;

	public BackgroundThread(String name, boolean isMainThread) {

		this.name = name;
		this.isMainThread = isMainThread;

		if (isMainThread) {
			thread = null;
			handler = new Handler(Looper.getMainLooper());

		} else {
			thread = new HandlerThread(name);
			thread.start();
			handler = new Handler(thread.getLooper());
		}

	}

	static public BackgroundThread getInstance(String name, boolean isMainThread) {

		if (instances == null)
			instances = new HashMap<String, BackgroundThread>();

		BackgroundThread instance = instances.get(name);

		// A later call with an existing name returns that instance and ignores its isMainThread
		// argument.
		if (instance != null)
			return instance;

		instance = new BackgroundThread(name, isMainThread);
		instances.put(name, instance);
		return instance;

	}

	public boolean isCurrentThread() {

		Looper looper = Looper.myLooper();
		Looper mine = isMainThread ? Looper.getMainLooper() : thread != null ? thread.getLooper() : null;
		return looper == mine;
	}

}
