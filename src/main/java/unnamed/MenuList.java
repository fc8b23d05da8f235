/*
 * Builds and paints a framed table of selectable rows parsed from description. onLayout must run
 * before paintContent. It parses each row into rows, icons and highlighted, and it sets up to
 * three column widths. When fitToContent is set, it also shrinks and centres the clip around the
 * content. paintContent draws the frame, the bottom item row and a bevel, then passes the parsed
 * data and widths to PaintUtil.paintRecordTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rows come from description: rows are split on itemSeparator, fields on separatorChar. A row holds a
 * hint key, a label, zero to two extra text columns and an icon name.
 */
public class MenuList extends BaseScreen
{
	/**
	 * Per row: [0] is the key returned by getHint and [1] is the label with the marker removed.
	 * [2] and [3] are extra columns and stay null when the row has fewer fields.
	 */
	public String[][] rows;
	public Image[] icons;
	public boolean[] highlighted;
	/**
	 * This one-element array is passed to paintRecordTable, and onLayout resets it to 0 together
	 * with selection.
	 */
	public int[] scrollPos = {0};
	/**
	 * Only the last parsed row's field count survives the loop, and that count alone picks the
	 * column layout.
	 */
	public int partCount = 1;
	public int textColumnWidth = 0;
	public int secondColumnWidth = 0;
	public int thirdColumnWidth = 0;
	public char highlightMarker = '_';

	public int[] shadowColors = {0, 0, 0, 0};

