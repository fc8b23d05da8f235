/*
 * Runs one of four widgets chosen by type, each parsing description in onLayout and drawing in
 * paintContent. Type 24 is a progress bar filled in proportion to tickCounter against a number
 * parsed from description, and type 30 is a scrolling list of entries built by
 * PaintUtil.parseChatRecords over an optional random tiled background. Type 31 is a sliding row of
 * icons spaced 20 px apart with a caption under the selected one, and type 32 is a pair of
 * adjacent colored labels. handleKey moves selection in types 30 and 31 and maps other keys onto
 * BaseScreen codes, and getHint returns the selected item's key.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Behaviour is picked by type: 24 is a timed progress bar, 30 a scrolling entry list, 31 an icon
 * bar and 32 a two-part label. Keys are handled only in modes 30 and 31.
 */
public final class ModeWidget extends BaseScreen
{
	/**
	 * In type 24 this holds the number parsed from description. In type 30 it carries the
	 * selection across layouts.
	 */
	public int selectedItem = 0;

	public Image[][] tileImages = null;

	public Image[] cellImages = null;
	public int cellImageCount = 4;
	public int[][] cellGrid = null;  // background image index per 64x64 cell

	public Vector entries = new Vector();
	/**
	 * scrollLimit and scrollOffset are one-element arrays so paintChatLog can write them back.
	 */
	public int[] scrollLimit = new int[1];
	
	public int contentHeight;
	public int cursorY;
	
	public int viewHeight;
	public int[] scrollOffset = new int[1];
	public int contentTop;
	public int contentLeft;
	
	public int[] textColors2 = {0xaaaaaa, 0, 0x72a8, 0};
	
	public int[] accentColors;
	
	/**
	 * Fill advance per tick, in thousandths of a pixel.
	 */
	public int pixelsPerTick;
		
	public int tickSize = 8;
	public int stepRate = 0;
	
	public String[] labels;
	public int[] labelWidths;
	
	public Image[] questIcons;
	public String[][] questTexts;
	
