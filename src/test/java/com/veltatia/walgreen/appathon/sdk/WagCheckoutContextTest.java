package com.veltatia.walgreen.appathon.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.veltatia.walgreen.appathon.sdk.WagCheckoutContext.EnvironmentType;
import com.veltatia.walgreen.appathon.sdk.html5.LocalCartImpl;
import com.veltatia.walgreen.appathon.sdk.util.Constants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.AndroidHost;
import stubs.CheckoutServer;

@RunWith(RobolectricTestRunner.class)
public class WagCheckoutContextTest {

	private static final CustomerInfo CUSTOMER = new CustomerInfo("Ada", "Lovelace", "ada@example.com", "555-0100");

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private CheckoutServer mServer;
	private Application mApplication;
	private WagCheckoutContext mContext;
	private final Recorder mEvents = new Recorder();

	interface Call {
		void run() throws Throwable;
	}

	@Before
	public void setUp() throws Throwable {
		mServer = new CheckoutServer(0, 4, CheckoutServer.DEFAULT_KEY);
		mApplication = RuntimeEnvironment.getApplication();
		AndroidHost.connectNetwork(mApplication);
		AndroidHost.provideUploadService(mApplication);
		Constants.sUploadUrls[0] = mServer.baseUrl() + "/upload";
		mContext = WagCheckoutContextFactory.createContext(mApplication);
		mContext.setUploadStatusListener(mEvents);
		mContext.setUploadProgressListener(mEvents);
	}

	/** Leaves no initialised singleton behind: destroy, initialising first where needed. */
	@After
	public void tearDown() throws Throwable {
		AndroidHost.connectNetwork(mApplication);
		try {
			mContext.destroy();
		} catch (WagCheckoutContextException e) {
			init();
			mContext.destroy();
		}
		mServer.stop();
	}

	private boolean init() throws WagCheckoutContextException {
		return initAt(mServer.baseUrl() + "/auth");
	}

	private boolean initAt(String url) throws WagCheckoutContextException {
		return mContext.init("AFF-1", "API-KEY", url, CUSTOMER, "PUB-1", "PG-1", EnvironmentType.DEVELOPMENT, "2.0");
	}

