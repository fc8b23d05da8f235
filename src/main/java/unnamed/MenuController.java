/*
 * Runs a canvas-based menu UI that keeps screens in two stacks: baseItems for persistent screens
 * and activeItems for overlays, whose last element is focused and takes key input. The constructor
 * makes a canvas whose events are delegated back here. The first size report starts a background
 * thread that repaints at a fixed pace, shows the home screen on its third pass and periodically
 * asks the host for status. Replies are delimited strings that processResponse splits into entries
 * and turns into screens through addItem. onCommand handles negative command ids locally, often by
 * building such reply strings itself, while sendCommand forwards commands above 1 to the host.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import avacs.AppHost;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the same object serves as the body of the repaint and polling thread
 * started in setSizeAndStart.
 */
public final class MenuController implements Runnable {

    // Rendering state
    public boolean needsRedraw = true;
    /**
     * Handed to every item created in addItem and used as the media bytes for type 107; a
     * processResponse call with longRun set clears it when it ends.
     */
    public Object pendingData = null;

    // Core display objects
    public Canvas canvas;
    public Display display;

    // Protocol separators
    public char fieldSeparator = '|';
    public char pairSeparator = '&';
    public char valueSeparator = ':';

    /**
     * escapeChar is passed to Utils.unescape for command -6; itemSeparator joins list entries in
     * generated item strings, and keyValueSeparator separates the parts inside each entry.
     */
    public char escapeChar = '~';
    public char itemSeparator = '^';
    public char keyValueSeparator = '=';
    /**
     * Used only in the text built for entry 5 of command -3.
     */
    public char lineBreak = '\r';

    // String resources and display dimensions
    public String[] strings;
    /**
     * Set by setSizeAndStart and used for screen layout and as the offscreen buffer size.
     */
    public int width;
    public int height;

    // Font and navigation stacks
    public Font font = null;
    /**
     * Overlay stack: removeTop pops from the end, and the last element is drawn focused and
     * receives keys.
     */
    public Vector activeItems = new Vector();
    /**
     * Persistent items, drawn beneath the overlays; insertItem swaps out existing items of the
     * same type.
     */
    public Vector baseItems = new Vector();
    /**
     * Set from the data of command -20 and appended to the arguments of requests for item 82.
     */
    public String extraParam = "";

    // Threading and lifecycle
    private boolean threadStarted = false;
    public boolean running;
    /**
     * Set when types 12, 13 or 14 are added and cleared at the start of each sendCommand; the
     * status poll is skipped while it is set.
     */
    private boolean busy = false;

    // Async response handling
    private boolean sending = false;

    // Host and runtime references
    private AppHost host;
    /**
     * paused drops keys and stops polling; finished also stops polling; idle allows polling and
     * gives base items focus when no overlay has taken it.
     */
    public boolean paused = false;
    public boolean finished = false;
    public boolean idle = false;

    // Transaction and caching state
    private int lastCommand = 0;
    private int lastId = 0;
    private String lastArgs = "";

    /**
     * Four rows of [item id, selection], newest first, which restore the cursor of list types 1,
     * 11 and 33 when they are reopened.
     */
    public int[][] recentCodes = new int[4][2];

    // Timing and action callbacks
    private long nextTick = 0;
    /**
     * Raw reply entries kept for replay: confirmAction comes from type 33 and is replayed by -20,
     * cancelAction comes from type 31 and is replayed by -30, and finalAction comes from id 85 and
     * is replayed by -40.
     */
    private String confirmAction = null;
    private String cancelAction = null;
    private String finalAction = null;

    // Double-buffer graphics
    private Graphics offscreenGraphics;
    public Image offscreenImage;

    /**
     * Built either by -321 as on/off labels per option or by -33 as plain option keys; -331 and
     * -322 read it.
     */
    private String[] options;

    // Display defaults and mutable state
    private int lastSelected = 0;
    /**
     * Poll interval in milliseconds; type 110 entries replace it with a value given in seconds.
     */
    private int refreshMillis = 45000;
    /**
     * Read from app properties in type 105 and later sent as the items of the type 19 screen
     * opened by -81.
     */
    private String number = "";
    private String code = "";

    // Construct the controller tied to the display, localized strings, and app.
    public MenuController(Display display, String[] strings, AppHost host) {
        this.strings = strings;
        this.display = display;
        this.host = host;
        // The returned object must be both a Canvas and a CanvasEvents, or one of the two casts
        // fails; the loop thread is not started here but on the first setSizeAndStart.
        Object created = Utils.createCanvas();
        canvas = (Canvas) created;

        ((CanvasEvents) created).setDelegate(this);
        display.setCurrent(canvas);
    }