	public final void onLayout()
	{
		switch (type)
		{
			case 24:  // timed progress bar
				// A zero or non-numeric description makes this case throw. Example with tickSize 8
				// and 5000: stepRate is 5000/125 = 40. pixelsPerTick is 160*10^6/40000 = 4000 for
				// a 160 px clip, so the fill grows 4 px per tick and reaches 160 at tick 40.
				selectedItem = Integer.parseInt(description);

				stepRate = selectedItem/(1000/tickSize);
				
				pixelsPerTick = clipWidth*1000*1000/(selectedItem*tickSize);
				break;
			case 30:  // scrolling entry list
				persistent = true;
				
				// This block runs once per widget, because a second pass would copy the
				// replacement palette into accentColors and lose the original hoverColors.
				if (tileImages == null)
				{
					accentColors = hoverColors;
					hoverColors = new int[]{0xaaaaaa, 0xffffff, 0xc2e8ff, 0xc2e8ff};
					tileImages = PaintUtil.loadSmileyImages();
				}

				if (colorSet == 3)
				{
					boolean imagesReloaded = false;
					
					if (cellImages == null)
					{
						imagesReloaded = true;
						cellImages = new Image[cellImageCount];
	
						for (int i=0; i<cellImageCount; i++)
						{
							cellImages[i] = Utils.loadImage("cl" + i);
						}
					}

					if ((flags & 8) == 8 || imagesReloaded)  // refill the background grid on update or after loading the images
					{
						// Cells are 64 px, and the count is rounded up so partial edge cells are
						// covered; clipWidth 176 gives 3 columns.
						int gridX = clipWidth/64;
						
						if (clipWidth - gridX*64 > 0)
						{
							gridX++;
						}
						
						int gridY = clipHeight/64;
						
						if (clipHeight - gridY*64 > 0)
						{
							gridY++;
						}
						
						cellGrid = new int[gridX][gridY];
						
						{
							Random r = new Random();
							r.setSeed(System.currentTimeMillis());
							// cellImageCount - 1 serves as a bit mask. It covers every index
							// 0..count-1 only while the count is a power of two, and the count is
							// restored afterwards.
							cellImageCount--;
							
							for (int j=0; j<gridX; j++)
							{
								for (int i=0; i<gridY; i++)
								{
									cellGrid[j][i] = r.nextInt() & cellImageCount;
								}
							}
							
							cellImageCount++;
						}
					}
				}
				else
				{
					// Dropping the images makes a later colorSet 3 layout reload them and rebuild
					// the grid.
					cellImages = null;
				}
				
				String[] lines = Utils.split(description, itemSeparator);
				
				if ((flags & 8) == 8)
				{
					scrollOffset[0] = 0;
					scrollLimit[0] = 0;
				}
				
				// Receives the previous selection and returns the new one. selection and selectedItem
				// are kept equal.
				selection = PaintUtil.parseChatRecords(lines, entries, selectedItem,
												tileImages, clipWidth - 10, 
												separatorChar, escapeChar, font, (flags & 8) == 8);
													
				selectedItem = selection;
												
				rowCount = entries.size();
				
				// Each entry counts as one font line, and viewHeight is clipHeight - 2. When
				// content is taller, limit and offset both start at the bottom: 20 entries at
				// fontHeight 12 in a 100 px clip give 240 - 98 = 142.
				contentHeight = rowCount*fontHeight;
				contentTop = clipY + 1;
				contentLeft = clipX + 1;
				viewHeight = clipY + clipHeight - contentTop - 1;
				
				if (contentHeight > viewHeight)
				{
					scrollLimit[0] = scrollOffset[0] = contentHeight - viewHeight;
				}
				
				cursorY = PaintUtil.countRowsBeforeRecord(entries, selection);
				break;
				
			case 31:  // icon bar
				String[] lines2 = Utils.split(description, itemSeparator);

				rowCount = lines2.length;
				
				questTexts = new String[rowCount][2];
				questIcons = new Image[rowCount];
				
				for (int i=0; i<rowCount; i++)
				{
					String[] fields = Utils.split(lines2[i], separatorChar);
					
					questTexts[i][0] = fields[0];
					
					questTexts[i][1] = Utils.unescape(fields[1], escapeChar);

					questIcons[i] = Utils.loadImage(fields[2]);
					
					if (questIcons[i] == null)
					{
						questIcons[i] = Utils.loadImage("quest");
					}
				}
				
				// The bar starts 20 px above its resting place. paintContent adds 2 per paint and
				// caps at 5, so the slide-in takes 13 paints.
				tickCounter = -20;
				break;
			case 32:  // two-part label
				persistent = true;
								
				labelWidths = new int[2];
				labels = Utils.split(description, itemSeparator);
				labelWidths[0] = font.stringWidth(labels[0]);
				labelWidths[1] = font.stringWidth(labels[1]);
				
				hoverColors = new int[] {0x237aa8, 0x35b8fc, 0x26b5ea, 0x26b5ea};
				accentColors = new int[] {0x9f3c72, 0xef5aac, 0xffb0b0, 0xffb0b0};
				
				// This places the second label's right end 2 px left of x = clipWidth; widths 40
				// and 30 with clipWidth 176 give clipX 104.
				clipX = clipWidth - labelWidths[0] - labelWidths[1] - 2;
				
				break;
		}
	}

