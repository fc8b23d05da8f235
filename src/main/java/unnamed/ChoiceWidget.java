/*
 * One widget class lays out, paints and handles keys for several kinds of menu item, chosen by the
 * inherited type field. onLayout mostly parses the inherited description string into per-type
 * arrays and may shrink and center the clip rectangle around the content. paintContent reads that
 * state on every frame, handleKey changes selection or slider values or sends commands through
 * listener, and getHint builds the status string from the same fields. onLayout has to run before
 * painting or key handling, because arrays such as itemLabels, channelSliders and rgbValues are
 * only created there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item whose layout, painting and keys depend on type: 11 is a list of labeled entries,
 * 2 is wrapped text with smileys, 5 is a chat log, 6 is an RGB picker, 15 is an image preview and
 * 25 is a timed splash followed by a reveal animation.
 */
public final class ChoiceWidget extends BaseScreen {
	public Image previewImage;

	/**
	 * For type 11 this is the row pitch in pixels. For type 5 it is passed to parseChatRecords and
	 * then overwritten with the record selection that call returns.
	 */
	public int scrollIndex;

	/**
	 * Colors indexed by highlight, passed to the text and chat list painters.
	 */
	public int[] palette;

	/**
	 * The hoverColors that were in place before type 5 replaced them, later passed to
	 * paintChatLog.
	 */
	public int[] savedPalette;

	/**
	 * Held in a one-element array, so a callee that writes element 0 changes this widget's value.
	 */
	public int[] scrollOffset;

	public Image[][] tileImages;

	public Vector rows;

	/**
	 * Pixels the type 25 reveal area grows per frame horizontally, and below, vertically.
	 */
	public int stepWidth;

	public int stepHeight;

	public int titleColor;

	public int footerColor;

	public String title2;

	public String footer;

	/**
	 * Number of frames the type 25 reveal takes to open fully, and also to close.
	 */
	public int frameCount;

	public long startTime;

	public Image splashImage;

	public boolean failed;

	public boolean imageTooLarge;

	/**
	 * Per type 11 entry: the key returned by getHint, the label line and the value line.
	 */
	public String[][] itemLabels;

	/**
	 * Per type 11 entry the pair from parseHexColor, or element 1 set to -1 when the entry shows
	 * text instead of a color.
	 */
	public int[][] itemColors;

	public char markerChar;

	/**
	 * Element 1 is the picked color and element 0 its dimmed form, kept in step by handleKey.
	 */
	public int[] rgbValues;

	/**
	 * Bit positions of the red, green and blue channels in a packed color.
	 */
	public int[] shifts;

	/**
	 * Per channel a pair of the dimmed value and the value from 0 to 255.
	 */
	public int[][] channelSliders;

	/**
	 * Per 2-pixel step of a slider track, a pair of dimmed and full channel intensity.
	 */
	public int[][] gradientRows;

	public int trackHeight;

	public int sliderWidth;

	public int sliderStep;

	public int gradientSteps;

	public String[] lines;

	public String[] wrappedLines;

	public String statusText;

	public int[] overflowOffset;

	public int contentHeight;

	/**
	 * Number of display rows before the selected chat record, recomputed whenever the selection
	 * moves.
	 */
	public int selectionOffset;

	public int listHeight;

	public int listTop;

	public int listLeft;

	public String label;

	public ChoiceWidget() {
		previewImage = null;
		scrollIndex = 0;
		palette = new int[] { 0xaaaaaa, 0, 0x72a8, 0 };
		scrollOffset = new int[1];
		tileImages = null;
		rows = new Vector();
		titleColor = 0;
		footerColor = 0;
		frameCount = 12;
		splashImage = null;
		failed = false;
		imageTooLarge = false;
		markerChar = '*';
		shifts = new int[] { 16, 8, 0 };
		statusText = "";
		overflowOffset = new int[1];
	}