    // Paint the current item stack, using an offscreen buffer when enabled.
    public final void paint(Graphics g) {
        try {
            // Without double buffering, items draw directly onto the canvas graphics.
            Graphics paintGraphics = g;
            // With double buffering, items draw into the offscreen image, which is then copied at
            // anchor TOP | LEFT. Paint errors are swallowed so that one bad frame does
            // not stop the loop.
            if (host.doubleBuffered) {
                paintGraphics = offscreenGraphics;
            }

            paintItems(paintGraphics);

            if (host.doubleBuffered) {
                // offscreenImage is sized width by height in createOffscreen, so it covers the
                // whole canvas from the origin.
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    // Draw base items, then active items, with only the top active item focused.
    private void paintItems(Graphics g) {
        // Captured once so that needsRedraw is cleared only after the whole frame has been drawn
        // with it.
        boolean renderAll = needsRedraw;

        int activeCount = activeItems.size();

        boolean showIdle = idle;

        // Draw base items; list items 30 and 32 are also redrawn while focused
        for (int i = 0; i < baseItems.size(); i++) {
            BaseScreen item = elementAt(baseItems, i);
            if (item == null) {
                continue;
            }
            int type = item.type;
            // While any overlay is open, items of type 30 or 32 lose focus; otherwise each base
            // item takes its focus from idle.
            if (activeCount > 0 && (type == 30 || type == 32)) {
                item.focused = false;
            } else {
                item.focused = showIdle;
            }
            // Without a forced redraw, only focused items of type 30 or 32 repaint each frame; for
            // example, with idle true and no overlays, a type 30 item is focused and repaints on
            // every pass.
            if (renderAll || ((type == 30 || type == 32) && item.focused)) {
                item.render(g);
            }
        }

        // Redraw all active items when forced
        if (renderAll) {
            // Stops one short of the top, because the top item is drawn below with focus.
            for (int i = 0; i < activeItems.size() - 1; i++) {
                BaseScreen item = elementAt(activeItems, i);
                if (item == null) {
                    continue;
                }
                item.focused = false;
                item.render(g);
            }
        }

        // Draw the foreground item and track menu selection
        BaseScreen last = lastItem(activeItems);
        if (last != null) {
            last.focused = true;

            if (last.type == 31) {
                lastSelected = last.selection;
            }

            last.render(g);
        }

        // The flag is cleared only by a full pass, so a partial frame never consumes a pending
        // full redraw.
        if (renderAll) {
            needsRedraw = false;
        }
    }

    // Map raw key codes to command IDs and forward them to the top item or base list.
    public final void keyPressed(int keyCode) {
        // Keys are dropped while a reply is being parsed or while paused.
        if (sending || paused) {
            return;
        }
        int command;
        // Game actions are checked first, so a key the device maps to a game action never reaches
        // the raw key code checks below.
        switch (canvas.getGameAction(keyCode)) {
        case Canvas.UP:
            command = 103;
            break;
        case Canvas.DOWN:
            command = 104;
            break;
        case Canvas.LEFT:
            command = 101;
            break;
        case Canvas.RIGHT:
            command = 102;
            break;
        case Canvas.FIRE:
            command = 105;
            break;
        default:
            command = 0;
            // Each check below overwrites command, and no key code matches two of them; # acts
            // like FIRE (105), and several device soft-key codes map to 110 or 111.
            if (keyCode == Canvas.KEY_STAR) {
                command = 115;
            }
            if (keyCode == Canvas.KEY_NUM0) {
                command = 114;
            }
            if (keyCode == Canvas.KEY_POUND) {
                command = 105;
            }
            if (keyCode == -6 || keyCode == 21 || keyCode == -1) {
                command = 110;
            }
            if (keyCode == -7 || keyCode == 22 || keyCode == -4) {
                command = 111;
            }
            break;
        }
        int activeCount = activeItems.size();
        // The top overlay takes the key; with no overlays, every base item of type 30 gets it.
        if (activeCount > 0) {
            ((BaseScreen)activeItems.lastElement()).handleKey(command, keyCode);
        } else {
            for (int i = 0; i < baseItems.size(); i++) {
                if (((BaseScreen)baseItems.elementAt(i)).type == 30) {
                    ((BaseScreen)baseItems.elementAt(i)).handleKey(command, keyCode);
                }
            }
        }
    }

    // Capture the current canvas size, with an offscreen buffer of that size, and mark the UI as
    // needing redraw.
    public final void refresh() {
        // On the first call this also starts the loop thread.
        setSizeAndStart(canvas.getWidth(), canvas.getHeight());
        // The buffer is rebuilt only when it exists and its size differs; with double buffering
        // off, it stays null.
        if (offscreenImage != null && (offscreenImage.getWidth() != width || offscreenImage.getHeight() != height)) {
            createOffscreen();
        }
        needsRedraw = true;
    }

    // Store size and start the background loop if it has not begun yet.
    public final void setSizeAndStart(int w, int h) {
        width = w;
        height = h;
        if (threadStarted) return;
        threadStarted = true;
        running = true;
        new Thread(this).start();
    }

    // Prepare the offscreen buffer and font, then show the start screen.
    private void showHome() {
        // Needs width and height already set, because createOffscreen sizes the image from them.
        createOffscreen();
        // Multiplying by 32 and 8 maps the stored 0 to 2 indices onto the MIDP face constants
        // (system, monospace, proportional) and size constants (medium, small, large).
        font = Font.getFont(host.fontFace * 32, Font.STYLE_PLAIN, host.fontSize * 8);
        // Full-screen type 25 item whose ok id is -48; the last text part is strings[8] when
        // host.status is positive, else strings[9].
        addItem(-25, "", 25, 1, 0, "", false, "", -48, "", 0, "first0=0=first=ff6600==0=" + (host.status > 0 ? strings[8] : strings[9]) + "=0",
                0, 0, 0, 0, false, 0, false);
    }

    // Main loop for delayed startup, status polling, and canvas repaints.
    public final void run() {
        int elapsedFrames = 0;
        // Run the app loop until shutdown and refresh the canvas continuously
        while (running) {
            long now = System.currentTimeMillis();
            // The home screen appears on the third pass, after two repaints have run with an empty
            // stack.
            if (elapsedFrames == 2) {
                showHome();
            }
            elapsedFrames++;
            // When the interval has passed, the next tick is scheduled whether or not a poll is
            // sent, so skipped polls are not retried early.
            if (nextTick < now) {
                nextTick = now + refreshMillis;
                if (!paused && idle && !finished && !busy) {
                    // Command 15 is above 1, so sendCommand forwards it to the host with item id
                    // 0.
                    sendCommand(0, 15, "", null);
                }
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long frameCost = System.currentTimeMillis() - now;
            // Aims for a frame of about 140 ms: a 40 ms frame sleeps 100 ms, while any frame
            // taking 115 ms or more sleeps only 25 ms.
            Utils.sleep(frameCost < 115L ? 140L - frameCost : 25L);
        }
    }

    // Execute menu actions, update navigation state, and serialize data for the host.
    public final void sendCommand(int itemId, int command, String args, Object data) {
        // Any command clears busy, which lets the status poll resume.
        busy = false;
        // Remember the selection, close the top item, and forward commands
        BaseScreen selected;
        // Only open overlays of type 1 or 11 record their selection.
        if ((selected = findById(activeItems, itemId)) != null && (selected.type == 1 || selected.type == 11)) {
            int slot = 0;
            for (int i = 0; i < recentCodes.length; i++) {
                if (recentCodes[i][0] == itemId) {
                    slot = i;
                    break;
                }
            }
            // slot stays 0 both when no row matches and when row 0 matches; then rows shift down
            // and the id is written to row 0. For example, ids [5,7,9,2] with itemId 9 update row
            // 2 in place, while itemId 4 gives [4,5,7,9] and drops 2.
            if (slot == 0) {
                for (int i = recentCodes.length - 1; i > 0; i--) {
                    recentCodes[i][0] = recentCodes[i - 1][0];
                    recentCodes[i][1] = recentCodes[i - 1][1];
                }
            }
            recentCodes[slot][0] = itemId;
            recentCodes[slot][1] = selected.selection;
        }
        if (command == 0 || command == 1) {
            // Commands 0 and 1 close the top overlay, except for the main menu (-1) when no
            // confirmAction is stored; closing the main menu makes the UI idle.
            if (confirmAction != null || itemId != -1) {
                removeTop(1);
                if (itemId == -1) {
                    idle = true;
                }
            }
        }
        if (command < 0) {
            onCommand(command, args);
        }
        // Commands above 1 are remembered so that processResponse can send timed entries back with
        // the same request.
        if (command > 1) {
            lastId = itemId;
            lastCommand = command;
            lastArgs = args;
            if (itemId == 82) {
                lastArgs += fieldSeparator + extraParam;
            }
            host.sendRequest(itemId, command, lastArgs, data);
        }
    }

    // Create a new BaseScreen from style constants or value updates and append it to the stack.
    private int addItem(int id, String title, int type, int style, int value, String icon, boolean replaceTop,
        String okLabel, int okId, String cancelLabel, int cancelId, String items, int itemWidth, int itemHeight, int x,
        int y, boolean fitToContent, int selected, boolean closeButton) {
        // Returns the index of the top overlay after the change, or -1 when the stack is empty;
        // the switch either builds an item and adjusts its layout, or performs an action and
        // leaves item null.
        BaseScreen item = null;
        boolean allowAdd = true;
        int lineHeight = font.getHeight();
        // Build the requested BaseScreen type with layout coordinates
        switch (type) {
        case 1:
            item = new MenuList();
            selected = recentValue(id);
            break;
        case 2:
            item = new ChoiceWidget();
            break;
        case 5:
            // An open type 5 overlay is re-initialised in place instead of being stacked again.
            if ((item = findByType(activeItems, type)) != null) {
                allowAdd = false;
                break;
            }
            item = new ChoiceWidget();
            break;
        case 6:
            item = new ChoiceWidget();
            break;
        case 11:
            item = new ChoiceWidget();
            selected = recentValue(id);
            break;
        case 12:
            // Input and video screens set busy so that the status poll pauses until the next
            // sendCommand.
            busy = true;
            item = new InputScreen();
            break;
        case 13:
            busy = true;
            item = new InputScreen();
            break;
        case 14: {
            busy = true;
            boolean videoAvailable = false;
            // Classes are looked up by name so the optional media API is needed only when this
            // type is requested; on failure item stays null and the -114 dialog is shown instead.
            try {
                // Load the video item only when the Mobile Media video control is available.
                if (Utils.extensionsEnabled()) {
                    Class.forName("javax.microedition.media.control.VideoControl");
                    item = (BaseScreen)Class.forName("unnamed.VideoItem").newInstance();
                    videoAvailable = true;
                }
            } catch (Exception e) {
            }
            if (!videoAvailable) {
                onCommand(-114, null);
            }
            break;
        }
        case 15:
            item = new ChoiceWidget();
            itemWidth = width;
            itemHeight = height;
            x = 0;
            y = 0;
            break;
        case 17:
            item = new ImageItem();
            break;
        case 18:
            item = new ImageItem();
            break;
        case 19: {
            boolean smsAvailable = false;
            try {
                // Load the optional SMS item only when the required WMA classes exist.
                if (Utils.extensionsEnabled()) {
                    Class.forName("javax.wireless.messaging.MessageConnection");
                    Class.forName("javax.wireless.messaging.TextMessage");
                    item = (BaseScreen)Class.forName("unnamed.SmsSender").newInstance();
                    smsAvailable = true;
                }
            } catch (Exception e) {
            }
            if (!smsAvailable) {
                onCommand(-114, null);
            }
            break;
        }
        case 24:
            // A single line along the bottom of the screen.
            item = new ModeWidget();
            itemWidth = width;
            itemHeight = lineHeight;
            x = 0;
            y = height - lineHeight;
            fitToContent = false;
            break;
        case 25:
            item = new ChoiceWidget();
            itemWidth = width;
            itemHeight = height;
            x = 0;
            y = 0;
            break;
        case 30:
            // Reuses the existing base type 30 item, so a new one is created only the first time.
            if ((item = findByType(baseItems, type)) == null) {
                item = new ModeWidget();
            }
            itemWidth = width;
            itemHeight = height;
            x = 0;
            y = 0;
            break;
        case 31:
            item = new ModeWidget();
            // Header height is 24 pixels plus one line plus 5; with a 16-pixel font it is 45.
            itemHeight = 24 + lineHeight + 5;
            itemWidth = width;
            x = 0;
            y = 0;
            selected = lastSelected;
            break;
        case 32:
            item = new ModeWidget();
            itemWidth = width;
            itemHeight = lineHeight;
            x = 0;
            y = 2;
            break;
        case 33:
            // Type 33 becomes a plain type 1 list, so the stored type and findByType see it as 1.
            type = 1;
            item = new MenuList();
            selected = recentValue(id);
            break;
        case 101:
            // Pops the number of overlays given in items; a non-numeric value throws back to the
            // caller.
            removeTop(Integer.parseInt(items));
            break;
        case 102:
            // Plays a bundled resource: items "x" becomes "/x.mid".
            host.playMedia(new StringBuffer().append("/").append(items).append(".mid").toString(), "audio/midi", 1, null);
            break;
        case 104:
            host.settings.save("_Status", "0");
            host.status = 0;
            type = 2;
            item = new ChoiceWidget();
            break;
        case 105:
            number = Utils.getProperty(host, "Number", "");
            // The ok button leads to -81 only when a number is configured; the text adds the code
            // and price parts only when they are present.
            if (number.length() > 0) {
                okId = -81;
                String t = strings[105];
                code = Utils.getProperty(host, "Code", "");
                if (code.length() > 0) {
                    t += strings[106] + code;
                }
                items = t + strings[107] + number;
                String paid = Utils.getProperty(host, "Price", "");
                if (paid.length() > 0) {
                    items += strings[109] + paid;
                }
            }
            type = 2;
            item = new ChoiceWidget();
            break;
        case 107:
            host.playMedia("", items, 1, (byte[])pendingData);
            break;
        case 110:
            // Converts seconds to milliseconds: "30" gives 30000.
            refreshMillis = Integer.parseInt(items) * 1000;
            break;
        case 111:
            host.settings.save("_Status", items);
            host.status = Integer.parseInt(items);
            break;
        default:
            break;
        }
        // Add or replace the item once its drawing settings are ready
        if (item != null) {
            item.init(display, this, id, title, type, style, value, icon, okLabel, okId, cancelLabel,
                    cancelId, items, width, height, itemWidth, itemHeight, x, y, font, fitToContent, selected, pendingData, closeButton);
            // The current top overlay is removed before the new item is pushed, so the new item
            // takes its place.
            if (replaceTop) {
                removeTop(1);
            }
            // Persistent items go to baseItems even for a reused type 5 item, while other items
            // are pushed only when allowAdd is set.
            if (item.persistent) {
                insertItem(item, type);
            } else if (allowAdd) {
                activeItems.addElement(item);
            }
        }
        // Set even when no item is built, so action-only types also trigger a full redraw.
        needsRedraw = true;
        return activeItems.size() - 1;
    }

    // Look up the remembered selection for a menu id, or 0 if none is stored.
    private int recentValue(int id) {
        // Returns 0 when the id has no stored row, which opens the list at its first entry.
        int idx = 0;
        for (int i = 0; i < recentCodes.length; i++) {
            if (recentCodes[i][0] == id) {
                idx = recentCodes[i][1];
                break;
            }
        }
        return idx;
    }

    // Handle navigation commands, app state changes, and menu rendering actions.
    public final void onCommand(int commandId, String data) {
        switch (commandId) {
        case -500:
            // Clearing running ends the loop after its current pass.
            running = false;
            host.destroyApp(false);
            break;
        case -332:
            removeTop(3);
            onCommand(-1, "0");
            break;
        case -331:
            host.selectedOption = data;
            // Entries in options are split on keyValueSeparator, and the value part of the first
            // entry whose key equals data is stored.
            for (int i = 0; i < options.length; i++) {
                String[] value = Utils.split(options[i], keyValueSeparator);
                if (value[0].compareTo(data) != 0) {
                    continue;
                }
                host.selectedValue = value[1];
                break;
            }
            options = null;
            host.performAction(data, 6);
            break;
        case -322:
            host.enabledFlags.delete(0, host.enabledFlags.length());
            // Toggles the chosen entry between strings[16] and strings[17], then rebuilds the
            // flags as 1 or 0 per entry; for example, [on, off] produces "|1|0", and deleteCharAt
            // removes the leading separator to give "1|0".
            options[Integer.parseInt(data)] = (options[Integer.parseInt(data)].compareTo(strings[16]) == 0 ? strings[17] : strings[16]);
            for (int i = 0; i < options.length; i++) {
                host.enabledFlags.append("" + fieldSeparator + (options[i].compareTo(strings[16]) == 0 ? 1 : 0));
            }
            host.enabledFlags.deleteCharAt(0);
            removeTop(1);
            // Reopens the list through -321 with the cursor on the toggled entry; -321 also saves
            // the new flags.
            onCommand(-321, data);
            break;
        case -321:
            host.optionStore.save(host.optionNames.toString(), host.enabledFlags.toString());
            String[] enabled = Utils.split(host.enabledFlags.toString(), fieldSeparator);
            String[] keys = Utils.split(host.optionNames.toString(), fieldSeparator);
            options = new String[keys.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = strings[16];
            }
            // Only indices present in both lists are checked, so options without a stored flag
            // default to strings[16].
            for (int i = 0; i < Math.min(options.length, enabled.length); i++) {
                if (enabled[i].compareTo("0") == 0) {
                    options[i] = strings[17];
                }
            }
            String opts = "";
            for (int i = 0; i < options.length; i++) {
                // Each entry is index=name=state= with a leading itemSeparator; substring(1)
                // strips the first one.
                opts += "" + itemSeparator + i + keyValueSeparator + keys[i] + keyValueSeparator + options[i] + keyValueSeparator;

            }

            opts = opts.substring(1);
            addItem(-17, strings[82], 1, 1, 0, "sicon", false, strings[77], -322, strings[1], 1, opts, width, height, 0, 0, true, Integer.parseInt(data), true);
            break;
        case -200:
            needsRedraw = true;
            break;
        case -116:
            removeTop(1);
            // falls through
        case -117:
            // Reply strings use the field order
            // id|type|style|title|value|replace|okId|okLabel|cancelId|cancelLabel|icon|items; this
            // one is a type 2 dialog with ok id 1 whose text is data.
            processResponse(false, "-117|2|1|" + strings[14] + "|0|0|1|" + strings[20] + "|0||excl|" + data);
            break;
        case -115:
            removeTop(1);
            processResponse(false, "-115|2|1|" + strings[14] + "|0|0|1|" + strings[20] + "|0||excl|" + strings[86]);
            break;
        case -113:
            removeTop(1);
            // falls through
        case -114:
            processResponse(false, "-114|2|1|" + strings[14] + "|0|0|1|" + strings[20] + "|0||excl|" + strings[73]);
            break;
        case -81:
            // Opens the type 19 screen with items "number=code=" and ok id -200, which only forces
            // a redraw.
            processResponse(false, "-81|19|1||0|1|-200||0|||" + number + "=" + code + "=");
            break;
        case -61:
            removeTop(1);
            onCommand(-1, "");
            processResponse(false, "-55|2|1|" + strings[71] + "|0|0|1|" + strings[1] + "|0||excl|" + data);
            break;
        case -48:
            removeTop(1);
            // A stored user value longer than two characters opens the -3 entry 1 action;
            // otherwise the main menu opens. Both paths then fall through to add the type 32 and
            // type 30 base items.
            if (host.settings.load("_user", "0").length() > 2) {
                popTwo();
                onCommand(-3, "1");
            } else {
                onCommand(-1, "0");
            }
            // falls through
        case -50:
            processResponse(false, "501|32|1||0|0|0||0|||0^0");
            processResponse(false, "11|30|9||0|0|-20||-40|||0^1=2EBB03=icon=" + strings[88] + "=" + strings[87]);
            break;
        case -41:
            host.performAction("", 7);
            break;
        case -40:
            if (finalAction != null) {
                processResponse(false, finalAction);
                break;
            }
            break;
        case -33:
            String allpager = "";
            // options holds the raw keys here, which -331 later matches against the chosen key.
            options = Utils.split(data, fieldSeparator);
            for (int i = 0; i < options.length; i++) {
                allpager += "" + itemSeparator + options[i] + keyValueSeparator;

            }

            allpager = allpager.substring(1);
            processResponse(false, "-56|1|1|" + strings[61] + "|0|0|-331|" + strings[83] + "|1|" + strings[20] + "|sicon|" + allpager);

            break;
        case -30:
            if (cancelAction != null) {
                processResponse(false, cancelAction);
                break;
            }
            break;
        case -20:
            if (confirmAction != null) {
                extraParam = data;
                processResponse(false, confirmAction);
                break;
            }
            break;
        case -6:
            removeTop(1);
            // Drop the trailing character and hand the decoded text to the host.
            host.performAction(Utils.unescape(data.substring(0, data.length() - 1), escapeChar), 2);
            break;
        case -5:
            // Apply the chosen settings entry.
            switch (Integer.parseInt(data)) {
            case 1:
                removeTop(1);
                // Sound stays off when the host reports no support; the settings list then reopens
                // at its first entry.
                host.soundOn = !host.soundOn;
                if (!host.soundSupported) {
                    host.soundOn = false;
                }
                onCommand(-4, "0");
                break;
            case 2:
                // Font size cycles 0, 1, 2, 0. Up to eight overlays are cleared and rebuilt with
                // the new font, so the main menu, the settings list (with its cursor on this
                // entry) and the base items are recreated.
                host.fontSize++;
                if (host.fontSize > 2) {
                    host.fontSize = 0;
                }
                font = Font.getFont(host.fontFace * 32, Font.STYLE_PLAIN, host.fontSize * 8);
                removeTop(8);
                onCommand(-1, "0");
                onCommand(-4, "1");
                onCommand(-50, "");
                break;
            case 3:
                host.fontFace++;
                if (host.fontFace > 2) {
                    host.fontFace = 0;
                }
                font = Font.getFont(host.fontFace * 32, Font.STYLE_PLAIN, host.fontSize * 8);
                removeTop(8);
                onCommand(-1, "0");
                onCommand(-4, "2");
                onCommand(-50, "");
                break;
            case 4:
                host.performAction("", 5);
                break;
            case 5:
                removeTop(1);
                // The buffer must be recreated or released at once, since paint picks its target
                // from this flag.
                host.doubleBuffered = !host.doubleBuffered;
                createOffscreen();
                onCommand(-4, "4");
                break;
            case 6:
                host.performAction("", 3);
                break;
            }
            break;
        case -4:
            // Entries are id=label=value=, joined by ^; an entry value selects its label by
            // offset, such as strings[91 + fontSize].
            String optionsDialog = "1=" + strings[78] + "=" + (host.soundOn ? strings[16] : strings[17]) + "=sound^2=" + strings[90] + "=" + strings[91 + host.fontSize] + "=^3=" + strings[94] + "=" + strings[95 + host.fontFace] + "=^4=" + strings[79] + "=" + host.statistics.toString()
                    + "=^5=" + strings[80] + "=" + (host.doubleBuffered ? strings[16] : strings[17]) + "=^6=_" + strings[81] + "==";
            addItem(-3, strings[68], 1, 1, 0, "sicon", false, strings[77], -5, strings[1], 1, optionsDialog, width, height, 0, 0, true, Integer.parseInt(data), true);
            break;
        case -3:
            switch (Integer.parseInt(data)) {
            case 1:
                host.performAction("" + width + keyValueSeparator + height, 1);
                break;
            case 3:
                onCommand(-4, "0");
                break;
            case 4:
                processResponse(false, "-51|2|1|" + strings[69] + "|0|0|1|" + strings[20] + "|-41|" + strings[74] + "|info|" + strings[103]);
                break;
            case 5:
                processResponse(false, "-52|2|2|" + strings[70] + "|0|0|1|" + strings[1] + "|0||info|" + strings[101] + (lineBreak) + (lineBreak) + strings[100] + " v" + host.version + (lineBreak) + strings[102] + host.settings.load("_user", "0"));
                break;
            case 6:
                processResponse(false, "-53|12|1|" + strings[75] + "|0|0|-6|" + strings[1] + "|1|" + strings[20] + "||=16=");
                break;
            case 7:
                onCommand(-500, "0");
                break;
            case 8:
                processResponse(false, "-54|105|2|" + strings[98] + "|0|0|1|" + strings[110] + "|0||excl|");
                break;
            }
            break;
        case -1:
            // If the main menu is already open, it is only dismissed, and only when confirmAction
            // is set, by popping up to eight overlays.
            if (findById(activeItems, commandId) != null) {
                if (confirmAction != null) {
                    removeTop(8);
                    idle = true;
                }
                break;
            }
            idle = false;
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            // The icon is picked at random between two names; the cancel id -500 exits the app,
            // and the close button appears only when confirmAction is set.
            addItem(commandId, strings[72], 1, 1, 0, (random.nextInt() & 1) == 0 ? "male" : "female", false, strings[1], -3, " " + strings[6] + " ", -500,
                // Main menu entries; entry 8 appears only when a number is configured.
                    "1=" + strings[66] + "=" + "^3=" + strings[68] + "=" + "^4=" + strings[69] + "=" + "^5=" + strings[70] + (
                    host.status == 0 ? "=^6=" + strings[71] + "=" : "=") + (host.status == 0 && Utils.getProperty(host, "Number", "").length() > 0 ? "^8=" + strings[98] + "=" : "") + "^7=" + strings[6] + "=",
                // Center the menu at three quarters of the screen size.
                    width * 3 / 4, height * 3 / 4, (width - width * 3 / 4) / 2, (height - height * 3 / 4) / 2, false, 0, confirmAction != null);
            break;
        }

    }

    // Find the first item with the given id, or null if none matches.
    private BaseScreen findById(Vector v, int id) {
        BaseScreen it = null;
        for (int i = 0; i < v.size(); i++) {
            BaseScreen candidate;
            // Returns the first match, so when ids repeat, the item lowest in the stack wins.
            if ((candidate = elementAt(v, i)).actionId != id) {
                continue;
            }
            it = candidate;
            break;
        }
        return it;
    }

    // Find the first item of the given type, or null if none matches.
    private BaseScreen findByType(Vector v, int type) {
        BaseScreen it = null;
        for (int i = 0; i < v.size(); i++) {
            BaseScreen candidate;
            if ((candidate = elementAt(v, i)).type != type) {
                continue;
            }
            it = candidate;
            break;
        }
        return it;
    }

    // Remove the requested number of top menu items and request a repaint.
    private void removeTop(int count) {
        BaseScreen it = null;
        // Asking for more items than the stack holds simply empties it, because lastItem returns
        // null and removing null changes nothing.
        for (int i = 0; i < count; i++) {
            it = lastItem(activeItems);
            activeItems.removeElement(it);
        }
        needsRedraw = true;
    }

    // Replace matching persistent list items or safely insert the new item.
    private void insertItem(BaseScreen it, int type) {
        BaseScreen si = null;
        int index = 0;
        // Every base item of the same type is removed, and index records where the last match was
        // found; with no match it stays 0, so the item goes to the front and is drawn first.
        for (int i = 0; i < baseItems.size(); i++) {
            if ((si = elementAt(baseItems, i)).type != type) {
                continue;
            }
            baseItems.removeElement(si);
            index = i;
        }
        try {
            // If index is past the end after the removals, the exception is swallowed and the item
            // is not added.
            baseItems.insertElementAt(it, index);
        } catch (Exception e) {
        }
    }

    // Read a vector item defensively and return null if indexing fails.
    private static BaseScreen elementAt(Vector v, int i) {
        BaseScreen m = null;
        try {
            // Returns null for an out-of-range index or for a non-BaseScreen element.
            m = (BaseScreen)v.elementAt(i);
        } catch (Exception e) {
        }
        return m;
    }

    // Read the last vector item defensively and return null if unavailable.
    private static BaseScreen lastItem(Vector v) {
        BaseScreen m = null;
        try {
            // Returns null for an empty vector instead of throwing.
            m = (BaseScreen)v.lastElement();
        } catch (Exception e) {
        }
        return m;
    }

    // Pop the top two menu items and return to the idle state.
    public final void popTwo() {
        // Used by -48 to drop two overlays before opening its next screen.
        removeTop(2);
        idle = true;
    }

    // Parse delimited menu definitions, create items, and queue timed responses.
    public final void processResponse(boolean longRun, String reply) {
        // sending makes keyPressed ignore keys while the response is parsed. Any exception is
        // swallowed so the flag is always reset. A call nested in a parse (a dialog that an entry
        // opens) leaves the flag and the pending request to the parse around it.
        boolean nested = sending;
        sending = true;
        try {
            // Push back the next status poll
            if (longRun) {
                // Long-running replies push the next status poll a full interval away.
                nextTick = System.currentTimeMillis() + refreshMillis;
            }
            String[] items = Utils.split(reply, pairSeparator);
            String leftover = "";
            for (int i = 0; i < items.length; i++) {
                try {
                    // Fields are
                    // id|type|style|title|value|replace|okId|okLabel|cancelId|cancelLabel|icon|items;
                    // overlays open centred at four fifths of the screen, so 240x320 gives 192x256
                    // at (24,32).
                    String[] menu = Utils.split(items[i], fieldSeparator);
                    int value = Integer.parseInt(menu[4]);
                    int type = Integer.parseInt(menu[1]);
                    int id = Integer.parseInt(menu[0]);
                    // In longRun mode, entries of type 33 or 31 and those with id 85 are not
                    // shown, but they are still stored as actions below.
                    if (!longRun || type != 33 && type != 31 && id != 85) {
                        addItem(id, menu[3], type, Integer.parseInt(menu[2]), value, menu[10], Integer.parseInt(menu[5]) == 1, menu[7], Integer.parseInt(menu[6]), menu[9],
                                Integer.parseInt(menu[8]), menu[11], this.width * 4 / 5, this.height * 4 / 5, (this.width - this.width * 4 / 5) / 2, (this.height - this.height * 4 / 5) / 2, true, 0, true);
                    }
                    // A positive value is a lifetime in minutes: value 5 received at time T gets
                    // T+300000 appended, and such entries are collected to be sent back with the
                    // pending request.
                    if (longRun && value > 0 && lastId != 0) {
                        items[i] = items[i] + "" + valueSeparator + (System.currentTimeMillis() + value * 60000);
                        leftover += (leftover.length() > 0 ? pairSeparator + items[i] : items[i]);
                    }
                    switch (type) {
                    case 31:
                        cancelAction = items[i];
                        break;
                    case 33:
                        confirmAction = items[i];
                        break;
                    }

                    if (id == 85) {
                        finalAction = items[i];
                    }
                } catch (Exception e) {
                }
            }
            if (leftover.length() > 0) {
                host.sendRequest(lastId, lastCommand, lastArgs, leftover);
            }
            if (!nested) {
                lastId = 0;
                lastCommand = 0;
                lastArgs = "";
            }
        } catch (Exception e) {
        }
        if (!nested) {
            sending = false;
        }
        if (longRun) {
            pendingData = null;
        }
    }

    // Show a value item with the given header.
    public final void showValue(long amount, String header) {
        // Shows the amount as the text of a type 24 line at the bottom of the screen.
        addItem(-24, header, 24, 1, 0, "", false, "", 0, "", 0, "" + amount, 0, 0, 0, 0, true, 0, false);
    }

    // Pop one menu item and request a repaint.
    public final void popOne() {
        removeTop(1);
    }

    // Create or clear the offscreen image when double buffering is enabled.
    private void createOffscreen() {
        // Needs positive width and height, or Image.createImage throws; turning buffering off
        // drops the image so paint draws directly.
        if (host.doubleBuffered) {
            offscreenImage = Image.createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        } else {
            offscreenImage = null;
            offscreenGraphics = null;
        }
    }

}