	public final void paintContent(Graphics g)
	{
		switch (type)
		{
			case 24:
				// The bar restarts once tickCounter passes stepRate.
				if (tickCounter > stepRate)
				{
					tickCounter = 0;
				}
				
				// The title is drawn twice under two clips, so its color changes exactly where the
				// fill ends.
				g.setClip(clipX, clipY, tickCounter * pixelsPerTick/1000, fontHeight);
				g.setColor(hoverBorders[highlight]);
				g.fillRect(clipX, clipY, tickCounter * pixelsPerTick/1000, fontHeight);
				g.setColor(labelColorsAlt[highlight]);
				g.drawString(title, clipX + 1, clipY, Graphics.TOP | Graphics.LEFT);
				
				g.setClip(clipX + tickCounter * pixelsPerTick/1000, clipY, clipWidth - tickCounter * pixelsPerTick/1000, fontHeight);
				g.setColor(hoverColors[highlight]);
				g.fillRect(clipX + tickCounter * pixelsPerTick/1000, clipY, clipWidth - tickCounter * pixelsPerTick/1000, fontHeight);
				g.setColor(focusShadows[highlight]);
				g.drawString(title, clipX + 1, clipY, Graphics.TOP | Graphics.LEFT);
				break;
			case 30:
				if (highlight == 3)
				{
					// Exceptions while tiling are caught so the list below is still painted.
					try
					{
						for (int j=0; j<cellGrid.length; j++)
						{
							for (int i=0; i<cellGrid[j].length; i++)
							{
								if (cellImages[cellGrid[j][i]] != null)
								{
									g.drawImage(cellImages[cellGrid[j][i]], j*64, i*64, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
					catch (Exception e){}
				}
				else
				{
					g.setColor(hoverColors[highlight]);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
				}
				
				PaintUtil.paintChatLog(g, contentLeft, contentTop, clipWidth - 2, viewHeight,
						cursorY, scrollOffset, scrollLimit, font, fontHeight,
						highlight, rowCount, selection, entries,
						textColors2[highlight], accentColors[highlight], scrollTimer);
				break;
			case 31:
				tickCounter += 2;
				
				if (tickCounter > 5)
				{
					tickCounter = 5;
				}
				
				int pad1 = 0, pad2 = 0;
				
				int ocX = clipX + 5;
				int ocY = clipY + tickCounter;
				
				PaintUtil.drawDoubleFrame(g, clipX, ocY - 4, clipWidth, 26, frameColors[highlight], labelColors[highlight], textColors[highlight], true, frameShadows[highlight]);
				
				// The caption shows only after the slide-in ends and while the widget is active.
				// It is centred under the selected icon and clamped to x = 1 at the left:
				// selection 0, clipX 0 and a 60 px text give 11 - 30 < 0, so x is 1.
				if (tickCounter == 5 && active)
				{
					int txtW = font.stringWidth(questTexts[selection][1]);
					int txtX = clipX + (selection+1)*20 - 8 - 1;
					
					if (txtX - txtW/2 < 0)
					{
						txtX = 1;
					}
					else
					{
						txtX -= txtW/2;
					}

					g.setColor(0xffffff);
					g.fillRect(txtX + 1 + pad1, ocY + 16 + 5 + pad2, txtW + 2, fontHeight);
					g.setColor(0x000000);
					g.drawString(questTexts[selection][1], txtX + 2 + pad1, ocY + 16 + 5 + pad2, Graphics.TOP | Graphics.LEFT);
					g.drawRect(txtX + pad1, ocY + 16 + 4 + pad2, txtW + 3, fontHeight + 1);
				}
				
				ocY++;
				
				for (int i=0; i<rowCount; i++)
				{
					// When active, the selected icon shifts 1 px up-left under a sunken bevel;
					// otherwise it gets a raised bevel.
					if (i == selection)
					{
						if (active)
						{
							g.drawImage(questIcons[i], ocX - 1 + pad1, ocY - 1 + pad2, Graphics.TOP | Graphics.LEFT);
							PaintUtil.drawSunkenBevel(g, ocX - 3 + pad1, ocY - 3 + pad2, 20, 20, labelColors[highlight], textColors[highlight], false, frameColors[highlight]);
						}
						else
						{
							g.drawImage(questIcons[i], ocX + pad1, ocY + pad2, Graphics.TOP | Graphics.LEFT);
							PaintUtil.drawRaisedBevel(g, ocX - 2 + pad1, ocY - 2 + pad2, 20, 20, labelColors[highlight], textColors[highlight], false, frameColors[highlight]);
						}
					}
					else
					{
						g.drawImage(questIcons[i], ocX + pad1, ocY + pad2, Graphics.TOP | Graphics.LEFT);
					}
					
					ocX += 20;
				}
				break;
			case 32:
				g.setColor(hoverColors[highlight]);
				g.fillRect(clipX, clipY, labelWidths[0], fontHeight);
				g.setColor(accentColors[highlight]);
				g.fillRect(clipX + labelWidths[0], clipY, labelWidths[1], fontHeight);
				g.setColor(0x000000);
				g.drawString(labels[0], clipX, clipY, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[1], clipX + labelWidths[0], clipY, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}
	
	public final void handleKey(int keyId, int keyStates)
	{
		// Types 24 and 32 have no case below, so their keys are dropped. Every branch in types 30
		// and 31 returns, so nothing falls through.
		if (!active)
		{
			return;
		}
		
		String s;
		switch (type)
		{
			case 30:
				switch (keyId)
				{
					case 101:
						selected = 2;
						super.handleKey(105, keyStates);
						return;
					case 102:
						s = getHint();
						// The hint is an entry's first field, and it is empty when the list is.
						listener.sendCommand(actionId, s.length() > 0 && s.charAt(0) == '-' ? 320 : -20, s, null);
						return;
					// Steps back to the nearest five-field entry. At the top it stops on entry 0
					// whatever its size: from 0 it goes to -1 and is clamped back to 0.
					case 103: do   // previous entry that has five fields
									{
										selection--;
										
										if (selection <= 0)
										{
											selection = 0;
											break;  // break do-while
										}
									}
									while (((Vector) entries.elementAt(selection)).size() != 5);
									
									// cursorY is recomputed here, as in onLayout, so it follows
									// every selection change.
									cursorY = PaintUtil.countRowsBeforeRecord(entries, selection);
									return;
					// Steps forward to the next five-field entry; if none remains, selection
					// returns to where it was.
					case 104: int backup = selection;
									do   // next entry that has five fields
									{
										selection++;
										
										if (selection >= rowCount)
										{
											selection = backup;
											break;  // break do-while
										}
									}
									while (((Vector) entries.elementAt(selection)).size() != 5);
									
									cursorY = PaintUtil.countRowsBeforeRecord(entries, selection);
									return;
					case 105:
					case 111:
						selected = 1;
						super.handleKey(105, keyStates);
						return;
					case 110:
						super.handleKey(115, keyStates);
						return;
					default:
						selected = 1;
						super.handleKey(keyId, keyStates);
						return;
				}
			case 31:
				switch (keyId)
				{
					// Keys 101 and 102 are forwarded as 103 and 104, and then the listener gets
					// command -200. Keys 103 and 104 themselves become 114.
					case 101:
						super.handleKey(103, keyStates);
						listener.sendCommand(actionId, -200, null, null);
						return;
					case 102:
						super.handleKey(104, keyStates);
						listener.sendCommand(actionId, -200, null, null);
						return;
					case 103:
					case 104:
						super.handleKey(114, keyStates);
						return;
					default:
						super.handleKey(keyId, keyStates);
						return;
				}
		}
	}
	
	public final String getHint()
	{
		String s = "";
		
		// Type 30 returns the first element of the selected entry and type 31 the selected icon's
		// key field. Every other type returns an empty string.
		switch (type)
		{
			case 30:
				if (rowCount > 0)
				{
					Vector v = (Vector) entries.elementAt(selection);
					s = (String) v.elementAt(0);
				}
				break;
			case 31:
				s = questTexts[selection][0];
				break;
		}
		
		return s;
	}
}