	public final void onLayout() {
		if (secondItemId == 0)
			itemCount = 2;
		int w1 = 0;
		switch (type) {
		case 11:
			String descriptors[] = Utils.split(description,
					itemSeparator);
			rowCount = descriptors.length;
			itemLabels = new String[rowCount][3];
			itemColors = new int[rowCount][2];
			for (int i = 0; i < rowCount; i++) {
				String fields[] = Utils.split(descriptors[i],
						separatorChar);
				itemLabels[i][0] = fields[0];
				itemLabels[i][1] = Utils.unescape(fields[1],
						escapeChar);
				itemLabels[i][2] = Utils.unescape(fields[2],
						escapeChar);
				// a leading marker means the second field holds a color instead of text
				if (itemLabels[i][1].charAt(0) == markerChar) {
					itemColors[i] = PaintUtil.parseHexColor(itemLabels[i][2]);
					itemLabels[i][1] = itemLabels[i][1].substring(1);
				} else {
					itemColors[i][1] = -1;
				}
			}

			// Two text lines plus 7 pixels, so a fontHeight of 12 gives a pitch of 31.
			scrollIndex = 2 * fontHeight + 7;
			if (fitToContent) {
				// Title row, all entries and the button row. With fontHeight 12 and 3 entries this
				// is 12 + 93 + 3 + 12 + 4 = 124; a 200-pixel clip then moves down 38 and becomes
				// 124 high.
				int h1 = fontHeight + scrollIndex * rowCount + 1 + 2 + fontHeight + 4;
                if (clipHeight > h1) {
                    clipY += (clipHeight - h1) / 2;
                    clipHeight = h1;
                }
				for (int i = 0; i < rowCount; i++) {
					int w = font.stringWidth(itemLabels[i][1]);
					if (w > w1)
						w1 = w;
					w = font.stringWidth(itemLabels[i][2]);
					if (w > w1)
						w1 = w;
				}
				// 5 pixels of padding on each side of the widest label or value.
				w1 += 10;
				// The box must also be wide enough for the button row.
				int w2 = PaintUtil.measureItemWidth(font, itemCount,
						firstTitle, secondTitle);
				if (w2 > w1)
					w1 = w2;
                if (clipWidth > w1) {
                    clipX += (clipWidth - w1) / 2;
                    clipWidth = w1;
                }
			}
			break;
		case 2:
			// The first field is the message text and an optional second field becomes the status
			// hint.
			lines = Utils.split(description, separatorChar);
			if (lines.length > 1)
				statusText = lines[1];
			// The unescaped text is stored back into lines[0] and then wrapped to the clip width
			// less 10. An empty split gives no rows.
			wrappedLines = lines.length > 0 ? PaintUtil.wrapText(
					lines[0] = Utils.unescape(lines[0],
							escapeChar), font, clipWidth
							- 10) : new String[0];
			if (tileImages == null)
				tileImages = PaintUtil.loadSmileyImages();
			// Cleared first, because each layout pass rebuilds one vector of parsed pieces per
			// wrapped line.
			rows.removeAllElements();
			for (int i = 0; i < wrappedLines.length; i++) {
				Vector v = new Vector();
				PaintUtil.parseSmileyText(wrappedLines[i], v, tileImages);
				rows.addElement(v);
			}

			rowCount = rows.size();
			if (fitToContent) {
				// Text lines plus title and button rows plus 17 pixels of frame.
				int h = wrappedLines.length * fontHeight + 2 * fontHeight + 17;
                if (clipHeight > h) {
                    clipY += (clipHeight - h) / 2;
                    clipHeight = h;
                }
				for (int i = 0; i < wrappedLines.length; i++) {
					int w = font.stringWidth(wrappedLines[i]);
					if (w > w1)
						w1 = w;
				}

				w1 += 10;
				int w2 = PaintUtil.measureItemWidth(font, itemCount, firstTitle,
						secondTitle);
				if (w2 > w1)
					w1 = w2;
                if (clipWidth > w1) {
                    clipX += (clipWidth - w1) / 2;
                    clipWidth = w1;
                }
			}
			// rowCount becomes the number of scroll positions: rows less those that fit, plus one.
			// With 10 lines, fontHeight 12 and clipHeight 113, (113 - 24 - 17) / 12 = 6 fit,
			// giving 10 - 6 + 1 = 5.
			rowCount = rowCount - (clipHeight - fontHeight - fontHeight - 17) / fontHeight + 1;
			break;
		case 5:
			// Only on the first layout, so a later pass does not save the replacement colors over
			// the originals.
			if (tileImages == null) {
				savedPalette = hoverColors;
				hoverColors = (new int[] { 0xaaaaaa, 0xffffff, 0xceefff,
						0xfdf9c9 });
				tileImages = PaintUtil.loadSmileyImages();
			}
			String descriptor[] = Utils.split(description,
					itemSeparator);
			// The first descriptor is the log's label, which getHint returns.
			label = descriptor[0];
			// The helper fills rows from the records and returns the selected record's row index.
			selection = PaintUtil.parseChatRecords(descriptor, rows, scrollIndex,
					tileImages, clipWidth - 10, separatorChar, escapeChar,
					font, (flags & 8) == 8);
			scrollIndex = selection;
			rowCount = rows.size();
			contentHeight = rowCount * fontHeight;
			// The list sits below the title row with a 3-pixel inset.
			listTop = clipY + fontHeight + 5;
			listLeft = clipX + 3;
			listHeight = clipY + clipHeight - listTop - 3;
			// Overflowing content starts scrolled to the bottom: 240 pixels of rows in a 150-pixel
			// list gives an offset of 90.
			if (contentHeight > listHeight) {
				scrollOffset[0] = contentHeight - listHeight;
				overflowOffset[0] = scrollOffset[0];
			}
			selectionOffset = PaintUtil.countRowsBeforeRecord(rows, selection);
			break;
		case 6:
			// split the packed RGB value into its three channels
			rgbValues = PaintUtil.parseHexColor(description);
			rowCount = 3;
			channelSliders = new int[rowCount][2];
			// Subtraction binds tighter than the shift, so each step removes the higher channels
			// first. For 0x3366CC, red is 0x33, green is (0x3366CC - 0x330000) >> 8 = 0x66 and
			// blue is what is left, 0xCC.
			channelSliders[0][1] = rgbValues[1] >> shifts[0];
			channelSliders[1][1] = rgbValues[1]
					- (channelSliders[0][1] << shifts[0]) >> shifts[1];
			channelSliders[2][1] = rgbValues[1]
					- (channelSliders[0][1] << shifts[0])
					- (channelSliders[1][1] << shifts[1]);
			channelSliders[0][0] = PaintUtil.dimColor(channelSliders[0][1]);
			channelSliders[1][0] = PaintUtil.dimColor(channelSliders[1][1]);
			channelSliders[2][0] = PaintUtil.dimColor(channelSliders[2][1]);
			// A 60-pixel slider area plus the title and button rows and 17 pixels of frame.
			int h = 60 + 2 * fontHeight + 17;
            if (clipHeight > h) {
                clipY += (clipHeight - h) / 2;
                clipHeight = h;
            }
			// At least 60 pixels wide, more if the button row needs it.
			int w2 = 60;
			int w3 = PaintUtil.measureItemWidth(font, itemCount, firstTitle,
					secondTitle);
			if (w3 > w2)
				w2 = w3;
            if (clipWidth > w2) {
                clipX += (clipWidth - w2) / 2;
                clipWidth = w2;
            }
			// The track takes whatever height the title, buttons and frame leave over.
			trackHeight = clipHeight - 2 * fontHeight - 17;
			sliderStep = 10;
			sliderWidth = 4;
			// One gradient step for every 2 pixels of track.
			gradientSteps = trackHeight / 2;
			gradientRows = new int[gradientSteps][2];
			for (int i = 0; i < gradientSteps; i++) {
				// Intensity falls from 255 at the top. With 30 steps, row 0 is 255 with a dimmed
				// 170 and row 29 is 8 with a dimmed 5.
				gradientRows[i][1] = 255 * (gradientSteps - i) / gradientSteps;
				gradientRows[i][0] = 2 * gradientRows[i][1] / 3;
			}

			break;
		case 15:
			// userData is the reply's attached file; the bounds give the offset and length passed to
			// createImage. Without a picture in it, failed is set.
			try {
				int[] dims = Utils.findPayload((byte[]) userData);
				previewImage = Image.createImage((byte[]) userData, dims[0],
						dims[1]);
				// The raw bytes are dropped once the image is decoded.
				userData = null;
				// Image plus title and button rows plus 13 pixels of frame and margin.
				int photoHeight = previewImage.getHeight() + 2 * fontHeight + 13;
				int photoWidth = previewImage.getWidth() + 8;
                // Here the clip is left unchanged and paintContent blanks it in black and centers
                // the image without a frame.
                if (photoWidth > clipWidth || photoHeight > clipHeight) {
                    imageTooLarge = true;
                    break;
                }
                if (photoWidth < clipWidth) {
                    clipX += (clipWidth - photoWidth) / 2;
                    clipWidth = photoWidth;
                }
                if (photoHeight < clipHeight) {
                    clipY += (clipHeight - photoHeight) / 2;
                    clipHeight = photoHeight;
                }
			} catch (Exception exception) {
				failed = true;
			}
			break;

		case 25:
			// A single button, which starts selected.
			itemCount = 1;
			selected = 0;
			// The fields are the splash image, splash background, reveal image, reveal background,
			// title, title color, footer and footer color, with colors in hex.
			String s[] = Utils.split(description,
					separatorChar);
			// small screens use the "s"-prefixed image variants
			if (clipWidth <= 128 && clipHeight <= 128) {
				s[0] = (new StringBuffer("s")).append(s[0])
						.toString();
				s[2] = (new StringBuffer("s")).append(s[2])
						.toString();
			}
			splashImage = Utils.loadImage(s[0]);
			statusText = s[2];
			// Loaded here only if no preview image exists yet; paintContent loads it again when
			// the splash ends.
			if (previewImage == null)
				previewImage = Utils.loadImage(statusText);
			frameColors[2] = Integer.parseInt(s[1], 16);
			frameColors[1] = Integer.parseInt(s[3], 16);
			title2 = Utils.unescape(s[4],
					escapeChar);
			titleColor = Integer.parseInt(s[5], 16);
			footer = Utils.unescape(s[6],
					escapeChar);
			footerColor = Integer.parseInt(s[7], 16);
			// Growth per frame that spans the clip after frameCount frames: a 240-pixel width and
			// 12 frames gives 20.
			stepWidth = clipWidth / frameCount;
			stepHeight = clipHeight / frameCount;
			startTime = System.currentTimeMillis();
        	break;
        }
	}

