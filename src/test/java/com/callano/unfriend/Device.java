package com.callano.unfriend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.startup.AppInitializer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.callano.unfriend.db.AppDatabase;
import com.callano.unfriend.worker.CheckWorker;
import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a device, for the tests and the start command: the
 * Facebook web stand-in (stubs/facebook-web) in its own process, the manifest's providers, the
 * login cookie that Facebook's page would set, and the main looper turning while work runs.
 */
public final class Device {
    private static final String[] HOSTS = {"https://facebook.com", "https://touch.facebook.com",
            "https://www.facebook.com", "https://web.facebook.com"};
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static Process standIn;

    /** Starts the stand-in once for this JVM, serving the given data file. */
    public static void serve(Path data) throws Exception {
        if (standIn == null) {
            String keys = System.getProperty("stand.in") + "/key.p12";
            standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/facebook-web/FacebookWeb.java", data.toString(), keys, "changeit").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        }
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                if (tries > 300 || !standIn.isAlive())
                    throw new IllegalStateException("the Facebook web stand-in did not start", notYet);
                Thread.sleep(100);
            }
        }
    }

    /** Creates the manifest's content providers, as Android does before the app runs. */
    public static void boot() {
        // A device names the app's process after its package; Robolectric leaves the name out, and
        // WorkManager runs work only in the app's own process.
        context().getApplicationInfo().processName = context().getPackageName();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.callano.unfriend.androidx-startup");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.callano.unfriend.com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.callano.unfriend.FacebookInitProvider");
    }

    /** What Facebook's login page leaves behind: the c_user cookie of the account. */
    public static void login(String account) {
        for (String host : HOSTS)
            CookieManager.getInstance().setCookie(host, "c_user=" + account);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Turns the main looper until done, as a device would while background work runs. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            if (tries > 1500)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one background check as WorkManager does, to its end. */
    public static WorkInfo.State check() throws InterruptedException {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CheckWorker.class);
        WorkManager workManager = WorkManager.getInstance(context());
        workManager.enqueue(request);
        idleUntil(() -> info(workManager.getWorkInfoById(request.getId())).getState().isFinished());
        return info(workManager.getWorkInfoById(request.getId())).getState();
    }

    /** Every check that WorkManager was given has run to its end, a periodic one once. */
    public static boolean checksRan() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context());
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        return background(() -> {
            for (String id : specs.getAllWorkSpecIds()) {
                WorkSpec spec = specs.getWorkSpec(id);
                if (spec.state == WorkInfo.State.RUNNING || (spec.isPeriodic() ? spec.getPeriodCount() == 0 : !spec.state.isFinished()))
                    return false;
            }
            return true;
        });
    }

    /** Runs a database call off the main thread, where Room allows it. */
    public static <T> T background(Callable<T> call) {
        try {
            return EXECUTOR.submit(call).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the singletons that outlive an app, so the next one starts as a new process would. */
    public static void reset() {
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (database != null)
            database.close();
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }

    static void write(Path file, String... lines) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    private static <T> T info(com.google.common.util.concurrent.ListenableFuture<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
