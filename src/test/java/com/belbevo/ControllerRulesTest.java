/*
 * Checks controller pieces directly under Robolectric: layout XML parsed into ConfigureUI, key bit
 * packing, TouchController's scaling and finger tracking, button hits in an offset UIView, label
 * and progress mask drawing, storage sizes, sensor packets and module unzipping. The touch tests
 * set the static Config.VIEW_WIDTH and VIEW_HEIGHT themselves, since their expected layout units
 * follow from those sizes. The sensor test wires AiwiProtocol to Phone, an in-memory connection.
 * There, receive queues one framed command and blocks until the protocol's reader thread has
 * drained it and waits again, and write records every outgoing frame for last to read back.
 */
package com.belbevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import com.belbevo.AiwiPacket.AiwiPacketSendKey;
import com.belbevo.AiwiPacket.SensorRaw;
import com.belbevo.AiwiPacket.Touch;
import com.belbevo.Connection.AiwiConnection;
import com.belbevo.Connection.RUdpConnection;
import com.belbevo.Framework.Config;
import com.belbevo.Framework.FileManager;
import com.belbevo.Framework.TouchController;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Layout.ConfigureUIHandler;
import com.belbevo.Layout.LOButton;
import com.belbevo.Layout.LOImage;
import com.belbevo.Layout.LOLabel;
import com.belbevo.Layout.LOSlideUnlock;
import com.belbevo.Layout.LOView;
import com.belbevo.Protocol.AiwiProtocol;
import com.belbevo.UI.UIButton;
import com.belbevo.UI.UILabel;
import com.belbevo.UI.UIProgressMask;
import com.belbevo.UI.UISlideUnlock;
import com.belbevo.UI.UIView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules the controller's jobs rest on, called as the app calls them, without the app running. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest
{
    /**
     * The Robolectric application, passed wherever the code under test wants a Context.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Feeds the stream to a namespace-aware SAX parser, with ConfigureUIHandler filling a new
     * ConfigureUI; parser errors are not caught here, so they fail the calling test.
     */
    static ConfigureUI parse(InputStream xml) throws Exception
    {
        ConfigureUI config = new ConfigureUI();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(xml, new ConfigureUIHandler(config));
        return config;
    }

    @Test
    public void layoutParsesScenesViewsAndControls() throws Exception
    {
        // The path is relative, so the test needs the project folder as its working directory.
        ConfigureUI config = parse(new FileInputStream("stubs/module/ConfigureUI.xml"));
        assertEquals("DemoPad 1.0", config.id + " " + config.mainVersion + "." + config.subVersion);
        // Scene 1 opens sub view 2; scene 2 names none and reads null.
        assertEquals("2", config.sceneDict.get("1").subViewId);
        assertNull(config.sceneDict.get("2").subViewId);
        LOView pad = config.mainViewDict.get("1");
        assertEquals(640, pad.width);
        assertEquals(10, pad.childs.size());
        LOLabel title = (LOLabel) pad.childs.get(0);
        // textAlign holds a Paint.Align ordinal and fontStyle a Typeface style, so LEFT compares
        // as 0 and BOLD as 1.
        assertEquals(Paint.Align.LEFT.ordinal(), title.textAlign);
        assertEquals(Typeface.BOLD, title.fontStyle);
        assertEquals("logo.png", ((LOImage) pad.childs.get(2)).src);
        LOButton next = (LOButton) pad.childs.get(6);
        // One string checks three fields at once: button type 4, launching scene 2, drawn with
        // next.png.
        assertEquals("4 2 next.png", next.type + " " + next.launchSceneId + " " + next.normalSrc);
        LOSlideUnlock slide = (LOSlideUnlock) pad.childs.get(9);
        assertEquals("10 360 460", slide.start_x + " " + slide.unlockLength + " " + slide.endLength);
        assertEquals("bar.png", config.subViewDict.get("2").barBackground);
        assertEquals(2, config.subViewDict.get("2").childs.size());
        // Texts are looked up by language code first and key second.
        assertEquals("Page 2", config.localizationDict.get("ENU").get("Page"));

        // Controls only count inside a view, texts only inside a language; bad numbers take the
        // defaults, and a layout without an id gets none.
        config = parse(new ByteArrayInputStream(("<ConfigureUI version='2'><UIButton id='1'/>"
                + "<UIMainView id='5' width='x'><UIButton id='3' x='1.5'/></UIMainView><UIImage id='2'/>"
                + "<Localization key='k' text='t'/></ConfigureUI>").getBytes(StandardCharsets.UTF_8)));
        assertNull(config.id);
        assertNull(new ConfigureUI(config).id);
        // mainVersion keeps the attribute as text, so version='2' reads as the string "2".
        assertEquals("2", config.mainVersion);
        LOView view = config.mainViewDict.get("5");
        assertEquals(0, view.width);
        assertEquals(1, view.childs.size());
        LOButton button = (LOButton) view.childs.get(0);
        // id 3 is read; x='1.5' is no whole number and falls back to 0, like width='x' above; type
        // 0 and launchSceneId -1 are the untouched defaults.
        assertEquals("3 0 0 -1", button.id + " " + button.x + " " + button.type + " " + button.launchSceneId);
        // allMatch is true on an empty map too, so the line requires only that no language holds a
        // text, not that no language exists.
        assertTrue(config.localizationDict.values().stream().allMatch(texts -> texts.isEmpty()));
    }

    @Test
    public void keysPackOneBitEach() throws Exception
    {
        // The ids set next fill the packet's header fields ahead of the key mask.
        AiwiPacketSendKey keys = new AiwiPacketSendKey(app);
        keys.moduleId = 7;
        keys.sceneId = 2;
        keys.viewId = 8194;
        keys.setKeyStatus(0, true);
        keys.setKeyStatus(9, true);
        keys.setKeyStatus(31, true);
        // 32 and -1 lie outside key bits 0..31; the mask read below shows they set nothing.
        keys.setKeyStatus(32, true);
        keys.setKeyStatus(-1, true);
        // The packet is little-endian: an int module id, two shorts for scene and view, then the
        // key mask at offset 8, for 4 + 2 + 2 + 4 = 12 bytes.
        ByteBuffer b = keys.array().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(12, b.capacity());
        assertEquals("7 2 8194", b.getInt(0) + " " + b.getShort(4) + " " + b.getShort(6));
        // Bit 31 makes the mask negative: 1 + 512 + (1 << 31) is -2147483135 as an int.
        assertEquals(1 | 1 << 9 | 1 << 31, b.getInt(8));
        keys.setKeyStatus(31, false);
        assertEquals(1 | 1 << 9, keys.array().order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        keys.reset();
        // No byte order is set here because zero reads the same either way.
        assertEquals(0, keys.array().getInt(8));
    }

    @Test
    public void touchesScaleToLayoutUnits() throws Exception
    {
        // The 320x470 screen over a 640x940 layout: half size both ways.
        Config.VIEW_WIDTH = 640;
        Config.VIEW_HEIGHT = 940;
        List<String> seen = new ArrayList<>();
        // The override records each delivered touch; coordinates are cast to int, so 200.0 logs as
        // 200.
        TouchController touches = new TouchController(app)
        {
            @Override
            public void onAvailableTouch(ArrayList<Touch> list)
            {
                for (Touch t : list)
                {
                    seen.add((int) t.x + "," + (int) t.y + " " + t.phase + " " + t.tapCount);
                }
            }
        };
        // Sensitivity counts in layout units, so on this half-size screen 20 units is 10 pixels.
        touches.setSensitivity(20);
        touches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0), null);
        touches.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 105, 50, 0), null);
        // This event lies 20 and 10 pixels from the start, 40 and 20 layout units, well past 20,
        // so it is sent as (240, 120).
        touches.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 120, 60, 0), null);
        touches.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 120, 60, 0), null);
        // A move shorter than the sensitivity (10 of 20 units) is not sent; a lift far from where
        // the finger went down is no tap.
        assertEquals(Arrays.asList("200,100 TOUCH_BEGIN 1", "240,120 TOUCH_MOVE 1", "240,120 TOUCH_ENDED 0"), seen);
    }

    @Test
    public void fiveFingersAndACancelledGesture() throws Exception
    {
        // Config's sizes are static fields, so this test sets them itself rather than relying on
        // test order.
        Config.VIEW_WIDTH = 640;
        Config.VIEW_HEIGHT = 940;
        StringBuilder held = new StringBuilder();
        TouchController touches = new TouchController(app)
        {
            @Override
            public void onAvailableTouch(ArrayList<Touch> list)
            {
                // Each callback appends one digit, and the eight digits expected below match the
                // eight events, so the expectation also requires exactly one callback per event.
                held.append(list.stream().filter(t -> t.phase != Touch.TouchPhase.TOUCH_ENDED).count());
            }
        };
        touches.dispatchTouchEvent(inARow(MotionEvent.ACTION_DOWN, 1), null);
        for (int n = 1; n < 5; n++)
            touches.dispatchTouchEvent(inARow(MotionEvent.ACTION_POINTER_DOWN | n << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n + 1), null);
        // Index 4 of 5 is the finger that went down last, at x = 240.
        touches.dispatchTouchEvent(inARow(MotionEvent.ACTION_POINTER_UP | 4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5), null);
        // The cancel event lists the four fingers still down.
        touches.dispatchTouchEvent(inARow(MotionEvent.ACTION_CANCEL, 4), null);
        // A fresh ACTION_DOWN after the cancel reuses pointer id 0.
        touches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0), null);
        // Fingers held after each event: five go down, the fifth lifts, the cancel ends the other
        // four, and a new finger is then the only one held.
        assertEquals("12345401", held.toString());
    }

    /** count fingers held along a line, the first at (40, 200). */
    static MotionEvent inARow(int action, int count)
    {
        float[] xy = new float[2 * count];
        for (int i = 0; i < count; i++)
        {
            // Fingers are 50 apart, at x = 40, 90, 140, 190 and 240.
            xy[2 * i] = 40 + 50 * i;
            xy[2 * i + 1] = 200;
        }
        return fingers(action, xy);
    }

    /**
     * Builds a multi-finger event from x,y pairs. Pointer ids equal list positions, so a finger
     * keeps its id across events as long as those before it stay listed. An odd trailing value is
     * dropped by the halving.
     */
    static MotionEvent fingers(int action, float... xy)
    {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The remaining obtain arguments are meta state, button state, x and y precision, device
        // id, edge flags, source and flags, all 0 except the two precisions of 1.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void secondFingerHoldsAButtonInAViewOffTheOrigin() throws Exception
    {
        // Only the button's state is checked, so its callbacks, like the view's below, do nothing.
        UIButton button = new UIButton(new LOButton())
        {
            public void onTouchBegan(UIButton b, MotionEvent e) {}
            public void onTouchMoved(UIButton b, MotionEvent e) {}
            public void onTouchEnded(UIButton b, MotionEvent e) {}
            public void onExecute(UIButton b) {}
        };
        // At the origin these four numbers make a 100 by 30 box whether they mean corners or
        // sizes.
        button.setRect(0, 0, 100, 30);
        UIView view = new UIView(app, new ConfigureUI())
        {
            public void onButtonTouchBegan(UIButton b, MotionEvent e) {}
            public void onButtonTouchMoved(UIButton b, MotionEvent e) {}
            public void onButtonTouchEnded(UIButton b, MotionEvent e) {}
            public void onTriggerSlideUnlock(UISlideUnlock s) {}
            public void onButtonExecute(UIButton b) {}
        };
        // View.layout takes left, top, right and bottom: a 320 by 70 strip starting 400 down.
        view.layout(0, 400, 320, 470);
        view.addObject(button);
        // One finger rests outside the button; a second presses it and moves on it.
        view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 200, 100));
        // The first finger at (200, 100) is above the strip's top of 400. The second finger's y of
        // 410 is 10 inside the strip, within the button's 30 rows once the view's top of 400 is
        // taken off.
        MotionEvent press = fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 100, 50, 410);
        view.onTouchEvent(press);
        assertEquals(UIButton.ButtonState.PRESSED, button.getState());
        // onTouchEvent must leave the caller's event as it was: pointer 1 still reads 410.
        assertEquals(410, press.getY(1), 0);
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 200, 100, 60, 415));
        // A move of 10 across and 5 down while held turns PRESSED into SMOOTHING.
        assertEquals(UIButton.ButtonState.SMOOTHING, button.getState());
    }

    @Test
    public void centeredLabelKeepsItsPiecesInside() throws Exception
    {
        LOLabel layout = new LOLabel();
        // 1 is Paint.Align.CENTER's ordinal, since textAlign holds ordinals.
        layout.textAlign = 1;
        UILabel label = new UILabel(layout);
        label.setText("a#b");
        label.setRect(0, 0, 200, 64);
        List<Float> baselines = new ArrayList<>();
        // Only drawText is overridden, keeping each call's baseline, and the bare Canvas has no
        // bitmap behind it. "a#b" yields two drawn pieces, with baselines 24 apart and the second
        // on the bottom edge at 64.
        label.onDraw(new Canvas()
        {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                baselines.add(y);
            }
        });
        // Room for four lines of size 16: the first piece is padded down, the next follows it.
        assertEquals(Arrays.asList(40f, 64f), baselines);
    }

    @Test
    public void progressMaskShownAgainKeepsItsType() throws Exception
    {
        UIProgressMask mask = new UIProgressMask(app)
        {
            public void onButtonClick(int button) {}
        };
        // The type is set first; hiding and showing again must not bring back a spinner for it.
        mask.setProgressType(UIProgressMask.PROGRESS_TYPE.DIALOG_BUTTON_OK);
        mask.setVisibility(View.INVISIBLE);
        mask.setVisibility(View.VISIBLE);
        for (int i = 0; i < mask.getChildCount(); i++)
        {
            // Children other than ProgressBars pass whatever their visibility; any ProgressBar
            // must be GONE.
            assertTrue(!(mask.getChildAt(i) instanceof ProgressBar) || mask.getChildAt(i).getVisibility() == View.GONE);
        }
    }

    @Test
    public void systemSizesPastTwoGigabytes()
    {
        // 2,200,000 blocks of 4096 bytes (8593 MB), 600,000 of them free (2343 MB).
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2200000, 600000, 600000);
        // Blocks are 4096 bytes: 2,200,000 × 4096 = 9,011,200,000 bytes, past the int range, and
        // dividing by 1,048,576 gives 8593.75, kept as 8593.
        assertEquals(8593, FileManager.TotalMemory());
        // 600,000 × 4096 = 2,457,600,000 bytes, also past the int range, gives 2343.75 and so 2343
        // MB.
        assertEquals(2343, FileManager.FreeMemory());
        // 6250 is both 8593 − 2343 and the 1,600,000 busy blocks in whole MB, so either way of
        // working it out passes.
        assertEquals(6250, FileManager.BusyMemory());
    }

    /** The phone's protocol with no Root and no network: frames come from the test, sends are kept. */
    static class Phone extends AiwiProtocol implements AiwiConnection
    {
        /**
         * Frames queued by receive; the reader thread takes them one at a time in read.
         */
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Every frame written, as a copy; a CopyOnWriteArrayList lets last iterate while the
         * protocol's threads may still add.
         */
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        /**
         * The frame being read; it starts empty, so the first read takes a frame.
         */
        ByteBuffer reading = ByteBuffer.allocate(0);
        /**
         * The thread running startWork; receive polls its state, so it must be set and started
         * before the first receive.
         */
        Thread work;

        Phone()
        {
            // Points the protocol's connection at this object, so its reads and writes come here
            // instead of to a network.
            aiwiConnection = this;
        }

        /** Feeds frames to the read loop and waits until it has handled them all. */
        void receive(int command, byte[] data) throws Exception
        {
            // The frame is little-endian: one byte 0x83, an int 9, an int 0, the command byte at
            // offset 1 + 4 + 4 = 9, the data length at 10 and the data from 14; last relies on the
            // same offsets.
            frames.add(ByteBuffer.allocate(14 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x83)
                    .putInt(9).putInt(0).put((byte) command).putInt(data.length).put(data).array());
            // take() parks the reader in WAITING, so an empty queue with the reader waiting means
            // it is back for the next frame. While the thread is still NEW or RUNNABLE, the loop
            // keeps sleeping in 10 ms steps.
            while (!frames.isEmpty() || work.getState() != Thread.State.WAITING)
            {
                Thread.sleep(10);
            }
        }

        /** The data of the last frame sent with this command. */
        ByteBuffer last(int command)
        {
            byte[] frame = null;
            for (byte[] f : sent)
            {
                // Keeps the last match; with none, frame stays null and the wrap below throws.
                // f[9] is a signed byte, so command must be 0..127 to match.
                frame = f[9] == command ? f : frame;
            }
            // slice makes the data start at index 0 with capacity equal to the data length, so
            // absolute gets and capacity() see the data alone.
            return ByteBuffer.wrap(frame, 14, frame.length - 14).slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        public boolean connect()
        {
            return true;
        }

        public boolean isConnected()
        {
            return true;
        }

        public void close()
        {
        }

        public void write(byte[] data, int offset, int length, boolean isReliable)
        {
            // Copies the given range, so later reuse of the protocol's buffer leaves recorded
            // frames unchanged.
            sent.add(Arrays.copyOfRange(data, offset, offset + length));
        }

        public RUdpConnection.ConnectionType getConnectionType()
        {
            return null;
        }

        public void read(byte[] data, byte command) throws Exception
        {
            // Fills data byte by byte across frame boundaries, so one call may span frames and one
            // frame may serve several calls; the command argument is not used.
            for (int i = 0; i < data.length; i++)
            {
                if (!reading.hasRemaining())
                {
                    // take() blocks until receive queues another frame; that wait is the WAITING
                    // state receive looks for.
                    reading = ByteBuffer.wrap(frames.take());
                }
                data[i] = reading.get();
            }
        }

        /**
         * The protocol's event callbacks do nothing here; the test judges the protocol only by the
         * frames it writes.
         */
        public void onMsgNotify(short major, short minor, String text)
        {
        }

        public void onSetupView(ConfigureUI config, int module, short scene, short view, BitSet flags)
        {
        }

        public void onSetupSensor(short frequency, byte type, int mergeCount)
        {
        }

        public void onSetupTouch(byte type, short sensitivity)
        {
        }

        public void onLoadModule(int module, int version, byte lang)
        {
        }

        public void onSendGameModuleError(int error)
        {
        }

        public void onQueryCurrentLayout()
        {
        }

        public void onCloseTextInput(int id)
        {
        }

        public void onPopTextInput(byte type, int id)
        {
        }

        public void onDidConnectToHost(int result, String message)
        {
        }

        public void onAiwiConsoleQuitGame()
        {
        }

        public void onAiwiConsoleClose()
        {
        }

        public void onWeakNetworkNotification(int level)
        {
        }
    }

    static SensorRaw raw(float x, float y, float z)
    {
        SensorRaw r = new SensorRaw();
        r.x = x;
        r.y = y;
        r.z = z;
        return r;
    }

    @Test
    public void sensorReadingsPackAsTheGameZoneAsks() throws Exception
    {
        Phone phone = new Phone();
        // startWork runs the protocol's read loop, so it gets its own thread; any exception just
        // ends that thread.
        phone.work = new Thread(() -> {
            try
            {
                phone.startWork(app, phone);
            }
            catch (Exception e)
            {
            }
        });
        phone.work.start();
        phone.receive(0x03, new byte[] {0});     // RESPONSE_CONNECTION, accepted
        phone.receive(0x0B, new byte[0]);        // SESSION_ESTABLISHED
        // An empty reading, passed in the place of each sensor a packet does not use.
        SensorRaw none = new SensorRaw();

        // SET_SENSOR: 10 a second, the accelerometer, two readings a packet. Each axis is an index
        // of 0..255 over -2.37..2.37 g, clamped.
        phone.receive(0x0C, new byte[] {10, 0, 1, 2});
        // The command's data held the short 10 as bytes 10, 0, then type 1 and merge count 2, so
        // these two calls fill one packet.
        phone.sendSensor(app, raw(0, -0.98f, 0), none, none);
        phone.sendSensor(app, raw(3, -3, 0), none, none);
        // The header is count 2, an int 0 and type 1, followed by x, y, z per reading. -0.98 g
        // maps to (−0.98 + 2.37) / 4.74 × 255 ≈ 74.8, kept as 74, and 0 maps to 127.5, kept as
        // 127. The values 3 and −3 clamp to 255 and 0.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 1, 127, 74, 127, (byte) 255, 0, 127}, bytes(phone.last(0x19)));

        // Gyroscope and magnetic field: 16-bit indexes over -40..40 and -2000..2000.
        phone.receive(0x0C, new byte[] {10, 0, 6, 1});
        phone.sendSensor(app, none, raw(0, 41, -41), raw(2001, 0, -2001));
        ByteBuffer b = phone.last(0x19);
        // One reading of type 6. The int, 0 in the first packet, is 2 here and 3 in the raw packet
        // below, growing by the readings sent before.
        assertEquals("1 2 6", b.get(0) + " " + b.getInt(1) + " " + b.get(5));
        b.position(6);
        // & 0xFFFF reads each short unsigned. Gyro 0 maps to 40 / 80 × 65535 = 32767.5, kept as
        // 32767, while ±41 and ±2001 clamp to 65535 and 0; no accelerometer values appear.
        assertEquals("32767 65535 0 65535 32767 0", (b.getShort() & 0xFFFF) + " " + (b.getShort() & 0xFFFF) + " "
                + (b.getShort() & 0xFFFF) + " " + (b.getShort() & 0xFFFF) + " " + (b.getShort() & 0xFFFF) + " " + (b.getShort() & 0xFFFF));

        // SET_SENSOR_RAW: the floats as read, in SEND_SENSOR_RAW.
        phone.receive(0x2E, new byte[] {10, 0, 5, 1});
        phone.sendSensor(app, raw(0.5f, -3, 1), none, raw(2001, 0, -7.5f));
        b = phone.last(0x2F);
        // 30 = 6 header bytes + 6 floats × 4, for accelerometer and magnetic field only; no
        // clamping applies, so −3 and 2001 come through as given.
        assertEquals(30, b.capacity());
        assertEquals("1 3 5", b.get(0) + " " + b.getInt(1) + " " + b.get(5));
        b.position(6);
        assertEquals("0.5 -3.0 1.0 2001.0 0.0 -7.5", b.getFloat() + " " + b.getFloat() + " " + b.getFloat() + " "
                + b.getFloat() + " " + b.getFloat() + " " + b.getFloat());
        phone.stop();
    }

    static byte[] bytes(ByteBuffer b)
    {
        byte[] all = new byte[b.remaining()];
        // duplicate reads the bytes without moving the caller's buffer position.
        b.duplicate().get(all);
        return all;
    }

    static ByteArrayInputStream zip(String... entries) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out))
        {
            for (String name : entries)
            {
                z.putNextEntry(new ZipEntry(name));
                // Names ending in "/" become empty directory entries; any other entry holds its
                // own name as text, which the first unzip check reads back from img/a.png.
                z.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void moduleUnzipsInsideItsFolderOnly() throws Exception
    {
        File folder = new File(app.getFilesDir(), "7_0_1");
        // Nothing creates the folder beforehand, so unpackZip has to make it along with img/.
        assertTrue(FileManager.unpackZip(folder.getPath(), zip("ConfigureUI.xml", "img/", "img/a.png")));
        assertEquals("img/a.png", new String(Files.readAllBytes(new File(folder, "img/a.png").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, "ConfigureUI.xml").isFile());

        // An entry that leads out of the folder stops the unzip, and nothing is written there.
        assertFalse(FileManager.unpackZip(folder.getPath(), zip("ok.png", "../evil.png")));
        // img/../../evil2.png only leaves after resolving: from 7_0_1 it lands one level up, in
        // the files directory the next checks look at.
        assertFalse(FileManager.unpackZip(folder.getPath(), zip("img/../../evil2.png")));
        assertFalse(new File(app.getFilesDir(), "evil.png").exists());
        assertFalse(new File(app.getFilesDir(), "evil2.png").exists());
    }
}