	public final void paintContent(Graphics g) {
		// The seam uses the gradient color for the first few animation frames after the first
		// button gets selected.
		int seamColor = edgeColors[highlight];
        if (selected == 0 && animFrame < 5)
            seamColor = gradientColors[highlight];
        int shadowBottom = 0;
        // Every type but 25 gets the framed title bar and the button row, unless an oversized
        // image only needs a black background. The value from drawSplitRow is used below as the
        // lower edge of the content area.
        if (type != 25) {
            if (imageTooLarge) {
                g.setColor(0);
                g.fillRect(clipX, clipY, clipWidth, clipHeight);
            } else {
                PaintUtil
                        .drawLabeledBar(icon, g, clipX, clipY, clipWidth,
                                clipHeight, font, title,
                                focusLabels[highlight],
                                focusColors[highlight],
                                frameColors[highlight],
                                labelColors[highlight], textColors[highlight],
                                textShadows[highlight], seamColor, closeButton,
                                true, frameShadows[highlight], tickCounter, 20);
                shadowBottom = PaintUtil.drawSplitRow(itemCount - 1, selected,
                        firstTitle, secondTitle, font, g, clipX + 2, clipY
                                + clipHeight - 2, clipWidth - 6,
                        borderColors[highlight], gradientColors[highlight],
                        labelShadows[highlight], bgShadows[highlight],
                        labelColors[highlight], textColors[highlight],
                        animFrame, scrollTimer);
                // The clip is reset to the whole widget before the content is drawn.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        switch (type) {
        case 6:
            PaintUtil
                    .drawRaisedBevel(g, clipX + 2, clipY + fontHeight + 3,
                            clipWidth - 6, shadowBottom - clipY - fontHeight
                                    - 4, labelColors[highlight],
                            textColors[highlight], true, hoverColors[highlight]);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            int sx = 0;
            int sy = clipY + fontHeight + 6;
            for (int i = 0; i < rowCount; i++) {
                // Sliders sit one sliderStep apart, starting one step in from the left edge.
                sx = clipX + 2 + sliderStep * (i + 1);
                int dx = sx - sliderWidth / 2;
                for (int j = 0; j < gradientSteps; j++) {
                    // The gradient intensity is shifted into slider i's own channel, so slider 0
                    // draws shades of red.
                    g.setColor(gradientRows[j][highlight != 0 ? 1 : 0] << shifts[i]);
                    g.drawRect(dx, sy + (j << 1), sliderWidth, 1);
                }

                // Sliders are selected with negative indexes, so with rowCount 3 the value -3
                // picks slider 0. The knob uses the highlight color for the first frames after
                // selection.
                int c = (rowCount + selected != i || animFrame >= 5 ? borderColors
                        : gradientColors)[highlight];
                // The knob's height follows the value: with a 60-pixel track and value 128 it sits
                // at sy + 60 - 30 - 2 = sy + 28.
                PaintUtil
                        .drawSunkenBevel(g, sx - sliderWidth, sy + trackHeight
                                - (channelSliders[i][1] * trackHeight) / 256
                                - 2, sliderWidth * 2, 4, labelColors[highlight],
                                textColors[highlight], true, c);
            }

            // preview swatch of the current color
            g.setColor(rgbValues[highlight != 0 ? 1 : 0]);
            // The swatch is drawn one step right of the last slider, with a dimmed outline.
            g.fillRect(sx + sliderStep, sy, sliderStep, trackHeight);
            g.setColor(rgbValues[0]);
            g.drawRect(sx + sliderStep, sy, sliderStep, trackHeight);
            break;

        case 2:
            PaintUtil
                    .drawRaisedBevel(g, clipX + 2, clipY + fontHeight + 3,
                            clipWidth - 6, shadowBottom - clipY - fontHeight
                                    - 4, labelColors[highlight],
                            textColors[highlight], true, hoverColors[highlight]);
            PaintUtil
                    .paintScrollingList(rows, wrappedLines, font, fontHeight, g,
                            clipX + 3, clipY + fontHeight + 4, clipWidth - 8,
                            shadowBottom - clipY - fontHeight - 6,
                            focusShadows[highlight], palette[highlight],
                            scrollTimer, selection, rowCount, scrollOffset,
                            (flags & 8) != 8);
            break;

        case 5:
            PaintUtil
                    .drawRaisedBevel(g, clipX + 2, clipY + fontHeight + 3,
                            clipWidth - 6, shadowBottom - clipY - fontHeight
                                    - 4, labelColors[highlight],
                            textColors[highlight], true, hoverColors[highlight]);
            // The list height is recomputed each frame from the button row's actual top.
            listHeight = shadowBottom - listTop - 2;
            PaintUtil
                    .paintChatLog(g, listLeft, listTop, clipWidth - 8, listHeight,
                            selectionOffset, scrollOffset, overflowOffset, font,
                            fontHeight, highlight, rowCount, selection, rows,
                            palette[highlight], savedPalette[highlight],
                            scrollTimer);
            break;

        case 11:
            // Bottom of the list area, relative to clipY.
            int cbBottom = shadowBottom - clipY - 1;
            int yOffset = clipY + fontHeight;
            // Once the selected row would pass the visible bottom, the list shifts up by as many
            // row pitches as it takes to show it, less 4 pixels.
            if ((selection + 1) * scrollIndex > cbBottom - 4)
                yOffset -= ((selection + 1) * scrollIndex - cbBottom + 3 + scrollIndex) / scrollIndex * scrollIndex - 4;
            int fgColor, bgColor;
            for (int i = 0; i < rowCount; i++) {
                // The clip is applied before each row and again after its label, so rows stay in
                // the list area below the title.
                g.setClip(clipX, clipY + fontHeight + 1, clipWidth, cbBottom
                        - fontHeight - 1);
                PaintUtil.drawRaisedBevel(g, clipX + 2, yOffset + 3 + scrollIndex
                        * i, clipWidth - 6, 2 * fontHeight + 4,
                        labelColors[highlight], textColors[highlight], false,
                        hoverColors[highlight]);
                fgColor = focusShadows[highlight];
                bgColor = hoverColors[highlight];
                // Only the selected entry's value text uses the alternate colors.
                if (selection == i) {
                    fgColor = labelColorsAlt[highlight];
                    bgColor = hoverBorders[highlight];
                }
                PaintUtil.drawIconLabel(null, itemLabels[i][1], font, g, clipX + 3,
                        yOffset + 4 + scrollIndex * i, clipWidth - 8,
                        fontHeight + 1, focusShadows[highlight],
                        frameColors[highlight], false, blinkTimer, 20);
                g.setClip(clipX, clipY + fontHeight + 1, clipWidth, cbBottom
                        - fontHeight - 1);
                // Color entries draw a swatch in place of the value text, outlined in the dimmed
                // color when selected.
                if (itemColors[i][1] >= 0) {
                    g.setColor(itemColors[i][highlight != 0 ? 1 : 0]);
                    g.fillRect(clipX + 4, yOffset + fontHeight + 6 + scrollIndex
                            * i, clipWidth - 10, fontHeight - 1);
                    if (selection == i) {
                        g.setColor(itemColors[i][0]);
                        g.drawRect(clipX + 3, yOffset + fontHeight + 5 + scrollIndex
                                * i, clipWidth - 9, fontHeight);
                    }
                } else {
                    PaintUtil.drawIconLabel(null, itemLabels[i][2], font, g,
                            clipX + 3, yOffset + fontHeight + 5 + scrollIndex
                                    * i, clipWidth - 8, fontHeight + 1,
                            fgColor, bgColor, false, blinkTimer, 20);
                }
            }
            break;

        case 15:
            if (failed) {
                // A failed decode is reported through the listener with code -115, and nothing is
                // drawn.
                listener.sendCommand(actionId, -115, null,
                        null);
            } else if (imageTooLarge) {
                g.drawImage(previewImage, clipX + clipWidth / 2, clipY
                        + clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                PaintUtil.drawRaisedBevel(g, clipX + 2, clipY + fontHeight + 3,
                        clipWidth - 6, shadowBottom - clipY - fontHeight - 4,
                        labelColors[highlight], textColors[highlight], false,
                        hoverColors[highlight]);
                g.setClip(clipX + 3, clipY + fontHeight + 4, clipWidth - 8,
                        shadowBottom - clipY - fontHeight - 6);
                // Centered in the content area between the title and button rows.
                g.drawImage(previewImage, clipX + (clipWidth - 8) / 2 + 3, clipY
                        + (clipHeight - 2 * fontHeight - 13) / 2 + fontHeight + 4, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;

        case 25:
            if (splashImage != null) {
                g.setColor(frameColors[2]);
                g.fillRect(clipX, clipY, clipWidth, clipHeight);
                g.drawImage(splashImage, clipX + clipWidth / 2, clipY + clipHeight
                        / 2, Graphics.HCENTER | Graphics.VCENTER);
                // the splash image is shown for three seconds
                if (System.currentTimeMillis() - startTime >= 3000L) {
                    // With no splash image, later frames show the reveal and key presses are no
                    // longer ignored. blinkTimer restarts at 0 to drive the reveal steps.
                    splashImage = null;
                    blinkTimer = 0;
                    previewImage = Utils.loadImage(statusText);
                }
            } else {
                g.setColor(frameColors[1]);
                g.fillRect(clipX, clipY, clipWidth, clipHeight);
                int w = 0;
                int h = 0;
                int steps = 0;
                // grow, hold, then shrink the visible area around the image
                if (blinkTimer >= frameCount + 5) {
                    // With frameCount 12: timer values 0 to 12 grow, 13 to 16 hold at 12 steps,
                    // and 17 to 29 shrink, since 29 - 17 = 12 down to 29 - 29 = 0.
                    steps = 2 * frameCount - blinkTimer + 5;
                    w = steps * stepWidth;
                    h = steps * stepHeight;
                } else if (blinkTimer <= frameCount) {
                    steps = blinkTimer;
                    w = steps * stepWidth;
                    h = steps * stepHeight;
                } else {
                    steps = frameCount;
                    w = steps * stepWidth;
                    h = steps * stepHeight;
                }
                // Once the cycle is over the area is empty and a key press is simulated, which
                // sends the item's command if the widget is active.
                if (blinkTimer > 2 * frameCount + 5) {
                    w = 0;
                    h = 0;
                    handleKey(0, 0);
                }
                // The image is drawn through a centered window of the current size.
                g.setClip(clipX + (clipWidth - w) / 2, clipY
                        + (clipHeight - h) / 2, w, h);
                if (previewImage != null)
                    g.drawImage(previewImage, clipX + clipWidth / 2, clipY
                            + clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.setColor(titleColor);
                g.drawString(title2, clipX + clipWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(footerColor);
                g.drawString(footer, clipX + 2, clipY + clipHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;

        default:
            break;
        }
	}

	public final void handleKey(int keyCode, int modifiers) {
		// Keys are ignored while the widget is inactive.
		if (active)
			switch (type) {
			case 6:
				switch (keyCode) {
				// On a slider this confirms the color, sending firstItemId with the hex hint. On a
				// button the base class handles it.
				case 105:
					if (selected < 0)
						listener.sendCommand(actionId, firstItemId,
								getHint(), null);
					else
						super.handleKey(keyCode, modifiers);
					break;

				case 103:
					if (selected < 0) {
						int index = rowCount + selected;
						// The value moves in steps of 8 and is clamped, so 250 becomes 255, not
						// 258.
						channelSliders[index][1] += 8;
						if (channelSliders[index][1] > 255)
							channelSliders[index][1] = 255;
						channelSliders[index][0] = PaintUtil
								.dimColor(channelSliders[index][1]);
						// The three channels are packed back into one color and its dimmed form is
						// updated.
						rgbValues[1] = (channelSliders[0][1] << shifts[0])
								+ (channelSliders[1][1] << shifts[1])
								+ channelSliders[2][1];
						rgbValues[0] = PaintUtil.dimColor(rgbValues[1]);
					}
					break;

				case 104:
					if (selected < 0) {
						int index = rowCount + selected;
						channelSliders[index][1] -= 8;
						if (channelSliders[index][1] < 0)
							channelSliders[index][1] = 0;
						channelSliders[index][0] = PaintUtil
								.dimColor(channelSliders[index][1]);
						rgbValues[1] = (channelSliders[0][1] << shifts[0])
								+ (channelSliders[1][1] << shifts[1])
								+ channelSliders[2][1];
						rgbValues[0] = PaintUtil.dimColor(rgbValues[1]);
					}
					break;

                case 101:
                    // Selection runs through the sliders as -rowCount to -1 and then the buttons 0
                    // to itemCount - 1, wrapping at each end. Resetting animFrame and scrollTimer
                    // restarts the highlight effects.
                    selected--;
                    animFrame = 0;
                    if (selected < -rowCount)
                        selected = itemCount - 1;
                    scrollTimer = 0;
                    break;

                case 102:
                    selected++;
                    animFrame = 0;
                    if (selected >= itemCount)
                        selected = -rowCount;
                    scrollTimer = 0;
                    break;

                default:
                    super.handleKey(keyCode, modifiers);
                    break;
                }
                break;

            case 5:
                switch (keyCode) {
                case 103:
                    // move up to the previous row that starts a record
                    do {
                        selection--;
                        if (selection <= 0) {
                            selection = 0;
                            break;
                        }
                    } while (((String) ((Vector) rows.elementAt(selection)).elementAt(0))
                            .length() <= 0);
                    selectionOffset = PaintUtil.countRowsBeforeRecord(rows,
                            selection);
                    break;

                case 104:
                    int oldSelection = selection;
                    // If no record starts below, the selection stays where it was.
                    do {
                        selection++;
                        if (selection >= rowCount) {
                            selection = oldSelection;
                            break;
                        }
                    } while (((String) ((Vector) rows.elementAt(selection)).elementAt(0))
                            .length() <= 0);
                    selectionOffset = PaintUtil.countRowsBeforeRecord(rows,
                            selection);
                    break;

                default:
                    super.handleKey(keyCode, modifiers);
                    break;
                }
                break;

            case 25:
                // Keys do nothing while the splash is shown.
                if (splashImage == null)
                    listener.sendCommand(actionId, firstItemId,
                            "", null);
                break;

            default:
                super.handleKey(keyCode, modifiers);
                break;
            }
    }

	/**
	 * Sets and returns the status hint for the current type. Type 6 gives the color in hex without
	 * leading zeros, so 0x0000FF gives "ff". Type 11 gives the selected entry's key, or an empty
	 * string when there are none. Other types keep the previous text, such as the status field of
	 * type 2.
	 */
	public final String getHint() {
        switch (type) {
        case 5:
            statusText = label;
            break;
        case 6:
            statusText = Integer.toHexString(rgbValues[1]);
            break;
        case 11:
            statusText = rowCount > 0 ? itemLabels[selection][0] : "";
            break;
        case 15:
            statusText = description;
            break;
        default:
            break;

        case 25:
            statusText = "";
            break;
        }
		return statusText;
	}
}
