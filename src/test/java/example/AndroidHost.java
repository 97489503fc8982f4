/*
 * Plays Android's part for the checkout library under Robolectric. connectNetwork makes the
 * ConnectivityManager report a connected Wi-Fi network. provideUploadService builds
 * WagPrintService and registers its binder, so a bindService call for that component gets
 * onServiceConnected straight away. uploadServiceStopped then sends every bound connection a
 * disconnect. The methods share only the Application's Robolectric shadow: provideUploadService
 * must run before anything binds the Service, and uploadServiceStopped after the uploads end.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltatia.walgreen.appathon.sdk.core.WagPrintService;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's part, played under Robolectric: the network state and the upload Service's life.
 */
public final class AndroidHost {

	private AndroidHost() {
	}

	public static void connectNetwork(Application application) {
		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates the Service and hands its binder to whoever binds it. */
	public static void provideUploadService(Application application) {
		WagPrintService service = Robolectric.buildService(WagPrintService.class).create().get();
		ShadowApplication shadowApplication = shadowOf(application);
		shadowApplication.setComponentNameAndServiceForBindService(new ComponentName(application, WagPrintService.class), service.onBind(null));
		shadowApplication.setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** Android disconnects a started Service once it stops; Robolectric does not. */
	public static void uploadServiceStopped(Application application) {
		// Looping over a copy lets a connection unbind inside onServiceDisconnected without
		// changing the list being walked.
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(application).getBoundServiceConnections()))
			connection.onServiceDisconnected(new ComponentName(application, WagPrintService.class));
	}
}