	private static void assertCode(int code, Call call) throws Throwable {
		try {
			call.run();
			fail("expected " + code);
		} catch (WagCheckoutContextException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	private File photo(String name) throws Exception {
		File file = mFolder.newFile(name);
		Files.write(file.toPath(), ("bytes of " + name).getBytes("UTF-8"));
		return file;
	}

	private ArrayList<File> photos(String... names) throws Exception {
		ArrayList<File> files = new ArrayList<File>();
		for (String name : names)
			files.add(photo(name));
		return files;
	}

	/** Uploads and waits for the given number of onComplete or onCancelUpload calls. */
	private void upload(List<File> files, int ends) throws Throwable {
		mContext.uploadImages(new ArrayList<File>(files));
		mEvents.awaitEnds(ends);
		AndroidHost.uploadServiceStopped(mApplication);
	}

	private void disconnectNetwork() {
		shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void createContextNeedsAnApplicationAndKeepsOneContext() throws Throwable {
		assertCode(923, () -> WagCheckoutContextFactory.createContext(null));
		assertSame(mContext, WagCheckoutContextFactory.createContext(mApplication));
	}

	@Test
	public void initWithEnvironmentChecksArgumentsThenNetwork() throws Throwable {
		assertCode(912, () -> mContext.init("AFF-1", "", CUSTOMER, null, null, EnvironmentType.PRODUCTION, null));
		assertCode(913, () -> mContext.init(null, "API-KEY", CUSTOMER, null, null, EnvironmentType.PRODUCTION, null));
		assertCode(914, () -> mContext.init("AFF-1", "API-KEY", CUSTOMER, null, null, null, null));
		disconnectNetwork();
		assertCode(924, () -> mContext.init("AFF-1", "API-KEY", CUSTOMER, null, null, EnvironmentType.PRODUCTION, null));
		assertNull(mContext.getLocalCart());
	}

	@Test
	public void initWithServerUrlGivesTheLocalCart() throws Throwable {
		assertCode(915, () -> initAt(null));
		assertTrue(init());
		assertEquals(4, mContext.getLocalCart().getMaxCartSize());
		assertTrue(mContext.getLocalCart().getImages().isEmpty());
		assertCode(904, this::init);
	}

	@Test
	public void initFailsOnServerErrorsAndCanBeTriedAgain() throws Throwable {
		CheckoutServer otherKey = new CheckoutServer(0, 4, "another key");
		try {
			assertCode(906, () -> initAt(otherKey.baseUrl() + "/auth"));
		} finally {
			otherKey.stop();
		}
		assertCode(910, () -> initAt(otherKey.baseUrl() + "/auth"));
		// the cart step's reply has no landingUrl, the upload step's is not JSON
		assertCode(910, () -> initAt(mServer.baseUrl() + "/landing"));
		assertCode(901, () -> initAt(mServer.baseUrl() + "/upload?name=a.json"));
		disconnectNetwork();
		assertCode(924, this::init);
		AndroidHost.connectNetwork(mApplication);
		assertTrue(init());
	}

	@Test
	public void localCartListsAndRemovesImages() throws Throwable {
		init();
		File beach = photo("beach.jpg");
		upload(Collections.singletonList(beach), 1);
		LocalCart cart = mContext.getLocalCart();
		assertEquals(Collections.singletonList(beach), cart.getImages());
		cart.removeImages(new ArrayList<File>(Collections.singletonList(beach)));
		assertTrue(cart.getImages().isEmpty());

		// a relative path is found in the cart too
		ArrayList<File> relative = new ArrayList<File>(Collections.singletonList(new File("target/relative.jpg")));
		Files.write(relative.get(0).toPath(), new byte[] { 1 });
		upload(relative, 1);
		mEvents.mLog.clear();
		mContext.uploadImages(new ArrayList<File>(relative));
		assertEquals(Arrays.asList("error 907 relative.jpg", "error 921 null", "complete"), mEvents.mLog);
		mContext.deleteImages(relative);
		assertTrue(cart.getImages().isEmpty());
	}

	@Test
	public void uploadSendsEachPhotoAndFillsTheCart() throws Throwable {
		init();
		ArrayList<File> files = photos("beach.jpg", "party.png");
		upload(files, 1);
		assertEquals(Arrays.asList("progress beach.jpg 0", "progress beach.jpg 100", "success beach.jpg",
				"progress party.png 0", "progress party.png 100", "success party.png", "complete beach.jpg=0 party.png=0"), mEvents.mLog);
		LocalCartImpl cart = (LocalCartImpl) mContext.getLocalCart();
		assertEquals(2, cart.getImages().size());
		for (File file : files) {
			try (InputStream in = new URL(cart.getLocalCartImageMap().get(file.getAbsolutePath())).openStream()) {
				assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
			}
		}
		// a second batch binds the service again
		upload(photos("hill.jpeg"), 1);
		assertEquals(3, cart.getImages().size());
	}

	@Test
	public void uploadRejectsBadBatches() throws Throwable {
		mContext.uploadImages(photos("early.jpg"));
		init();
		mContext.uploadImages(null);
		mContext.uploadImages(new ArrayList<File>());
		mContext.uploadImages(photos("1.jpg", "2.jpg", "3.jpg", "4.jpg", "5.jpg", "6.jpg"));
		mContext.uploadImages(photos("cat.gif"));
		assertEquals(Arrays.asList("error 905 null", "error 916 null", "error 917 null", "error 919 null",
				"error 920 cat.gif", "error 921 null", "complete"), mEvents.mLog);
	}

	@Test
	public void uploadKeepsToTheCartLimitAndSkipsCartPhotos() throws Throwable {
		init();
		ArrayList<File> files = photos("1.jpg", "2.jpg", "3.jpg", "4.jpg", "5.jpg");
		upload(files, 1);
		assertTrue(mEvents.mLog.contains("error 903 5.jpg"));
		assertEquals(4, mContext.getLocalCart().getImages().size());
		mEvents.mLog.clear();
		mContext.uploadImages(new ArrayList<File>(files.subList(0, 1)));
		assertEquals(Arrays.asList("error 907 1.jpg", "error 921 null", "complete"), mEvents.mLog);
	}

	@Test
	public void uploadReportsABusyServiceAFailedFileAndNoNetwork() throws Throwable {
		init();
		File later = photo("later.jpg");
		mEvents.mDuringBatch = () -> mContext.uploadImages(new ArrayList<File>(Collections.singletonList(later)));
		upload(photos("first.jpg"), 2);
		assertTrue(mEvents.mLog.containsAll(Arrays.asList("error 918 null", "complete later.jpg=1", "success first.jpg", "complete first.jpg=0")));

		mEvents.mLog.clear();
		Constants.sUploadUrls[0] = mServer.baseUrl() + "/nowhere";
		upload(photos("refused.jpg"), 1);
		assertEquals(Arrays.asList("progress refused.jpg 0", "progress refused.jpg 100", "error 909 refused.jpg",
				"complete refused.jpg=1"), mEvents.mLog);

		mEvents.mLog.clear();
		disconnectNetwork();
		mContext.uploadImages(photos("offline.jpg"));
		assertEquals(Arrays.asList("error 924 null", "complete offline.jpg=1"), mEvents.mLog);
	}

	@Test
	public void cancelUploadsStopsAfterTheCurrentFile() throws Throwable {
		assertCode(905, mContext::cancelUploads);
		init();
		mContext.cancelUploads();
		assertEquals(Arrays.asList("cancel"), mEvents.mLog);
		mEvents.awaitEnds(1);

		mEvents.mLog.clear();
		mEvents.mDuringBatch = mContext::cancelUploads;
		upload(photos("sent.jpg", "unsent.jpg"), 1);
		assertEquals(Arrays.asList("progress sent.jpg 0", "progress sent.jpg 100", "success sent.jpg",
				"error 908 unsent.jpg", "cancel"), mEvents.mLog);
	}

	@Test
	public void deleteImagesDropsCartAndWaitingPhotos() throws Throwable {
		assertCode(905, () -> mContext.deleteImages(new ArrayList<File>()));
		init();
		ArrayList<File> files = photos("kept.jpg", "dropped.jpg");
		mEvents.mDuringBatch = () -> mContext.deleteImages(new ArrayList<File>(files.subList(1, 2)));
		upload(files, 1);
		assertEquals(files.subList(0, 1), mContext.getLocalCart().getImages());
		assertTrue(mEvents.mLog.contains("complete dropped.jpg=2 kept.jpg=0"));

		mContext.deleteImages(new ArrayList<File>(files.subList(0, 1)));
		assertTrue(mContext.getLocalCart().getImages().isEmpty());

		// before the service connects, a waiting photo leaves the queue
		shadowOf(mApplication).setBindServiceCallsOnServiceConnectedDirectly(false);
		ArrayList<File> early = photos("early.jpg", "gone.jpg");
		mContext.uploadImages(new ArrayList<File>(early));
		mContext.deleteImages(new ArrayList<File>(early.subList(1, 2)));
		shadowOf(Looper.getMainLooper()).idle();
		mEvents.awaitEnds(1);
		assertEquals(early.subList(0, 1), mContext.getLocalCart().getImages());
	}

	@Test
	public void postCartGivesTheCheckoutPage() throws Throwable {
		assertCode(905, () -> mContext.postCart(null));
		init();
		assertCode(911, () -> mContext.postCart(null));
		upload(photos("beach.jpg"), 1);
		Location location = new Location("gps");
		location.setLatitude(41.88);
		location.setLongitude(-87.63);

		RemoteCart cart = mContext.postCart(location);
		assertEquals("SUCCESS", cart.getStatus());
		assertNull(cart.getErrorCode());
		assertTrue(cart.getCookies().get(0).startsWith("cart="));
		try (InputStream in = new URL(cart.getCheckoutUrl()).openStream()) {
			String page = new String(in.readAllBytes(), "UTF-8");
			assertTrue(page, page.contains("/photos/") && page.contains("beach.jpg") && page.contains("Ada Lovelace"));
		}
		// the token is spent: one sign-in again and retry, once only
		RemoteCart retried = mContext.postCart(location);
		assertEquals("SUCCESS", retried.getStatus());
		assertNotEquals(cart.getCheckoutUrl(), retried.getCheckoutUrl());
		RemoteCart refused = mContext.postCart(location);
		assertEquals("1007", refused.getErrorCode());
		assertNull(refused.getCheckoutUrl());

		// with no location given, the current one is read and its update request ended
		shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		mContext.postCart(null);
		assertTrue(shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void destroyLetsANewContextStart() throws Throwable {
		assertCode(905, mContext::destroy);
		init();
		mContext.destroy();
		assertCode(905, mContext::destroy);
		mContext = WagCheckoutContextFactory.createContext(mApplication);
		assertTrue(init());
	}

	/** Writes each callback as a line; onComplete lists statuses sorted by name. */
	static final class Recorder implements UploadStatusListener, UploadProgressListener {
		final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
		private final Semaphore mEnds = new Semaphore(0);
		volatile Call mDuringBatch;
		private volatile Throwable mFailure;

		void awaitEnds(int ends) throws Throwable {
			assertTrue("batch did not end", mEnds.tryAcquire(ends, 20, TimeUnit.SECONDS));
			if (mFailure != null)
				throw mFailure;
		}

		public void onProgress(double progress, File file) {
			mLog.add("progress " + file.getName() + " " + Math.round(progress));
			Call call = mDuringBatch;
			mDuringBatch = null;
			try {
				if (call != null)
					call.run();
			} catch (Throwable e) {
				mFailure = e;
			}
		}

		public void onSuccess(File file) {
			mLog.add("success " + file.getName());
		}

		public void onError(WagCheckoutContextException e, File file) {
			mLog.add("error " + e.getErrorCode() + " " + (file == null ? null : file.getName()));
		}

		public void onComplete(ArrayList<UploadStatus> statuses) {
			List<String> names = new ArrayList<String>();
			for (UploadStatus status : statuses)
				names.add(" " + status.getFile().getName() + "=" + status.getStatusCode());
			Collections.sort(names);
			mLog.add("complete" + String.join("", names));
			mEnds.release();
		}

		public void onCancelUpload() {
			mLog.add("cancel");
			mEnds.release();
		}
	}
}
