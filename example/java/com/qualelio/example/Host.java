package com.qualelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualelio.android.intf.HttpClient;
import com.qualelio.stub.StubHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the Android host's part under Robolectric: runs the main looper while the SDK's background
 * requests finish, and starts each activity that the SDK asks for. Used by the example's runner and
 * by the tests.
 */
public class Host {

	public final StubHost stubs;
	public final List<Activity> activities = new ArrayList<Activity>();
	private final Map<Activity, ActivityController<?>> running = new HashMap<Activity, ActivityController<?>>();
	private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<ShadowActivity.PermissionsRequest>();

	public Host() throws Exception {
		stubs = StubHost.start();
	}

	public void close() {
		stubs.stop();
	}

	/** Starts an activity as the system would, and keeps it for later pumps. */
	public <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		T activity = controller.get();
		activities.add(activity);
		running.put(activity, controller);
		return activity;
	}

	/**
	 * Runs the main looper until the SDK has been quiet for a while: background tasks finish,
	 * their results are posted, and each activity started meanwhile is started in turn.
	 */
	@SuppressWarnings("unchecked")
	public void pump() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 60000;
		while (System.currentTimeMillis() < end) {
			// a request still running or queued in the background (AsyncTask or HttpClient)
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| working(AsyncTask.THREAD_POOL_EXECUTOR) || working(HTTP_CLIENT_EXECUTOR);
			shadowOf(Looper.getMainLooper()).idle();
			for (Activity activity : new ArrayList<Activity>(activities)) {
				busy |= allowPermissions(activity);
				ActivityController<?> finished = activity.isFinishing() ? running.remove(activity) : null;
				if (finished != null) {
					// a finished activity is destroyed, as the system does
					finished.pause().stop().destroy();
					busy = true;
				}
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					try {
						start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					busy = true;
				}
			}
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 300) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("the SDK was still busy after 60 s");
	}

	private static final Executor HTTP_CLIENT_EXECUTOR = httpClientExecutor();

	private static Executor httpClientExecutor() {
		try {
			Field field = HttpClient.class.getDeclaredField("executor");
			field.setAccessible(true);
			return (Executor) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean working(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getTaskCount() != pool.getCompletedTaskCount();
	}

	/** Answers an activity's new permission request as a user tapping "allow" on each. */
	private boolean allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || !answered.add(request)) {
			return false;
		}
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	/** The dialog on top, or null. */
	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** A view of a dialog, found by its resource name as the SDK looks it up. */
	@SuppressWarnings("unchecked")
	public static <V extends View> V view(Dialog dialog, String idName) {
		int id = dialog.getContext().getResources().getIdentifier(idName, "id",
				dialog.getContext().getPackageName());
		return (V) dialog.findViewById(id);
	}

	/** A view of an activity, found by its resource name. */
	@SuppressWarnings("unchecked")
	public static <V extends View> V view(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return (V) activity.findViewById(id);
	}

	public void click(Dialog dialog, String idName) {
		view(dialog, idName).performClick();
		pump();
	}

	public void type(Dialog dialog, String idName, String text) {
		((TextView) view(dialog, idName)).setText(text);
	}
}
