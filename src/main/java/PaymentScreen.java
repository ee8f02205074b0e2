/*
 * Drives a J2ME screen that sells in-game items by sending premium SMS messages, one per confirmed
 * step, and keeps a per-service sent count and a running spend total in a record store. Service
 * names and prices come from a bundled resource, and per-device command entries come from a second
 * resource, both read by init. buildPromptText must run for an item before startSending, because
 * it creates the charge session that supplies the numbers, message bodies, fees and notice text
 * used later. paint moves through the states, and the confirm state starts a worker thread whose
 * sendMessage call sets the next state. The paging fields are static, so every instance shares one
 * scroll position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import sms.payment.sdk.core.api.SmsCharge;
import sms.payment.sdk.core.api.SmsChargeFactory;

/**
 * Runnable so that the blocking SMS send runs off the paint thread; run is started only from paint
 * in the confirm state.
 */
public class PaymentScreen implements Runnable{
    /**
     * These four values are passed as they stand to SmsChargeFactory.create; keyword is replaced
     * by the value given to init.
     */
    String shortCode = "589";
    String keyword = "001"; 
    String syntax = "01";
    String serviceId = "102";
    
    private String deviceModel;
    private String[] serviceNames;
    private byte[] prices;
    private byte[] messageCounts;
    private byte[] sentCounts;
    private String[] commandNames;
    private String[] replyTexts;
    private byte[] entryFlags;
    private byte[] entryIds;
    private int entryCount = 0;
    private String supportPhone;
    private boolean showSupport;
    
    /**
     * State values are instance constants; 100 is a further state used only in paint and run to
     * mean a send is under way.
     */
    public final int STATE_IDLE = 0;
    public final int STATE_SENDING = 1;
    public final int STATE_CONFIRM = 2;
    public final int STATE_FAILED = 3;
    public final int STATE_DONE = 4;
    public final int STATE_PAID = 5;
    public int state = STATE_IDLE;
    /**
     * Chooses which side each soft-key label is drawn on; the default puts the buy or agree label
     * at the left (x = 25) and the back label at the right.
     */
    public static int LAYOUT_DEFAULT = 0;
    public static int LAYOUT_ALT = 1;
    public int layout = LAYOUT_DEFAULT;
    /**
     * Index into the service arrays for the item being bought; it stays -1 until startSending, and
     * paint indexes sentCounts with it.
     */
    public int currentIndex = -1;
    public int paidAmount = 0;
    /**
     * Spending cap compared with paidAmount; 0 and 9999 both switch the cap off in isLimitReached
     * and in the text branches of paint.
     */
    private int amountLimit = 0;
    private int screenWidth;
    private int screenHeight;
    public int selectedOption = -1;
    private int textColor = 0;
    public static MIDlet midlet;
    /**
     * Set by buildPromptText when the session offers both a free number and free content; it adds
     * one extra, uncharged first message.
     */
    boolean hasFreeTrial = false;
    SmsCharge paymentSession;
    /**
     * Shared paging state written by drawPagedText and moved by previousPage and nextPage;
     * resetPaging puts it back to page 1.
     */
    static int totalLines = 0;
    static int scrollOffset = 0; 
    static int linesPerPage = 0; 
    static int pageCount = 0;    
    static int currentPage = 1;  
    
