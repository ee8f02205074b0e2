/*
 * Runs a single purchase screen on a full-screen canvas. The first startApp sets up the
 * PaymentScreen and starts a thread that repaints every 100 ms. Each paint draws the item list or
 * the open item's prompt while screen.state is idle, and otherwise hands drawing to the screen.
 * keyPressed changes screen.state, selected and prompt according to the current state, and paint
 * reads those same fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the shortest MIDlet that does with PaymentScreen what a game does. Its full-screen
 * canvas draws the item list and the item prompt itself (PaymentScreen draws nothing in state 0),
 * hands every other state to PaymentScreen.paint, and repaints every 100 ms so that the state
 * changes of the sending worker show.
 */
public class PaymentMIDlet extends MIDlet implements Runnable {
    /**
     * Passed to screen.init as its spending-limit argument.
     */
    static final int SPENDING_LIMIT = 30;
    static final int TEXT_COLOR = 0x000080;
    /**
     * Raw key codes of the two soft keys; screen.layout decides which of them buys and which goes
     * back.
     */
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;

    PaymentScreen screen = new PaymentScreen();
    PaymentCanvas canvas;
    int selected = 0;
    /** The prompt of the open item, or null while the list shows. */
    String prompt = null;
    boolean running;

    protected void startApp() {
        // The null check makes a resume after pauseApp reuse the existing canvas, so the screen is
        // not set up twice and no second repaint thread starts.
        if (canvas == null) {
            canvas = new PaymentCanvas();
            canvas.setFullScreenMode(true);
            screen.setColor(TEXT_COLOR);
            screen.init(this, "GAME", System.getProperty("microedition.platform"), "services.dat", "entries.dat",
                    "19001234", true, SPENDING_LIMIT, PaymentScreen.LAYOUT_DEFAULT, canvas.getWidth(), canvas.getHeight());
            // Set before the thread starts so run enters its loop; destroyApp clears it, and the
            // loop then ends within about 100 ms.
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            canvas.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    class PaymentCanvas extends Canvas {
        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            // A finished purchase is moved to STATE_PAID on the first paint that sees it, so the
            // grant step here runs once per purchase.
            if (screen.state == screen.STATE_DONE) {
                // the game grants the item here
                screen.state = screen.STATE_PAID;
            }
            // In every non-idle state the screen draws the whole view, and the return skips the
            // soft-key labels below.
            if (screen.state != screen.STATE_IDLE) {
                screen.paint(g);
                return;
            }
            if (prompt != null) {
                screen.drawPagedText(g, prompt, 10, 10, w - 20, h - 50, true, 0);
            } else {
                int y = 10;
                for (int i = 0; i < screen.getServiceCount(); i++) {
                    g.setColor(TEXT_COLOR);
                    if (i == selected) {
                        g.drawString(">", 2, y, 0);
                    }
                    // drawWrappedText returns how many 25-pixel lines it used, so each label
                    // starts below the last line of the one before.
                    y += 25 * screen.drawWrappedText(g, screen.getServiceLabel(i), w - 20, 12, y, 25, TEXT_COLOR);
                }
            }
            g.setColor(TEXT_COLOR);
            boolean buyLeft = screen.layout == PaymentScreen.LAYOUT_DEFAULT;
            g.drawString("Đặt mua", buyLeft ? 25 : w - 25, h - 25, Graphics.TOP | Graphics.HCENTER);
            // The back label shows only while an item's prompt is open.
            if (prompt != null) {
                g.drawString("Quay lại", buyLeft ? w - 25 : 25, h - 25, Graphics.TOP | Graphics.HCENTER);
            }
        }

        protected void keyPressed(int keyCode) {
            boolean soft = keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT;
            boolean buy = keyCode == (screen.layout == PaymentScreen.LAYOUT_DEFAULT ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
            boolean back = soft && !buy;
            // Soft keys get action 0, so they can never match UP or DOWN.
            int action = soft ? 0 : getGameAction(keyCode);
            int state = screen.state;
            if (state == screen.STATE_IDLE && prompt == null) {
                int count = screen.getServiceCount();
                if (action == UP) {
                    // Adding count before subtracting keeps the index non-negative, so with 2
                    // items and selected 0, UP gives (0+2-1)%2 = 1.
                    selected = (selected + count - 1) % count;
                } else if (action == DOWN) {
                    selected = (selected + 1) % count;
                } else if (buy) {
                    PaymentScreen.resetPaging();
                    prompt = screen.buildPromptText(selected);
                }
            } else if (state == screen.STATE_IDLE || state == screen.STATE_SENDING) {
                if (action == UP) {
                    screen.previousPage();
                } else if (action == DOWN) {
                    screen.nextPage();
                } else if (buy && state == screen.STATE_IDLE) {
                    PaymentScreen.resetPaging();
                    screen.startSending(selected, 0);
                } else if (buy) {
                    PaymentScreen.resetPaging();
                    screen.state = screen.STATE_CONFIRM;
                } else if (back) {
                    screen.state = screen.STATE_IDLE;
                    prompt = null;
                }
            } else if (state == screen.STATE_FAILED) {
                if (buy) {
                    screen.markRetry();
                } else if (back) {
                    screen.resetFailed();
                    prompt = null;
                }
            } else if (state == screen.STATE_PAID && buy) {
                screen.state = screen.STATE_IDLE;
                prompt = null;
            }
            // Repainting right away shows the key's effect without waiting for the next repaint of
            // the thread.
            repaint();
        }
    }
}
