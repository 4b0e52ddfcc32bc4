/*
 * get starts a single daemon thread running run, which accepts one connection at a time and hands
 * it to answer. Callers register activities with addWindow, removeWindow and setFocusedWindow, and
 * the windows map is the lock shared with the server thread, so a command never sees a
 * half-updated list.
 */
package com.cyrerix.SugarDrone.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewDebug;

import com.cyrerix.SugarDrone.SocratesApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the Hierarchy Viewer tool inspect the app's activity windows (debug builds only): a server
 * on localhost port 4939 that answers one command per connection. "LIST" gives a
 * "<window hash> <title>" line per window and then "DONE."; "GET_FOCUS" gives the line of the
 * focused window; any other command ("DUMP <hash>", "CAPTURE <hash> <view>", ...) is run by the
 * platform's ViewDebug on the window with that hash.
 */
public class ViewServer implements Runnable {
	private static final int PORT = 4939;
	private static ViewServer server;

	/**
	 * LinkedHashMap so LIST reports windows in the order they were added; keyed by decor view, so
	 * adding the same activity again only replaces its title.
	 */
	private final Map<View, String> windows = new LinkedHashMap<View, String>();
	private View focusedWindow;

	public static synchronized ViewServer get(Context context) {
		if (server == null) {
			server = new ViewServer();
			Thread thread = new Thread(server, "ViewServer");
			thread.setDaemon(true);
			thread.start();
		}
		return server;
	}

	public void addWindow(Activity activity) {
		synchronized (windows) {
			windows.put(activity.getWindow().getDecorView(), String.valueOf(activity.getTitle()));
		}
	}

	public void removeWindow(Activity activity) {
		View window = activity.getWindow().getDecorView();
		synchronized (windows) {
			windows.remove(window);
			if (focusedWindow == window) {
				focusedWindow = null;
			}
		}
	}

	public void setFocusedWindow(Activity activity) {
		synchronized (windows) {
			focusedWindow = activity.getWindow().getDecorView();
		}
	}

	@Override
	public void run() {
		try {
			ServerSocket serverSocket = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
			while (true) {
				Socket client = serverSocket.accept();
				try {
					answer(client);
				} catch (Exception e) {
					SocratesApp.log("ViewServer: " + e);
				} finally {
					client.close();
				}
			}
		} catch (IOException e) {
			SocratesApp.log("ViewServer stopped: " + e);
		}
	}

	private void answer(Socket client) throws Exception {
		String request = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024).readLine();
		if (request == null) {
			return;
		}
		// At most three parts: command, window hash, then the rest as parameters; a bare unknown
		// command has no hash and gets an empty reply.
		String[] parts = request.split(" ", 3);
		OutputStream out = client.getOutputStream();
		StringBuilder reply = new StringBuilder();
		// Held through the reflective dispatch too, so window changes wait until a command
		// finishes.
		synchronized (windows) {
			if (parts[0].equalsIgnoreCase("LIST")) {
				for (Map.Entry<View, String> window : windows.entrySet()) {
					reply.append(hash(window.getKey())).append(' ').append(window.getValue()).append('\n');
				}
				reply.append("DONE.\n");
			} else if (parts[0].equalsIgnoreCase("GET_FOCUS")) {
				if (focusedWindow != null) {
					reply.append(hash(focusedWindow)).append(' ').append(windows.get(focusedWindow));
				}
				reply.append('\n');
			} else if (parts.length > 1) {
				for (View window : windows.keySet()) {
					if (hash(window).equals(parts[1])) {
						// The method is not public, so it is looked up and made accessible; it
						// writes its answer straight to out, and reply stays empty on this path.
						Method dispatch = ViewDebug.class.getDeclaredMethod("dispatchCommand", View.class, String.class, String.class, OutputStream.class);
						dispatch.setAccessible(true);
						dispatch.invoke(null, window, parts[0], parts.length > 2 ? parts[2] : "", out);
						break;
					}
				}
			}
		}
		out.write(reply.toString().getBytes("UTF-8"));
		out.flush();
	}

	private static String hash(View window) {
		// e.g. identity hash 1096822080 becomes "41602d40"; other commands must send it exactly,
		// in lower case, to match.
		return Integer.toHexString(System.identityHashCode(window));
	}
}
