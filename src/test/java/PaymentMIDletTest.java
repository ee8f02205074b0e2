import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * The jobs of PaymentScreen, each driven through the start (PaymentMIDlet) in the headless
 * emulator with the keys of a phone, then the rules they rest on.
 */
public class PaymentMIDletTest {
    static final int BUY = -6;
    static final int BACK = -7;
    static final String SDK_CONTENT = "sms://589|GAME 01 102";
    static Object midlet, screen, canvas;
    static int up, down;

    @BeforeClass
    public static void startEmulator() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"PaymentMIDlet"});
        for (int i = 0; i < 100 && midlet == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        screen = get(midlet, "screen");
        canvas = get(midlet, "canvas");
        up = ((Integer) call(canvas, "getKeyCode", Canvas.UP)).intValue();
        down = ((Integer) call(canvas, "getKeyCode", Canvas.DOWN)).intValue();
    }

    @Before
    public void backToList() throws Exception {
        set(screen, "state", 0);
        set(screen, "paidAmount", 0);
        set(screen, "layout", 0);
        Arrays.fill((byte[]) get(screen, "sentCounts"), (byte) 0);
        call(screen, "setColor", 0x000080);
        set(midlet, "prompt", null);
        set(midlet, "selected", 0);
        Connection.delivery = false;
        Connection.sent.removeAllElements();
        System.clearProperty("sms.freeNumber");
        System.clearProperty("sms.freeContent");
    }

    @Test
    public void startListsTheItemsOfTheServicesFile() throws Exception {
        assertEquals(2, call(screen, "getServiceCount"));
        String shown = paint();
        assertTrue(shown, shown.startsWith(">@2,10#128\nMở khóa màn chơi mới@12,10#128\nCSKH:19001234@12,35#128\n"));
        assertTrue(shown, flat(shown).contains("Gói 1000 vàng kèm thanh kiếm rồng lửa, bộ giáp bạc và ngựaCSKH:19001234"));
    }

    /** Records each string drawn inside the clip as "text@x,y#colour", one a line. */
    static class Recorder extends Graphics {
        StringBuffer text = new StringBuffer();
        int color, clipTop, clipBottom;

        public void setColor(int color) { this.color = color; }
        public void setClip(int x, int y, int width, int height) { clipTop = y; clipBottom = y + height; }
        public void fillRect(int x, int y, int width, int height) { }
        public Font getFont() { return Font.getDefaultFont(); }
        public void drawString(String s, int x, int y, int anchor) {
            if (y >= clipTop && y < clipBottom) {
                text.append(s).append('@').append(x).append(',').append(y).append('#').append(color).append('\n');
            }
        }
    }

    static String paint() throws Exception {
        Recorder g = new Recorder();
        call(canvas, "paint", g);
        return g.text.toString();
    }

    /** Presses a key and waits until the emulator's event queue has handed it to the canvas. */
    /** What the canvas shows, as one text without line breaks. */
    static String shown() throws Exception {
        return flat(paint());
    }

    static String flat(String painted) {
        return painted.replaceAll("@\\d+,\\d+#\\d+\n", "");
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        final CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay((MIDlet) midlet).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 100 && !get(screen, "state").equals(state); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, get(screen, "state"));
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