    public void setColor(int color){
        this.textColor = color;
    }

    
    /**
     * Each state draws full-screen paged text and, where a choice is needed, two soft-key labels;
     * the confirm state draws nothing and instead hands off to the worker.
     */
    public void paint(Graphics g) {
        switch (state) {
            case STATE_SENDING:
                g.setClip(0, 0, screenWidth, screenHeight);

                // Once the cap is met, the text says further purchases are free; sendMessage then
                // completes without sending anything.
                if (isLimitReached()) {
                    drawPagedText(g,  "Bạn đã trả đủ" +
                            amountLimit +
                            "đồng, đã đạt giới hạn phí. Có thể mua miễn phí. Chọn 'Đặt mua' để tiếp tục.", 
                            10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                } else if (amountLimit == 0 || amountLimit == 9999) {
                    // The next message number is the sent count plus one, so after 1 of 3 messages
                    // the prompt announces message 2.
                    String prompt = "Cần gửi tổng cộng" + getMessageCount(currentIndex) + "tin nhắn.\nĐã gửi thành công" + sentCounts[currentIndex] +
                            "tin,\nsắp gửi tin thứ" + (sentCounts[currentIndex] + 1) + ", chọn 'Đặt mua' để tiếp tục.";
                   // With a free trial the total from getMessageCount already includes the extra
                   // free message, and this line explains it to the user.
                   if (hasFreeTrial){
                    prompt +=  "\nTin miễn phí đầu tiên dùng để nhận thông tin game miễn phí.";
                       
                    }
                    // The notice comes from the session made in buildPromptText, so paint in this
                    // state needs that call to have happened first.
                    prompt += "\n" + paymentSession.getNotice();
                    drawPagedText(g, prompt, 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                   
                    
                } else {
                    String prompt = "Cần gửi tổng cộng" + getMessageCount(currentIndex) + "tin nhắn, giới hạn chi tiêu tối đa" +
                            amountLimit + "đồng.\nĐã gửi thành công" + sentCounts[currentIndex] + "tin,\nsắp gửi tin thứ" +
                            (sentCounts[currentIndex] + 1) + ", chọn 'Đặt mua' để tiếp tục.";
                    if (hasFreeTrial){
                    prompt +=  "\nTin miễn phí đầu tiên dùng để nhận thông tin game miễn phí.";
                       
                    }
                    prompt += "\n" + paymentSession.getNotice();
                     drawPagedText(g,prompt, 
                            10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                
                }

                // Labels are drawn after the text so they sit on top, 25 pixels in from each edge
                // and 25 above the bottom.
                g.setColor(textColor);
                if (layout == LAYOUT_DEFAULT) {
                    g.drawString("Quay lại", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("Đặt mua", 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("Quay lại", 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("Đặt mua", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case STATE_CONFIRM:
                
                 // The state moves to 100 before the worker starts, so the repaint that follows
                 // draws the sending text instead of starting a second thread, and a worker that
                 // ends at once keeps its result.
                  state  = 100;
                 new Thread(this).start();
                
                break;
                
            // Reached when the send threw; markRetry returns to the confirm state and resetFailed
            // goes back to idle.
            case STATE_FAILED:
                g.setClip(0, 0, screenWidth, screenHeight);

              
            // The sent count was not increased on failure, so count plus one still names the
            // message that failed.
            drawPagedText(g, "Gửi tin thứ" + (sentCounts[currentIndex] + 1) +
                    "thất bại, có gửi lại không?", 
                    10, 10, screenWidth - 20, screenHeight - 50, true, 0);
     


                g.setColor(textColor);
                if (layout == LAYOUT_DEFAULT) {
                    g.drawString("Quay lại", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("Đồng ý", 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("Quay lại", 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("Đồng ý", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            // Only a status line is drawn here; page numbers and soft keys are left off while the
            // worker runs.
            case 100:
                
                g.setClip(0, 0, screenWidth, screenHeight);
                drawWrappedText(g,"Đang gửi...", screenWidth-20, 10, 10,25, textColor);
                
                break;

            // DONE is set when the last message of a purchase has gone or the cap was already met;
            // it draws text only, with no soft-key label.
            case STATE_DONE:
                g.setClip(0, 0, screenWidth, screenHeight);

                // Four texts: with an active cap the limit and the amount used are shown, and the
                // opening words differ depending on whether the cap is now met.
                if (amountLimit != 0 && amountLimit != 9999) {
                    if (isLimitReached()) {
                        drawPagedText(g,"Hãy lưu game để mục đã mua có hiệu lực, rồi quay lại game! Giới hạn phí của game" +
                                amountLimit + "đồng, đã dùng" + paidAmount + "đồng.", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                    } else {
                        drawPagedText(g,"Gửi tin thành công! Hãy lưu game để mục đã mua có hiệu lực! Giới hạn phí của game" +
                                amountLimit + "đồng, đã dùng" + paidAmount + "đồng.", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                    }
                } else if (isLimitReached()) {
                    drawPagedText(g, "Hãy lưu game để mục đã mua có hiệu lực, rồi quay lại game!", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                } else {
                    drawPagedText(g, "Gửi tin thành công! Hãy lưu game để mục đã mua có hiệu lực!", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                }
                break;

            // Same texts as DONE, with a single agree label added for leaving the screen.
            case STATE_PAID:
                g.setClip(0, 0, screenWidth, screenHeight);

                if (amountLimit != 0 && amountLimit != 9999) {
                    if (isLimitReached()) {
                        drawPagedText(g,"Hãy lưu game để mục đã mua có hiệu lực, rồi quay lại game! Giới hạn phí của game" +
                                amountLimit + "đồng, đã dùng" + paidAmount + "đồng.", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                    } else {
                        drawPagedText(g,"Gửi tin thành công! Hãy lưu game để mục đã mua có hiệu lực! Giới hạn phí của game" +
                                amountLimit + "đồng, đã dùng" + paidAmount + "đồng.", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                    }
                } else if (isLimitReached()) {
                   drawPagedText(g, "Hãy lưu game để mục đã mua có hiệu lực, rồi quay lại game!", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                } else {
                    drawPagedText(g, "Gửi tin thành công! Hãy lưu game để mục đã mua có hiệu lực!", 10, 10, screenWidth - 20, screenHeight - 50, true, 0);
                }

                g.setColor(textColor);
                if (layout == LAYOUT_DEFAULT) {
                    g.drawString("Đồng ý", 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("Đồng ý", screenWidth - 25, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }

    }
    
    /**
     * Picks the free number and content for the first message of a free-trial purchase, otherwise
     * the charged ones, then sends synchronously on this worker thread.
     */
    public void run(){
          state  = 100;
          String destination = "";
          String messageBody = "";
          // A sent count of 0 marks the first message of the current purchase, because sendMessage
          // sets the count back to 0 once a purchase completes.
          if (hasFreeTrial&& (sentCounts[currentIndex] == 0)){
             destination = paymentSession.getFreeNumber();
             messageBody = paymentSession.getFreeContent();
                
            }else{
                destination = paymentSession.getNumber();
                messageBody = paymentSession.getContent();
                 
                }

         sendMessage(destination, messageBody);
                      
    }
    
    /**
     * Only a failed state is changed; a retry goes through paint again, which starts a new worker.
     */
    public void markRetry() {
        if (state == STATE_FAILED) {
            state = STATE_CONFIRM;
        }
    }
    
    public void resetFailed() {
        if (state == STATE_FAILED) {
            state = STATE_IDLE;
        }
    }
    
    /**
     * Order matters: loadServices creates the arrays that loadRecords fills, and deviceModel must
     * be set before loadEntries uses it.
     */
    public void init(MIDlet midlet, String keyword, String deviceModel,
                     String serviceFile, String entryFile, String supportPhone,
                     boolean showSupport, int limit, int layout, int width, int height) {

        screenWidth = width;
        screenHeight = height;
        this.deviceModel = deviceModel;
        // Reset so that entries from a previous init do not shift where loadEntries writes.
        entryCount = 0;
        amountLimit = limit;
        this.layout = layout;
        PaymentScreen.midlet = midlet;
        this.keyword = keyword;
        setSupportPhone(supportPhone);
        setShowSupport(showSupport);
        loadServices(serviceFile);
        loadEntries(entryFile);
        loadRecords();
    }

    
    /**
     * True only when a cap is set (neither 0 nor 9999) and paidAmount has reached it; for example
     * a cap of 20 with 20 spent gives true.
     */
    public boolean isLimitReached() {
        return paidAmount >= amountLimit && amountLimit != 0 && amountLimit != 9999;
    }
    
    /**
     * Resource layout: one count byte, then for each service a length-prefixed name, a price byte
     * and a message-count byte. Any exception is swallowed, leaving whatever arrays were already
     * built.
     */
    public void loadServices(String fileName) {
        try {
            InputStream is = Object.class.getResourceAsStream("/" + fileName);
            // The count is a signed byte, so at most 127 services can be read.
            byte serviceCount = (byte) is.read();
            serviceNames = new String[serviceCount];
            prices = new byte[serviceCount];
            messageCounts = new byte[serviceCount];
            sentCounts = new byte[serviceCount];

            for (int i = 0; i < serviceCount; i++) {
                serviceNames[i] = readString(is);
                prices[i] = (byte) is.read();
                messageCounts[i] = (byte) is.read();
                // Sent counts start at 0 here and are then replaced from the record store by
                // loadRecords.
                sentCounts[i] = 0;
            }

            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
    }
    /**
     * Resource layout: a two-byte record count, low byte first, one byte giving the array size,
     * then records of model name, id byte, command name, reply text and flag byte. Only records
     * whose model matches are kept.
     */
    public void loadEntries(String fileName) {
        byte[] lengthBuffer = new byte[2];
        boolean deviceFound = false;
        short recordCount;

        // Attempt to find entries for the current deviceModel
        try {
            InputStream is = Object.class.getResourceAsStream("/" + fileName);

            // Read the number of records (2 bytes)
            lengthBuffer[0] = (byte) is.read();
            lengthBuffer[1] = (byte) is.read();
            // For bytes 0x05 and 0x01 the count is 0x0105, which is 261 records.
            recordCount = (short) ((lengthBuffer[1] << 8) | (lengthBuffer[0] & 0xFF));

            // Read the number of service entries (1 byte)
            byte serviceEntryCount = (byte) is.read();

            commandNames = new String[serviceEntryCount];
            replyTexts = new String[serviceEntryCount];
            entryFlags = new byte[serviceEntryCount];
            entryIds = new byte[serviceEntryCount];

            // Read records for deviceModel
            for (int i = 0; i < recordCount; i++) {
                String model = readString(is);
                // The match ignores case, so a lower-case model name still finds its records.
                if (model.toLowerCase().equals(deviceModel.toLowerCase())) {
                    deviceFound = true;
                    entryIds[entryCount] = (byte) is.read();
                    commandNames[entryCount] = readString(is);
                    replyTexts[entryCount] = readString(is);
                    entryFlags[entryCount] = (byte) is.read();
                    entryCount++;

                    // Reading stops once the arrays are full, so surplus matching records are
                    // never read.
                    if (entryCount >= entryIds.length) {
                        break;  // Stop if we've reached the expected number of entries
                    }
                } else {
                    // Skip other records for different models
                    is.read();  // Skip entry ID
                    readString(is);  // Skip command name
                    readString(is);  // Skip reply text
                    is.read();  // Skip flag
                }
            }

            is.close();
            is = null;

            // If no entries were found for the current deviceModel, try fallback model "N7610"
            if (!deviceFound) {
                // When nothing matched, the stream is reopened and read again for a fixed model
                // name; this also replaces the deviceModel field.
                deviceModel = "N7610";

                InputStream fallbackStream = Object.class.getResourceAsStream("/" + fileName);

                // Read the number of records (2 bytes)
                lengthBuffer[0] = (byte) fallbackStream.read();
                lengthBuffer[1] = (byte) fallbackStream.read();
                recordCount = (short) ((lengthBuffer[1] << 8) | (lengthBuffer[0] & 0xFF));

                // Read the number of service entries (1 byte)
                fallbackStream.read();

                // Read records for fallback model
                for (int i = 0; i < recordCount; i++) {
                    String model = readString(fallbackStream);
                    if (model.toLowerCase().equals(deviceModel.toLowerCase())) {
                        entryIds[entryCount] = (byte) fallbackStream.read();
                        commandNames[entryCount] = readString(fallbackStream);
                        replyTexts[entryCount] = readString(fallbackStream);
                        entryFlags[entryCount] = (byte) fallbackStream.read();
                        entryCount++;

                        if (entryCount >= entryIds.length) {
                            break;  // Stop if we've reached the expected number of entries
                        }
                    } else {
                        // Skip other records for different models
                        fallbackStream.read();  // Skip entry ID
                        readString(fallbackStream);  // Skip command name
                        readString(fallbackStream);  // Skip reply text
                        fallbackStream.read();  // Skip flag
                    }
                }

                fallbackStream.close();
                fallbackStream = null;
            }

            // Clean up
            System.gc();

        } catch (Exception e) {
        }
    }

    /**
     * Counts from the prices array, so it depends on loadServices having succeeded.
     */
    public int getServiceCount() { return prices.length; }
    public void setSupportPhone(String phone) { supportPhone = phone; }
    public void setShowSupport(boolean show) { showSupport = show; }
    /**
     * Without a free trial the first screen asks for confirmation; with one, the state goes
     * straight to confirm, so the next paint starts sending.
     */
    public void startSending(int index, int option) { 
        currentIndex = index; 
        state = STATE_SENDING; 
        selectedOption = option; 
         if (hasFreeTrial){
                state = STATE_CONFIRM;
               
            }
    }
    
    /**
     * Sends one message and updates progress: the fee is added to paidAmount except for the free
     * first message, the sent count rises, and the state becomes DONE when all messages are out or
     * SENDING when more remain.
     */
    private void sendMessage(String destination, String messageText) {
        
        MessageConnection conn = null;
        
        try {
            // At the cap no message goes out; the purchase is marked complete and the count
            // cleared.
            if (isLimitReached()) {
                sentCounts[currentIndex] = 0;
                state = STATE_DONE;
               
                return;
            }

            conn = (MessageConnection) Connector.open("sms://" + destination);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(messageText);
            conn.send(message);

            // Here the count has not yet been increased, so 0 with a free trial means the free
            // message was just sent and nothing is charged.
            if (!(hasFreeTrial&& (sentCounts[currentIndex] == 0 ))){
               
                paidAmount += getUnitFee(currentIndex);
                
            }
                sentCounts[currentIndex]++;

                // Example: a session count of 2 with a free trial gives a total of 3, so after the
                // third successful send the count goes back to 0 and the state becomes DONE.
                if (sentCounts[currentIndex] >= getMessageCount(currentIndex)) {
                    sentCounts[currentIndex] = 0;
                    state = STATE_DONE;
                } else {
                    state = STATE_SENDING;
                }
            
            // Checked after the increment: a count of 1 with a free trial means only the free
            // message has gone, and that progress is not saved.
            if (!(hasFreeTrial&& (sentCounts[currentIndex] == 1))){
             saveRecords();
            }
          
            
        } catch (SecurityException e) {
              // A refused permission to send ends like an I/O failure; the count and paidAmount
              // are left as they were.
              state = STATE_FAILED;
        } catch (IOException e) {
            
            e.printStackTrace();
              state = STATE_FAILED;
        }        
    
        finally {
                // The connection is closed on every path, including the early cap return, where it
                // is still null.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (IOException e) {
                }
            }
    }
    
    /**
     * Creates the charge session for the item and builds the offer text from it; every later call
     * to getMessageCount, getUnitFee and run uses this session.
     */
    public String buildPromptText(int index) { 
        paymentSession = SmsChargeFactory.create(shortCode, keyword, syntax, serviceId, String.valueOf(getPrice (index)));
     
        // A free trial needs both the free content and the free number; if either is null it is
        // off.
        if ((paymentSession.getFreeContent() == null) || (paymentSession.getFreeNumber() == null)){
            hasFreeTrial =false;
        } else{
            hasFreeTrial = true;
            }
    // The total shown comes from the prices array, while the per-message fee and the count come
    // from the session.
    String result = "Chọn “Đặt mua” để nhận"+serviceNames[index]+"Phí dịch vụ"+getUnitFee(index)+"đồng/tin (gửi tổng cộng"+getMessageCount(index)+"tin, tổng phí"+getPrice(index)+"đồng), chưa gồm phí liên lạc. Chọn “Đặt mua” để dùng dịch vụ, quay lại sẽ không mất phí. CSKH:"+supportPhone+"。" + "\n" + paymentSession.getNotice();
     if (hasFreeTrial){
                    result +=  "\nTin miễn phí đầu tiên dùng để nhận thông tin game miễn phí.";
                       
                    }
    return result;
    }
    
    /**
     * Adds the support number on a new line only when showSupport was set through init.
     */
    public String getServiceLabel(int i) {
        String label = serviceNames[i];
        if (showSupport) {
            label += "\nCSKH:" + supportPhone;
        }
        return label;
    }
    
    /**
     * The index is not read; the count comes from the current session, plus one when a free trial
     * adds the uncharged message.
     */
    public int getMessageCount(int index) { if (hasFreeTrial){
                return paymentSession.getMessageCount()+1;
            }else{
    return paymentSession.getMessageCount();
            }
    }
    public int getPrice(int index) {return prices[index]; 
    }
    
    /**
     * Like getMessageCount, this reads the session and not the arrays, so it reflects the last
     * item passed to buildPromptText.
     */
    public int getUnitFee(int index) {return paymentSession.getUnitFee(); 
    }
    
    /**
     * Linear search that returns the first matching position or -1; it scans the whole array,
     * including slots past entryCount.
     */
    private int findEntryIndex(int entryId) {
        int index = -1;
        for (int i = 0; i < entryIds.length; i++) {
            if (entryIds[i] == entryId) { index = i; break; }
        }
        return index;
    }
    
    /**
     * Reads a two-byte length, low byte first, then that many bytes decoded as UTF-8; any failure
     * returns null.
     */
    private String readString(InputStream is) {
        String result = null;
        try {
            byte[] lenBuf = new byte[2];
            new DataInputStream(is).readFully(lenBuf);
            // Bytes 0x0A and 0x00 give a length of 10.
            short len = (short) ((lenBuf[1] & 0xFF) << 8 | lenBuf[0] & 0xFF);
            byte[] data = new byte[len];
            new DataInputStream(is).readFully(data, 0, len);
            result = new String(data, "UTF-8");
        } catch (Exception e) {}
        return result;
    }
    
    /**
     * Record 1 holds one ASCII digit per service for its sent count, and record 2 holds paidAmount
     * in one byte; both are created as zeros on first run.
     */
    private final void loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("PaymentDB", true);
            String sentCountStr = new String();

            // An empty store is seeded with one "0" per service and a single zero byte, so the
            // reads below always find both records.
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < messageCounts.length; i++) {
                    sentCountStr += "0";
                }
                byte [] sentCountBytes = sentCountStr.getBytes();
                byte [] extraBytes = new byte[1];
                rs.addRecord(sentCountBytes, 0, sentCountBytes.length);
                rs.addRecord(extraBytes, 0, extraBytes.length);
            }

            rs.closeRecordStore();
            rs = RecordStore.openRecordStore("PaymentDB", false);
            byte[] buff = rs.getRecord(1);

            for (int i = 0; i < messageCounts.length; i++) {
                // Each stored character is turned back into a number; "021" gives counts of 0, 2
                // and 1.
                sentCounts[i] = (byte) (buff[i] - '0');
            }

            buff = null;
            byte[] paidAmountBuff = rs.getRecord(2);
            // The byte widens to int with its sign, so stored values only hold amounts from -128
            // to 127.
            paidAmount = paidAmountBuff[0];
            rs.closeRecordStore(); 
        } catch (Exception e) {
        }
    }

    /**
     * Opened without create, so this only writes once loadRecords has made the store; both records
     * are overwritten in place.
     */
    private final void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("PaymentDB", false);
            String sentCountStr = new String();

            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < messageCounts.length; i++) {
                    sentCountStr += String.valueOf(sentCounts[i]);
                }
                byte [] sentCountBytes = sentCountStr.getBytes();
                rs.setRecord(1, sentCountBytes, 0, sentCountBytes.length);
                sentCountBytes = null;
                byte [] paidAmountBytes = new byte[1];
                paidAmountBytes[0] = (byte) paidAmount;
                rs.setRecord(2, paidAmountBytes, 0, paidAmountBytes.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns where the first line ends: one past a newline, the index of the first character that
     * would exceed width, or 0 once the rest fits. For "ab\ncd" it returns 3.
     */
    public int wrapIndex(String s, Font f, int width) {
        int w = 0;
        int i = 0;
        while (true) {
            if (i >= s.length()) {
                return 0;
            }
            char ch = s.charAt(i);
            if (ch == '\n') {
                return i + 1;
            }
            w += f.charWidth(ch);
            // The character that overflows is not counted, so it starts the next line.
            if (w > width) {
                return i;
            }
            i++;
        }
    }

    /**
     * Draws line by line, cutting the string after each break found by wrapIndex, and returns the
     * number of lines including the last remainder, so an empty string still counts as 1.
     */
    public int drawWrappedText(Graphics g, String s, int wrapWidth, int x, int y, int lineHeight, int color) {
        int lineCount = 0;
        int curY = y;
        g.setColor(color);
        while (true) {
            int i = wrapIndex(s, g.getFont(), wrapWidth);
            if (i == 0) {
                break;
            }
            String line;
            // A line that ended at a newline is drawn without that character.
            if (s.charAt(i - 1) == '\n') {
                line = s.substring(0, i - 1);
            } else {
                line = s.substring(0, i);
            }
            // curY starts at y and only grows, so in practice only the lower screen edge is
            // tested; the clip set by drawPagedText hides lines scrolled above.
            if (curY >= y && curY < screenHeight) {//just draw on screen
                g.drawString(line, x, curY, 0);
            }
            lineCount++;
            s = s.substring(i, s.length());
            curY += lineHeight;
        }
        // The remainder that fit on one line, which may be empty, is drawn after the loop.
        if (curY >= y && curY < screenHeight) {
            g.drawString(s, x, curY, 0);
        }
        lineCount++;
        return lineCount;
    }
    
 
    /**
     * Returns true only if opening an SMS connection to the short code and calling send with null
     * both complete without an exception.
     */
    public boolean probeSmsSupport() {
   
        MessageConnection conn = null;
        boolean sendOnlyWorks = false;
        try {
            conn = (MessageConnection) Connector.open("sms://" + shortCode);
            conn.send(null);
            sendOnlyWorks = true;
        } catch (Exception e) {

        }


        return sendOnlyWorks;
    }
    
    /**
     * Fits the text into whole 25-pixel lines, shifts it up by scrollOffset lines, and works out
     * the page count that previousPage and nextPage rely on.
     */
    public void drawPagedText(Graphics g, String text, int x, int y, int width, int height, boolean showPageNumber, int color) {
        // pages are made of 25-pixel lines
        height = 25 * (height / 25);
        g.setClip(x, y, width, height);
        // The scroll offset moves the start upward, and the clip above keeps shifted lines inside
        // the box.
        totalLines = (byte) drawWrappedText(g, text, width, x, y - (scrollOffset * 25), 25, textColor);
        linesPerPage = (byte) ((height) / 25);
        // Pages round up: 23 lines at 10 per page give 2 full pages plus 1, so 3.
        pageCount = (byte) (totalLines / linesPerPage);
        pageCount += totalLines % linesPerPage != 0 ? 1 : 0;

        if (pageCount > 1 && showPageNumber) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString((currentPage + " / " + pageCount), screenWidth >> 1, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Moves back one page, or from the first page jumps to the last; linesPerPage is set by
     * drawPagedText, so a paint must come first.
     */
    public void previousPage() {
        if (scrollOffset > 0) {
            scrollOffset -= linesPerPage;
            currentPage--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
                currentPage = 1;
            }
        } else if (scrollOffset == 0) {
            // For 23 lines at 10 per page the offset becomes 20; with exactly 20 lines it would be
            // 20 and is then reduced to 10 so the last page is not blank.
            scrollOffset = (byte) ((totalLines / linesPerPage) * linesPerPage);
            currentPage = pageCount;
            if (totalLines % linesPerPage == 0) {
                scrollOffset -= linesPerPage;
            }
        }
    }

    /**
     * Moves forward one page while more lines remain, and otherwise wraps to the first page.
     */
    public void nextPage() {
        if ((scrollOffset + linesPerPage) < totalLines) {
            scrollOffset += linesPerPage;
            currentPage++;
        } else {
            scrollOffset = 0;
            currentPage = 1;
        }
    }

    /**
     * Static, so it resets paging for every instance; call it when new text is shown so it starts
     * at page 1.
     */
    public static void resetPaging() {
        totalLines = 0;
        scrollOffset = 0;
        linesPerPage = 0;
        pageCount = 0;
        currentPage = 1;
    }
}
