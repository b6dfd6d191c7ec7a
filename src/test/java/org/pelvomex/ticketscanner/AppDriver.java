/*
 * A JUnit rule: before sets up the server and the Model binding, and after stops the server. start
 * and next build activities through Robolectric's setup. waitFor, pause and settle move the paused
 * main looper on while real background threads keep running. login and signedInMain chain these
 * helpers to walk through the screens. prefs, count and request read back what the app stored in
 * preferences and the database, and what the server holds.
 */
package org.pelvomex.ticketscanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.pelvomex.ticketscanner.activities.LoadTicketsActivity;
import org.pelvomex.ticketscanner.activities.LoginActivity;
import org.pelvomex.ticketscanner.activities.MainActivity;
import org.pelvomex.ticketscanner.model.DbOpener;
import org.pelvomex.ticketscanner.model.Model;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ticketcontrol.TicketControlServer;

/**
 * Runs the app as its users do under Robolectric: the stand-in ticket-control server on a loopback
 * port with stubs/server/event.json, and one Model service that every activity binds to.
 */
public class AppDriver extends ExternalResource {
    public Application app;
    public TicketControlServer server;
    public String url;
    private final int pageSize;

    public AppDriver(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A relative path, resolved against the test run's working directory.
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(Paths.get("stubs/server/event.json")), StandardCharsets.UTF_8)) {
            server = new TicketControlServer(TicketControlServer.readEvent(reader), pageSize);
        }
        // Port 0 lets the server pick a free port; the number that start returns completes the
        // URL.
        url = "http://127.0.0.1:" + server.start(0);
        Model model = Robolectric.buildService(Model.class).create().get();
        // Every bindService to the Model component now gets this one binder, so all activities in
        // a test share one Model.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Model.class), model.onBind(null));
    }

    @Override
    protected void after() {
        stop();
    }

    /**
     * Public so a test can take the server down before the rule ends; an IOException becomes an
     * AssertionError, which fails the test.
     */
    public void stop() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds, while background
     * tasks go on.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second deadline. The condition is checked before any task runs, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs one task, then checks again, so the wait ends right after the task that made
            // the condition true. On an idle looper it sleeps 2 ms so background threads can post.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Lets the main looper's clock run on, for delayed posts, animations and layout.
     */
    public static void pause(long millis) {
        // Tasks due within the advanced time run; pause(0) runs only those due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives background tasks a second to end, running the main looper's tasks as they fall due.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            pause(0);
        }
    }

    public <T extends Activity> T start(Class<T> activityClass) {
        // setup runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(activityClass, new Intent(app, activityClass)).setup().get();
    }

    /**
     * The activity that the given one started last, now running.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test unless the started intent names the expected class; that same intent,
        // extras included, then builds the activity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Answers yes to the dialog shown last.
     */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause(0);
    }

    public LoginActivity login(String code) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.baseurl, url);
        type(login, R.id.code, code);
        click(login, R.id.authorize);
        // The authorize button being enabled again is taken as the end of the login request.
        waitFor("login", () -> login.findViewById(R.id.authorize).isEnabled());
        return login;
    }

    /**
     * Logs in at checkpoint 1, loads every ticket and opens the main screen.
     */
    public MainActivity signedInMain() {
        // After login the app opens MainActivity, which moves on to ticket loading once a token is
        // stored, as StartTest checks.
        LoadTicketsActivity load = next(next(login("1111"), MainActivity.class), LoadTicketsActivity.class);
        View nextScreen = load.findViewById(R.id.nextScreen);
        // Both the next-screen button and the TICKETSSYNCED flag must show before going on.
        waitFor("all tickets", () -> nextScreen.getVisibility() == View.VISIBLE && prefs().getBoolean("TICKETSSYNCED", false));
        nextScreen.performClick();
        MainActivity main = next(load, MainActivity.class);
        waitFor("sync", () -> ((android.widget.TextView) main.findViewById(R.id.syncStatusLabel)).length() > 0);
        return main;
    }

    public SharedPreferences prefs() {
        // The same file StartTest writes TOKEN into and signedInMain reads TICKETSSYNCED from.
        return app.getSharedPreferences("PREFS2", Context.MODE_PRIVATE);
    }

    public int count(String sql, String... args) {
        try (DbOpener db = new DbOpener(app); Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row, so the query must yield a row, as a
            // COUNT(*) does; the database and cursor close on return.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * A request to the server as another device would make it; returns the body.
     */
    public String request(String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // Sends the token in the same X-TC-Token header the app's repository sets; a null token
        // sends no header.
        if (token != null) connection.setRequestProperty("X-TC-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for an error status, so only successful
        // bodies are returned.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
