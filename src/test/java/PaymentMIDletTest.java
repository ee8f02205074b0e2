import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
        byte[] name = " \u0000Mở khóa".getBytes("UTF-8");
        name[0] = (byte) (name.length - 2);
        InputStream byteByByte = new ByteArrayInputStream(name) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals("Mở khóa", call(screen, "readString", byteByByte));
    }

    @Test
    public void itemPromptGivesNameFeesCountTotalPhoneAndNotice() throws Exception {
        press(down);
        press(BUY);
        String prompt = (String) get(midlet, "prompt");
        assertTrue(prompt.contains("Gói 1000 vàng kèm thanh kiếm rồng lửa, bộ giáp bạc và ngựa"));
        assertTrue(prompt.contains("Phí dịch vụ5đồng/tin (gửi tổng cộng3tin, tổng phí15đồng)"));
        assertTrue(prompt.contains("CSKH:19001234"));
        assertTrue(prompt.endsWith("\nSoạn GAME 01 102 gửi 589, phí 5đồng/tin."));
        assertTrue(shown().contains("Gói 1000 vàng kèm thanh kiếm"));
    }

    @Test
    public void buyingSendsEachMessageChargesItAndEndsPaid() throws Exception {
        Connection.delivery = true;
        press(BUY);
        press(BUY);
        assertEquals(1, get(screen, "state"));
        String shown = shown();
        assertTrue(shown, shown.contains("Cần gửi tổng cộng2tin nhắn, giới hạn chi tiêu tối đa30đồng."));
        assertTrue(shown, shown.contains("sắp gửi tin thứ1"));
        press(BUY);
        waitFor(1);
        assertEquals(5, get(screen, "paidAmount"));
        assertTrue(shown().contains("sắp gửi tin thứ2"));
        press(BUY);
        waitFor(5);
        assertEquals(Arrays.asList(SDK_CONTENT, SDK_CONTENT), Connection.sent);
        assertEquals(10, get(screen, "paidAmount"));
        assertTrue(shown().contains("Gửi tin thành công!"));
        press(BUY);
        assertEquals(0, get(screen, "state"));
        assertNull(get(midlet, "prompt"));
    }

    @Test
    public void freeFirstMessageGoesToTheFreeNumberUnchargedAsAnExtraMessage() throws Exception {
        System.setProperty("sms.freeNumber", "8055");
        System.setProperty("sms.freeContent", "FREE GAME");
        Connection.delivery = true;
        press(BUY);
        assertTrue(((String) get(midlet, "prompt")).endsWith("\nTin miễn phí đầu tiên dùng để nhận thông tin game miễn phí."));
        press(BUY);
        waitFor(1);
        assertEquals(Arrays.asList("sms://8055|FREE GAME"), Connection.sent);
        assertEquals(0, get(screen, "paidAmount"));
        String shown = shown();
        assertTrue(shown, shown.contains("Cần gửi tổng cộng3tin nhắn"));
        assertTrue(shown, shown.contains("sắp gửi tin thứ2"));
        press(BUY);
        waitFor(1);
        assertEquals(Arrays.asList("sms://8055|FREE GAME", SDK_CONTENT), Connection.sent);
        assertEquals(5, get(screen, "paidAmount"));
    }

    @Test
    public void atTheLimitBuyingSendsAndChargesNothing() throws Exception {
        Connection.delivery = true;
        set(screen, "paidAmount", 30);
        press(BUY);
        press(BUY);
        assertTrue(shown().contains("Bạn đã trả đủ30đồng"));
        press(BUY);
        waitFor(5);
        assertTrue(Connection.sent.isEmpty());
        assertEquals(30, get(screen, "paidAmount"));
        assertTrue(shown().contains("Giới hạn phí của game30đồng, đã dùng30đồng."));
    }

    @Test
    public void limitReachedHalfWayEndsTheItemAndClearsItsCount() throws Exception {
        Connection.delivery = true;
        set(screen, "paidAmount", 25);
        press(down);
        press(BUY);
        press(BUY);
        press(BUY);
        waitFor(1);
        assertEquals(30, get(screen, "paidAmount"));
        assertTrue(shown().contains("Bạn đã trả đủ30đồng"));
        press(BUY);
        waitFor(5);
        assertEquals(1, Connection.sent.size());
        assertEquals(0, ((byte[]) get(screen, "sentCounts"))[1]);
    }

    @Test
    public void failedSendChargesNothingAndCanBeRetriedOrLeft() throws Exception {
        press(BUY);
        press(BUY);
        press(down);
        press(BUY);
        waitFor(3);
        assertTrue(shown().contains("Gửi tin thứ1thất bại, có gửi lại không?"));
        assertEquals(0, get(screen, "paidAmount"));
        assertEquals(0, ((byte[]) get(screen, "sentCounts"))[0]);
        press(BACK);
        assertEquals(0, get(screen, "state"));
        assertNull(get(midlet, "prompt"));
        press(BUY);
        press(BUY);
        press(BUY);
        waitFor(3);
        Connection.delivery = true;
        press(BUY);
        waitFor(1);
        assertEquals(Arrays.asList(SDK_CONTENT), Connection.sent);
        assertEquals(5, get(screen, "paidAmount"));
    }

    @Test
    public void progressIsSavedAndANewInitResumesIt() throws Exception {
        Connection.delivery = true;
        press(up);
        press(BUY);
        press(BUY);
        press(BUY);
        waitFor(1);
        Object restarted = screen.getClass().newInstance();
        call(restarted, "init", midlet, "GAME", "N7610", "services.dat", "entries.dat", "19001234", Boolean.TRUE,
                30, 0, 176, 220);
        assertEquals(5, get(restarted, "paidAmount"));
        call(restarted, "buildPromptText", 1);
        call(restarted, "startSending", 1, 0);
        Recorder g = new Recorder();
        call(restarted, "paint", g);
        assertTrue(flat(g.text.toString()).contains("sắp gửi tin thứ2"));
    }

    @Test
    public void pagesWrapAtBothEndsAndCountFromOne() throws Exception {
        press(down);
        press(BUY);
        String first = paint();
        assertTrue(first, first.contains("1 / 2@88"));
        press(down);
        String last = paint();
        assertTrue(last, last.contains("2 / 2@88") && last.contains("@10,10#"));
        press(down);
        assertEquals(first, paint());
        press(up);
        assertEquals(last, paint());
        // a taller box takes more lines a page, so going back from page 2 overshoots the first
        call(screen, "drawPagedText", new Recorder(), get(midlet, "prompt"), 10, 10, 156, 200, Boolean.TRUE, 0);
        call(screen, "previousPage");
        assertEquals(first, paint());
    }

    @Test
    public void layoutPicksTheSoftKeySidesAndSetColorTheTextColour() throws Exception {
        press(BUY);
        press(BUY);
        String shown = paint();
        assertTrue(shown, shown.contains("Đặt mua@25,") && shown.contains("Quay lại@151,"));
        set(screen, "layout", 1);
        call(screen, "setColor", 0xFF0000);
        shown = paint();
        assertTrue(shown, shown.contains("Đặt mua@151,195#16711680") && shown.contains("Quay lại@25,195#16711680"));
        assertTrue(shown, shown.contains("Cần gửi tổng cộng2tin nhắn@10,10#16711680"));
        // in LAYOUT_ALT the right soft key buys and the left one goes back
        press(BACK);
        waitFor(3);
        press(BUY);
        assertEquals(0, get(screen, "state"));
    }

    @Test
    public void smsProbeTellsWhetherTheStackTakesTheSend() throws Exception {
        assertEquals(Boolean.FALSE, call(screen, "probeSmsSupport"));
        Connection.delivery = true;
        assertEquals(Boolean.TRUE, call(screen, "probeSmsSupport"));
        assertTrue(Connection.sent.isEmpty());
    }

    @Test
    public void entriesOfTheDeviceModelInAnyCaseElseOfN7610() throws Exception {
        assertEquals("N7610", get(screen, "deviceModel"));
        assertEquals(Arrays.asList("NK1", "NK2"), Arrays.asList((Object[]) get(screen, "commandNames")));
        Object other = screen.getClass().newInstance();
        call(other, "init", midlet, "GAME", "sonyericssonk750i", "services.dat", "entries.dat", "19001234",
                Boolean.TRUE, 30, 0, 176, 220);
        assertEquals(2, get(other, "entryCount"));
        assertEquals(Arrays.asList("MUA1", "MUA2"), Arrays.asList((Object[]) get(other, "commandNames")));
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

    /** What the canvas shows, as one text without line breaks. */
    static String shown() throws Exception {
        return flat(paint());
    }

    static String flat(String painted) {
        return painted.replaceAll("@\\d+,\\d+#\\d+\n", "");
    }

    /** Presses a key and waits until the emulator's event queue has handed it to the canvas. */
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
