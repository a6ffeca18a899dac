/*
 * Drives the app's activities by hand under Robolectric: launch prepares the device and opens the
 * first activity, exec turns one command into a touch, key or device change, and step advances the
 * main looper and keeps a back stack of activity controllers in line with the activities the app
 * starts and finishes. screen renders the top activity, a live dialog, a new toast and a new SMS
 * as text, keeping the last ones reported in fields so each is printed once. The start test loops
 * over lines from standard input, while other tests call launch, exec, until and waitFor on their
 * own instance.
 */
package com.belbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belbevo.Framework.Config;
import com.belbevo.Stage.Root;
import com.google.zxing.client.android.CaptureActivity;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: does the host's part of a phone for the app under Robolectric, and no more. It gives
 * the device a connected Wi-Fi on this machine, opens the launcher activity, follows the activities
 * the app starts and hands back their results, and takes a user's input as lines on standard input.
 * After each line it prints the screen. Robolectric's SmsManager stands for the phone's radio, and
 * the start reports each text message it takes as sent. Run through JUnitCore (see README); tests
 * drive it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /** One activity on the back stack, with the request code it was started for. */
    static class Entry
    {
        ActivityController<? extends Activity> controller;
        Intent intent;
        /**
         * -1 when the activity was not started for a result; close hands a result back only for
         * codes of zero or more.
         */
        int requestCode;
        /** The result of an activity this one started, handed over when this one is on top again. */
        Runnable result;
    }

    /**
     * Activities from bottom to top; top() reads the last entry.
     */
    final List<Entry> stack = new ArrayList<>();
    /**
     * Each activity class opened, in order; entries are only ever added.
     */
    final List<Class<?>> opened = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    PrintStream out = System.out;
    /**
     * Toast count at the last screen(), so each toast is reported once.
     */
    int toasts;
    /**
     * Network id last joined by joinEnabledNetwork, -1 until one is, so the same enabled network
     * is not joined again on every step.
     */
    int joined = -1;
    /**
     * The SMS last reported by screen() and the one whose sent report step() last fired; both are
     * compared by identity with Robolectric's last sent message.
     */
    ShadowSmsManager.TextSmsParams sms;
    ShadowSmsManager.TextSmsParams sent;

    @Test
    public void start() throws Exception
    {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading standard input on its own thread lets the loop below keep the device's clock
        // running while no line arrives; at end of input it queues quit so the loop ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    lines.put(line);
                }
            }
            catch (Exception e)
            {
            }
            lines.add("quit");
        });
        // A daemon thread, so a read still blocked on standard input does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        launch();
        out.println(screen());
        while (true)
        {
            // With no line within 50 ms the device gets 50 ms of time, and the screen is printed
            // again only if the top activity changed, so an idle app prints nothing.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null)
            {
                Activity before = top();
                step(50);
                if (top() != before)
                {
                    out.println(screen());
                }
                continue;
            }
            // Also stops once the last activity has closed, since nothing is left to act on.
            if (line.trim().equals("quit") || top() == null)
            {
                break;
            }
            // A bad line, such as an unknown view id, prints its exception and the loop goes on.
            try
            {
                exec(line);
            }
            catch (Exception e)
            {
                out.println("! " + e);
            }
            out.println(screen());
        }
    }

    /**
     * Sets the device's Wi-Fi and opens the launcher activity; with the system property QR_CODE it
     * opens Root with that extra instead, as an outside scanner app starts it with the code it read.
     */
    public void launch()
    {
        // The device's Wi-Fi is on and connected with a loopback address, on the network GameZone
        // with id 1.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try
        {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        setNetwork("GameZone", 1, NetworkInfo.State.CONNECTED);
        // The device's player plays any file it is given, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The device's accelerometer, whose values the "accel" line feeds in.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity the package declares for the launcher intent; get(0) throws if it
        // declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        if (System.getProperty("WEB_API") != null)
        {
            // The web API root the app starts with, in place of its maker's: http://127.0.0.1:PORT/api/
            Config.ROOT_NEW_API_URL = System.getProperty("WEB_API");
            Config.ROOT_OLD_API_URL = Config.ROOT_NEW_API_URL + "api/";
        }
        String qrCode = System.getProperty("QR_CODE");
        main = qrCode != null ? new Intent().putExtra("QR_CODE", qrCode).setClassName(app, Root.class.getName())
                : main.setClassName(app, launcher.activityInfo.name);
        // Request code -1, so the first activity hands no result to anyone; step(0) then runs what
        // its creation posted and follows any activity it starts at once.
        open(main, -1);
        step(0);
    }

    /** When the app enables a configured network to connect to it, the device joins that network. */
    private void joinEnabledNetwork()
    {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        // Joins only when the flag passed with the enable is true, the network differs from the
        // one joined last and Wi-Fi is on; the stored SSID's double quotes are removed before it
        // becomes the connection's SSID.
        if (enabled != null && enabled.second && enabled.first != joined && wifi.isWifiEnabled())
        {
            joined = enabled.first;
            setNetwork(shadowOf(wifi).getWifiConfiguration(joined).SSID.replace("\"", ""), joined, NetworkInfo.State.CONNECTED);
        }
    }

    /** The network the device's Wi-Fi is on, and the broadcast that says so. */
    private void setNetwork(String ssid, int networkId, NetworkInfo.State state)
    {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID(ssid);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(networkId);
        // DetailedState.valueOf(state.name()) works because CONNECTED and DISCONNECTED, the states
        // passed here, exist in DetailedState too.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // A sticky broadcast, so a receiver the app registers later still gets the current network
        // state when it registers.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    public Activity top()
    {
        // Null once the stack is empty, which start() takes as the app having closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper for ms of the device's time, then follows started and finished activities. */
    public void step(long ms)
    {
        // idleFor moves the device's clock forward by ms and runs each task due by then; step(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        joinEnabledNetwork();
        // The sent intent fires once per new message, since sent remembers the one already
        // handled; with no SMS yet both are null and nothing fires.
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (last != sent && last.getSentIntent() != null)
        {
            try
            {
                last.getSentIntent().send(app, Activity.RESULT_OK, null);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        sent = last;
        // Repeats until a pass changes nothing, because opening or closing an activity and idling
        // the looper can make the app start or finish further activities.
        for (boolean changed = true; changed && !stack.isEmpty(); )
        {
            changed = false;
            // Each call takes the next pending start from the current top, so starts are followed
            // one per pass.
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null)
            {
                open(started.intent, started.requestCode);
                changed = true;
            }
            // Walks from the top down so removing entry i leaves the indexes still to check
            // unchanged; an activity finishing beneath the top is closed too.
            for (int i = stack.size() - 1; i >= 0; i--)
            {
                if (stack.get(i).controller.get().isFinishing())
                {
                    close(i);
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits ms of real time, with the device's clock and looper going along. */
    public void waitFor(long ms) throws InterruptedException
    {
        // Example: waitFor(100) runs about five rounds of a 20 ms sleep and 20 ms of device time,
        // so both clocks move by about the same amount.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
            step(20);
        }
    }

    /** Waits until the screen shows text, up to ms of real time; returns the screen. */
    public String until(String text, long ms) throws InterruptedException
    {
        String screen = screen();
        // When ms runs out the returned screen may lack text, so callers check it themselves.
        for (long end = System.currentTimeMillis() + ms; !screen.contains(text) && System.currentTimeMillis() < end; )
        {
            waitFor(100);
            screen = screen();
        }
        return screen;
    }

    /** Starts the app and goes through the guide to Root, as a user would. */
    public static Start toRoot() throws Exception
    {
        Start s = new Start();
        s.launch();
        s.until("== Guide", 5000);
        s.exec("page guidePages 2");
        return s;
    }

    /** Picks the GameZone named tv in Root's list and logs in on the Login that opens. */
    public void connectAndLogIn(String tv, String id, String password) throws Exception
    {
        // The wait only makes sure a row shows tv; the tap always goes to item 0.
        until("txtRow: " + tv, 15000);
        exec("item mainListView 0");
        until("== Login", 15000);
        logIn(id, password);
    }

    /** Logs in on the Login shown, until Root is back. */
    public void logIn(String id, String password) throws Exception
    {
        exec("type txtID " + id);
        exec("type txtPassword " + password);
        exec("tap btnLogin");
        until("== Root", 15000);
    }

    private void open(Intent intent, int requestCode)
    {
        // An intent that no activity of the app resolves is only printed and opens nothing.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null)
        {
            out.println("(outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> cls;
        try
        {
            cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        // An activity of the same class already on top gets an intent with
        // FLAG_ACTIVITY_SINGLE_TOP through onNewIntent instead of a new instance.
        if (top() != null && top().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
        {
            stack.get(stack.size() - 1).controller.newIntent(intent);
            return;
        }
        if (top() != null)
        {
            // Follows Android's order: the old top pauses, setup creates, starts and resumes the
            // new one, and only then does the one beneath stop.
            stack.get(stack.size() - 1).controller.pause();
        }
        opened.add(cls);
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent);
        stack.add(entry);
        entry.controller.setup();
        if (stack.size() > 1)
        {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    private void close(int index)
    {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        // The entry is already removed, so index equals size exactly when it was the top.
        boolean wasTop = index == stack.size();
        entry.controller.pause();
        // A result goes to the entry just below when this one was started for a result; it is
        // stored rather than delivered, since the caller gets onActivityResult when it is on top
        // again.
        if (entry.requestCode >= 0 && index > 0)
        {
            ShadowActivity gone = shadowOf(activity);
            Entry caller = stack.get(index - 1);
            int code = gone.getResultCode();
            Intent data = gone.getResultIntent();
            // Code and data are read now, before destroy, and captured by the lambda.
            caller.result = () -> shadowOf(caller.controller.get()).callOnActivityResult(entry.requestCode, code, data);
        }
        // Only a closed top brings back the one beneath: it gets its pending result first, then
        // restarts and resumes, and the closed activity stops and is destroyed last.
        if (wasTop && !stack.isEmpty())
        {
            Entry below = stack.get(stack.size() - 1);
            if (below.result != null)
            {
                below.result.run();
                below.result = null;
            }
            below.controller.restart().resume();
        }
        entry.controller.stop().destroy();
    }

    /** Carries out one line of user input. */
    public void exec(String line) throws Exception
    {
        // At most three words, so the last keeps its spaces: "type txtID a b" sets the text "a b".
        String[] w = line.trim().split("\\s+", 3);
        Activity a = top();
        switch (w[0])
        {
            case "tap":
                find(w[1]).performClick();
                break;
            case "touch":
                touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                touch(MotionEvent.ACTION_UP, w[1], w[2]);
                break;
            case "drag":
                // Example: "drag 0 0 90 90" sends DOWN at 0,0, then nine MOVEs at 10,10 through
                // 90,90, then UP at 90,90.
                String[] d = line.trim().split("\\s+");
                float x1 = Float.parseFloat(d[1]), y1 = Float.parseFloat(d[2]), x2 = Float.parseFloat(d[3]), y2 = Float.parseFloat(d[4]);
                for (int i = 0; i < 10; i++)
                {
                    touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, "" + (x1 + (x2 - x1) * i / 9), "" + (y1 + (y2 - y1) * i / 9));
                }
                touch(MotionEvent.ACTION_UP, d[3], d[4]);
                break;
            case "down":
                touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, w[1], w[2]);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, w[1], w[2]);
                break;
            case "accel":
                SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                String[] v = line.trim().split("\\s+");
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .setValues(new float[] {Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3])}).build());
                break;
            case "keys":
                List<View> fields = new ArrayList<>();
                collect(a.getWindow().getDecorView(), fields);
                for (View field : fields)
                {
                    // The text after the word keys is appended to the focused edit field, keeping
                    // what it holds, whereas type replaces the text.
                    if (field instanceof EditText && field.isFocused())
                    {
                        ((EditText) field).append(line.trim().substring(4).trim());
                    }
                }
                break;
            case "home":
                // Like leaving by home and coming back after ms: the top activity pauses and stops
                // while time runs, then restarts and resumes.
                Entry shown = stack.get(stack.size() - 1);
                shown.controller.pause().stop();
                waitFor(Long.parseLong(w[1]));
                shown.controller.restart().resume();
                break;
            case "type":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(w[1]);
                int n = Integer.parseInt(w[2]);
                // The row's view is built by the adapter, so the click listener gets a view,
                // position and id as with a real click.
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
                break;
            case "page":
                ((ViewPager) find(w[1])).setCurrentItem(Integer.parseInt(w[2]));
                break;
            case "back":
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "menu":
                // A fresh menu each time, filled by the activity's own create and prepare
                // callbacks before item n is chosen.
                RoboMenu menu = new RoboMenu(a);
                a.onCreateOptionsMenu(menu);
                a.onPrepareOptionsMenu(menu);
                a.onOptionsItemSelected(menu.getItem(Integer.parseInt(w[1])));
                break;
            case "dialog":
                // Everything after dialog is joined back into one button text, so texts of several
                // words work; matching ignores case.
                dialogButton(w.length > 2 ? w[1] + " " + w[2] : w[1]).performClick();
                break;
            case "wait":
                waitFor(Long.parseLong(w[1]));
                break;
            case "wifi":
                // The phone's Wi-Fi switch; off leaves the network it was on.
                ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(w[1].equals("on"));
                if (w[1].equals("off"))
                {
                    setNetwork(WifiManager.UNKNOWN_SSID, -1, NetworkInfo.State.DISCONNECTED);
                }
                break;
            case "camera":
                CaptureActivity.m_sFrameFile = w[1];
                break;
            case "sim":
                // A SIM card with this IMSI in the phone's radio, which has an IMEI; no IMSI takes the SIM out.
                TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                shadowOf(phone).setSubscriberId(w.length > 1 ? w[1] : null);
                shadowOf(phone).setDeviceId("860000000000001");
                break;
            case "shot":
                try (FileOutputStream file = new FileOutputStream(w[1]))
                {
                    frame(true).compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                break;
            default:
                out.println("? tap <id> | touch <x> <y> | drag <x1> <y1> <x2> <y2> | down|move|up <x> <y> | type <id> <text>"
                        + " | keys <text> | item <list id> <n> | page <pager id> <n> | back | menu <n> | dialog <button>"
                        + " | wait <ms> | home <ms> | accel <x> <y> <z> | wifi on|off | camera <file.png> | sim [imsi]"
                        + " | shot <file.png> | quit");
        }
        // Every command is followed by step(0), so tasks it posted run and activities it starts or
        // finishes are followed before the screen is printed.
        step(0);
    }

    private void touch(int action, String x, String y)
    {
        // The finger lands on what the screen shows: the app's surfaces are drawn.
        frame(false);
        long now = SystemClock.uptimeMillis();
        // Coordinates are window pixels sent to the decor view, as a touch the window receives;
        // the down time and event time are both now.
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        top().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The window as the screen shows it: a SurfaceView's place shows what the app draws on its
     * surface, as the device's compositor does, and the views that come after it stay on top.
     * Unless all, only the surfaces and what lies over them are drawn.
     */
    private Bitmap frame(boolean all)
    {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without all the bitmap stays transparent except for the surfaces and what covers them.
        if (all)
        {
            root.draw(canvas);
        }
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View surface : views)
        {
            // Each shown SurfaceView is drawn in place, then, for it and each ancestor, every
            // shown sibling later in the parent, since later children draw over earlier ones.
            if (surface instanceof SurfaceView)
            {
                drawAt(surface, canvas);
                for (View v = surface; v.getParent() instanceof ViewGroup; v = (View) v.getParent())
                {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++)
                    {
                        if (parent.getChildAt(i).isShown())
                        {
                            drawAt(parent.getChildAt(i), canvas);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    private static void drawAt(View v, Canvas canvas)
    {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        canvas.save();
        // View.draw paints in the view's own coordinates, so the canvas is moved to the view's
        // place in the window and restored afterwards.
        canvas.translate(at[0], at[1]);
        v.draw(canvas);
        canvas.restore();
    }

    /** The view with this id name in the showing dialog, else in the top activity. */
    public View find(String name)
    {
        // A live dialog is searched first because it covers the activity, so an id found in both
        // is taken from the dialog.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = showing(dialog) ? dialog.findViewById(id) : null;
        v = v != null ? v : top().findViewById(id);
        if (v == null)
        {
            throw new IllegalArgumentException("no view " + name);
        }
        return v;
    }

    /** Whether the dialog shows over a live activity (a window left by a closed one is gone). */
    private static boolean showing(Dialog dialog)
    {
        if (dialog == null || !dialog.isShowing())
        {
            return false;
        }
        Context c = dialog.getContext();
        // Unwraps context wrappers until an activity turns up; a dialog whose context leads to no
        // activity counts as showing.
        while (c instanceof ContextWrapper && !(c instanceof Activity))
        {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // A dialog left by a destroyed activity, such as a screen closed while loading, is thus
        // neither described nor searched.
        return !(c instanceof Activity) || !((Activity) c).isDestroyed();
    }

    private Button dialogButton(String text)
    {
        // Takes the first shown button in tree order whose text matches; this uses the latest
        // dialog without the showing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (View v : views)
        {
            if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text))
            {
                return (Button) v;
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    private static void collect(View v, List<View> views)
    {
        // A hidden view is skipped with its whole subtree; views are listed parent before
        // children.
        if (!v.isShown())
        {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                collect(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    /** What the user sees: the activity, its texts and buttons, a dialog and a new toast. */
    public String screen()
    {
        StringBuilder s = new StringBuilder();
        Activity a = top();
        if (a == null)
        {
            return "== (the app has closed)";
        }
        s.append("== ").append(a.getClass().getSimpleName()).append('\n');
        describe(a.getWindow().getDecorView(), s);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (showing(dialog))
        {
            s.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), s);
        }
        // Toasts and SMS appear only when new since the last screen(), so printing the screen
        // twice reports each once.
        if (ShadowToast.shownToastCount() != toasts)
        {
            toasts = ShadowToast.shownToastCount();
            s.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != sms)
        {
            sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            s.append("-- sms to ").append(sms.getDestinationAddress()).append(": ").append(sms.getText()).append('\n');
        }
        return s.toString();
    }

    private void describe(View root, StringBuilder s)
    {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views)
        {
            // Only ids whose top byte is 0x7f are looked up as names; any other view counts as
            // having no id.
            String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : "";
            if (v instanceof TextView && (!id.isEmpty() || ((TextView) v).getText().length() > 0))
            {
                // EditText is tested before Button, since both are TextViews; a text view with
                // neither id nor text gets no line.
                String kind = v instanceof EditText ? "edit" : v instanceof Button ? "button" : "text";
                s.append(kind).append(id.isEmpty() ? "" : " " + id).append(": ").append(((TextView) v).getText()).append('\n');
            }
            else if (v instanceof WebView)
            {
                s.append("web ").append(id).append(": ").append(((WebView) v).getUrl()).append('\n');
            }
            else if (v instanceof ListView)
            {
                s.append("list ").append(id).append(": ").append(((ListView) v).getCount()).append(" items\n");
            }
            else if (!id.isEmpty() && !(v instanceof ViewGroup))
            {
                s.append(v.getClass().getSimpleName()).append(' ').append(id).append('\n');
            }
        }
    }
}
