/*
 * Runs one checkout end to end under Robolectric against an in-process CheckoutServer. It writes
 * two small photo files, sets up the network and upload Service, and initialises a
 * WagCheckoutContext with the server's auth URL. It then uploads the photos and waits for the
 * batch to end, and finally posts the cart with a location. Callbacks and results only go to
 * standard output and nothing is asserted, so the test fails only when something throws.
 */
package example;

import android.app.Application;
import android.location.Location;

import com.veltatia.walgreen.appathon.sdk.CustomerInfo;
import com.veltatia.walgreen.appathon.sdk.RemoteCart;
import com.veltatia.walgreen.appathon.sdk.UploadStatus;
import com.veltatia.walgreen.appathon.sdk.UploadStatusListener;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContext;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContextException;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContextFactory;
import com.veltatia.walgreen.appathon.sdk.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import stubs.CheckoutServer;

/**
 * An app's checkout, against the stand-in server: mvn -B test -Dtest=CheckoutExample
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {

	@Test
	public void checkout() throws Throwable {
		// Port 0 takes a free port, and 20 comes back as uploadLimit in the auth reply; the server
		// must verify with the key the library signs with, or auth answers err 401.
		CheckoutServer server = new CheckoutServer(0, 20, CheckoutServer.DEFAULT_KEY);
		File folder = Files.createTempDirectory("photos").toFile();
		ArrayList<File> photos = new ArrayList<File>();
		for (String name : new String[] { "beach.jpg", "party.png" }) {
			File photo = new File(folder, name);
			Files.write(photo.toPath(), ("the photo " + name).getBytes("UTF-8"));
			photos.add(photo);
		}

		// Android's part
		Application application = RuntimeEnvironment.getApplication();
		AndroidHost.connectNetwork(application);
		AndroidHost.provideUploadService(application);

		WagCheckoutContext context = WagCheckoutContextFactory.createContext(application);
		// sUploadUrls is a static array, so pointing slot 0 at this server's /upload stays in
		// effect for anything else run later in the same JVM.
		Constants.sUploadUrls[0] = server.baseUrl() + "/upload";
		context.init("AFF-1", "API-KEY", server.baseUrl() + "/auth", new CustomerInfo("Ada", "Lovelace", "ada@example.com", "555-0100"),
				"PUB-1", "PG-1", WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1.0");

		// A count of one lets either onComplete or onCancelUpload release the wait below,
		// whichever ends the batch.
		final CountDownLatch batchEnded = new CountDownLatch(1);
		context.setUploadProgressListener((progress, file) -> System.out.printf("progress %s: %.0f%%%n", file.getName(), progress));
		context.setUploadStatusListener(new UploadStatusListener() {
			public void onSuccess(File file) {
				System.out.println("uploaded " + file.getName());
			}

			public void onError(WagCheckoutContextException e, File file) {
				System.out.println("error on " + file + ": " + e.getErrorCode() + " " + e.getMessage());
			}

			public void onComplete(ArrayList<UploadStatus> statuses) {
				for (UploadStatus status : statuses)
					System.out.println("status " + status.getFile().getName() + ": " + status.getStatusCode());
				batchEnded.countDown();
			}

			public void onCancelUpload() {
				batchEnded.countDown();
			}
		});
		context.uploadImages(photos);
		// The await's boolean result is ignored: if no callback arrives within 30 seconds, the run
		// still goes on to postCart.
		batchEnded.await(30, TimeUnit.SECONDS);
		// Sent only after the batch has ended, standing in for the disconnect Android would
		// deliver when the Service stops.
		AndroidHost.uploadServiceStopped(application);

		System.out.println("local cart: " + context.getLocalCart().getImages() + ", at most " + context.getLocalCart().getMaxCartSize());

		Location location = new Location("gps");
		location.setLatitude(41.88);
		location.setLongitude(-87.63);
		RemoteCart cart = context.postCart(location);
		System.out.println("checkout URL: " + cart.getCheckoutUrl());
		System.out.println("status: " + cart.getStatus() + ", cookies: " + cart.getCookies());

		context.destroy();
		server.stop();
	}
}