	/**
	 * Each color array is indexed by highlight (0 to 3). onLayout overwrites entry 0 of every fill
	 * and border array with a dimmed copy of the colorSet entry.
	 */
	public int[] normalFillColors = {0, 0xe0e0e0, 0xdff4ff, 0xf4e28f};
	public int[] normalTextColors = {0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	public int[] normalBorderColors = {0, 0x8080ff, 0x6060ff, 0x6060ff};
	public int[] normalShadowColors = {0, 0, 0, 0};
	
	public int[] selectedFillColors = {0, 0xffffe0, 0x00b5ce, 0xf58f22};
	public int[] selectedTextColors = {0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	public int[] selectedBorderColors = {0, 0xb0b0ff, 0x5050af, 0xae16ed};
	public int[] selectedShadowColors = {0, 0, 0, 0};
	
	public int[] pressedFillColors = {0, 0xe0e0e0, 0xdff4ff, 0xf4e28f};
	public int[] pressedTextColors = {0xaaaaaa, 0xffffff, 0xffffff, 0xffffff};
	public int[] pressedBorderColors = {0, 0x8080ff, 0x6060ff, 0x6060ff};
	public int[] pressedShadowColors = {0x623800, 0x935400, 0x935400, 0x935400};

	public void onLayout()
	{
		normalFillColors[0] = PaintUtil.dimColor(normalFillColors[colorSet]);
		normalBorderColors[0] = PaintUtil.dimColor(normalBorderColors[colorSet]);
		selectedFillColors[0] = PaintUtil.dimColor(selectedFillColors[colorSet]);
		selectedBorderColors[0] = PaintUtil.dimColor(selectedBorderColors[colorSet]);
		pressedFillColors[0] = PaintUtil.dimColor(pressedFillColors[colorSet]);
		pressedBorderColors[0] = PaintUtil.dimColor(pressedBorderColors[colorSet]);

		// itemCount goes to drawSplitRow as itemCount - 1 and to measureItemWidth. It is forced to
		// 2 only when secondItemId is 0.
		if (secondItemId == 0)
		{
			itemCount = 2;
		}
		
		String[] rawRows = Utils.split(description, itemSeparator);
		rowCount = rawRows.length;
		
		// selection indexes rows (see getHint), so it must be reset when the rebuilt list is shorter
		// than before.
		if (selection >= rowCount)
		{
			selection = 0;  // scroll to top on update
			scrollPos[0] = 0;
		}

		rows = new String[rowCount][4];
		icons = new Image[rowCount];
		highlighted = new boolean[rowCount];

		for (int i=0; i<rowCount; i++)
		{
			// Each row needs at least three fields (key, label, icon), because fewer makes the
			// cols indexes below throw.
			String[] cols = Utils.split(rawRows[i], separatorChar);
			
			partCount = cols.length;
			
			rows[i][0] = cols[0];
			
			// extract highlight flag
			rows[i][1] = cols[1];
			
			// The marker is tested before unescaping, so a label starting with an escaped marker
			// is not flagged.
			if (rows[i][1].length() > 0 && rows[i][1].charAt(0) == highlightMarker)
			{
				highlighted[i] = true;
				rows[i][1] = rows[i][1].substring(1);
			}
			else
			{
				highlighted[i] = false;
			}
			
			rows[i][1] = Utils.unescape(rows[i][1], escapeChar);
			
			// With four fields there is one extra column and then the icon, and with five there
			// are two extra columns and then the icon. Any other count takes field 2 as the icon
			// name and ignores later fields.
			if (partCount == 4)
			{
				rows[i][2] = Utils.unescape(cols[2], escapeChar);
				icons[i] = Utils.loadImage(cols[3]);
			}
			else if (partCount == 5)
			{
				rows[i][2] = Utils.unescape(cols[2], escapeChar);
				rows[i][3] = Utils.unescape(cols[3], escapeChar);
				icons[i] = Utils.loadImage(cols[4]);
			}
			else
			{
				icons[i] = Utils.loadImage(cols[2]);
			}
		}
		
		// Eight pixels go to the frame, matching the clipWidth - 8 passed to paintRecordTable. For
		// example, clipWidth 168 gives 160, split 106/53 for four fields or 80/40/40 for five.
		int estimatedWidth = clipWidth - 8;
		
		textColumnWidth = estimatedWidth;
		secondColumnWidth = 0;
		thirdColumnWidth = 0;
		
		if (partCount == 4)
		{
			textColumnWidth = estimatedWidth * 2/3;
			secondColumnWidth = estimatedWidth/3;
		}
		
		if (partCount == 5)
		{
			textColumnWidth = estimatedWidth/2;
			secondColumnWidth = estimatedWidth/4;
			thirdColumnWidth = estimatedWidth/4;
		}
		
		if (fitToContent)
		{
			// Example: fontHeight 12 and 5 rows give 12 + 5*13 + 12 + 17 = 106. A 200 px clip then
			// moves down by 47 and becomes 106 tall. Rows count fontHeight + 1 each, the row
			// height paintContent uses.
			int maxHeight = fontHeight + rowCount*(fontHeight+1) + fontHeight + 17;
			
			if (clipHeight > maxHeight)
			{
				clipY += (clipHeight - maxHeight)/2;
				clipHeight = maxHeight;
			}
			
			int maxRightWidth = 0;
			int maxLeft = 0;
			int maxRight = 0;
			int maxRight2 = 0;
			
			for (int i=0; i<rowCount; i++)
			{
				// maxLeft is the widest label plus 3 px plus its icon. maxRight and maxRight2 are
				// the widest extra columns plus 2 px, measured only when the default split gave
				// those columns width.
				int w = font.stringWidth(rows[i][1]) + 3;
				
				if (icons[i] != null)
				{
					w += icons[i].getWidth();
				}
				
				if (w > maxLeft)
				{
					maxLeft = w;
				}
				
				if (secondColumnWidth > 0)
				{
					w = font.stringWidth(rows[i][2]) + 2;
					if (w > maxRight)
					{
						maxRight = w;
					}
				}
				if (thirdColumnWidth > 0)
				{
					w = font.stringWidth(rows[i][3]) + 2;
					if (w > maxRight2)
					{
						maxRight2 = w;
					}
				}
			}

			// Once the clip is narrowed here, clipWidth - 8 is at least 2 px wider than maxLeft +
			// maxRight + maxRight2. So the overflow branches below run only when the original clip
			// was too narrow.
			int textWidth = maxLeft + maxRight + maxRight2 + 10;
			int calcWidth = PaintUtil.measureItemWidth(font, itemCount, firstTitle, secondTitle);
			
			if (calcWidth > textWidth)
			{
				textWidth = calcWidth;
			}
			if (clipWidth > textWidth)
			{
				clipX += (clipWidth - textWidth)/2;
				clipWidth = textWidth;
			}
			
			textColumnWidth = clipWidth - 8;
			
			if (partCount == 4)
			{
				// Example with 120 px available (two thirds = 80): maxLeft 70 and maxRight 60
				// split 70/50. maxLeft 90 and maxRight 85 split 60/60. maxLeft 90 and maxRight 40
				// split 80/40.
				if (maxLeft + maxRight > clipWidth - 8)  // if columns won't fit on one line
				{
					if (maxLeft <= 2*(clipWidth - 8)/3)
					{
						textColumnWidth = maxLeft;
						secondColumnWidth = clipWidth - 8 - maxLeft;
					}
					else if (maxRight > 2*(clipWidth - 8)/3)  // column #2 is too wide, give each column equal horiz space
					{
						textColumnWidth = (clipWidth - 8)/2;
						secondColumnWidth = (clipWidth - 8)/2;
					}
					else
					{
						textColumnWidth = clipWidth - 8 - maxRight;
						secondColumnWidth = maxRight;
					}
				}
				else
				{
					textColumnWidth = maxLeft;
					secondColumnWidth = maxRight;
				}
			}
			
			if (partCount == 5)
			{
				// The label column gets maxLeft if that fits in half, else half. The rest w is
				// shared using two thirds of w as the limit. Example: 120 available and maxLeft 70
				// give 60 and w 60, then maxRight 30 (at most 40) gives 30/30.
				if (maxLeft + maxRight + maxRight2 > clipWidth - 8)
				{
					if (maxLeft <= (clipWidth - 8)/2)
					{
						textColumnWidth = maxLeft;
					}
					else
					{
						textColumnWidth = (clipWidth - 8)/2;
					}
					
					if (maxRight + maxRight2 > clipWidth - 8 - textColumnWidth)
					{
						int w = clipWidth - 8 - textColumnWidth;
						
						if (maxRight <= 2*w/3)
						{
							secondColumnWidth = maxRight;
							thirdColumnWidth = w - maxRight;
						}
						else if (maxRight2 <= 2*w/3)
						{
							secondColumnWidth = w - maxRight2;
							thirdColumnWidth = maxRight2;
						}
						else
						{
							secondColumnWidth = w/2;
							thirdColumnWidth = w/2;
						}
					}
					else
					{
						secondColumnWidth = maxRight;
						thirdColumnWidth = maxRight2;
					}
				}
				else
				{
					textColumnWidth = maxLeft;
					secondColumnWidth = maxRight;
					thirdColumnWidth = maxRight2;
				}
			}
		}
	}

	public void paintContent(Graphics g)
	{
		// The border switches from gradientColors to edgeColors once selected is non-zero or
		// animFrame reaches 5.
		int myBorderColor = (selected != 0 || animFrame >= 5) ? edgeColors[highlight] : gradientColors[highlight];
		
		PaintUtil.drawLabeledBar(icon, g, clipX, clipY, clipWidth, clipHeight, font, title, focusLabels[highlight], focusColors[highlight], frameColors[highlight], labelColors[highlight], textColors[highlight], textShadows[highlight], myBorderColor, closeButton, true, frameShadows[highlight], tickCounter, 15);
		
		// The returned value serves as the lower bound of the bevel and the table drawn above this
		// row.
		int rowsBottom = PaintUtil.drawSplitRow(itemCount - 1, selected, firstTitle, secondTitle, font, g, clipX + 2, clipY + clipHeight - 2, clipWidth - 6, borderColors[highlight], gradientColors[highlight], labelShadows[highlight], bgShadows[highlight], labelColors[highlight], textColors[highlight], animFrame, scrollTimer);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// The bevel ends at rowsBottom - 1. The table inside it is inset 1 px left and right and 2
		// px top and bottom.
		PaintUtil.drawRaisedBevel(g, clipX + 2, clipY + fontHeight + 3, clipWidth - 6, rowsBottom - clipY - fontHeight - 4, labelColors[highlight], textColors[highlight], false, hoverColors[highlight]);

		PaintUtil.paintRecordTable(rows, icons, highlighted, rowCount, selection,
								font, g, clipX + 3, clipY + fontHeight + 5, clipWidth - 8, rowsBottom - clipY - fontHeight - 8,
								fontHeight + 1, textColumnWidth, secondColumnWidth, thirdColumnWidth,
								shadowColors[highlight],
								normalFillColors[highlight], normalTextColors[highlight], normalBorderColors[highlight], normalShadowColors[highlight],
								selectedFillColors[highlight], selectedTextColors[highlight], selectedBorderColors[highlight], selectedShadowColors[highlight],
								pressedFillColors[highlight], pressedTextColors[highlight], pressedBorderColors[highlight], pressedShadowColors[highlight],
								false, blinkTimer, 10, scrollPos);
	}
	
	public String getHint()
	{
		return (rowCount > 0) ? rows[selection][0] : "";
	}
}
