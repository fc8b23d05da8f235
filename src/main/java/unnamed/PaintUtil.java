/*
 * Draws the panels, labels, lists, tables and chat log of a small screen through the MIDP lcdui
 * Graphics API, and turns raw chat records into ready-to-draw lines. The bevel helpers sit under
 * the framed widgets, and drawIconLabel does the label drawing for bars, table cells and split-row
 * buttons. Scroll positions live in one-element int arrays (ypanelu1, ypanelu2) that the caller
 * keeps between repaints, and each paint call eases them a few pixels toward a target. For chat,
 * parseChatRecords wraps text with wrapText, splits it into strings and smiley frame arrays with
 * parseSmileyText, and stores the lines in a Vector that paintChatLog later reads.
 * loadSmileyImages supplies those frame arrays, and the tick and scrollDelay values drive the
 * scrolling of text that is too long.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaintUtil {

	/**
	 * Draws a framed bar with an optional square button at its right edge, then the label in the
	 * width that is left. The label's height is always the font height plus one, whatever height
	 * is passed.
	 */
	public static void drawLabeledBar( Image icon, Graphics g, int x, int y, int width, int height, Font font, String label, int labelColor, int textbackcolor, int panelrefcolor, int panelcolor, int sunkencolor, int sunkencolor2, int sunkenbackcolor, boolean drawButton, boolean bigborders, int btnborderscolor, int tick, int scrollDelay ) {
		int rightpadding = 0, th = font.getHeight();
		// Big borders take two extra pixels on the right for the shadow that drawDoubleFrame adds,
		// so the button and label move in by that much.
		if( bigborders ) rightpadding = 2;
		
		drawDoubleFrame( g, x, y, width, height, panelrefcolor, panelcolor, sunkencolor, bigborders, btnborderscolor );
		
		int buttwidth = 0;
		if( drawButton ) {
			buttwidth = th;
			g.setColor( textbackcolor );
			// The button is font-height wide, so buttwidth also shrinks the label field.
			g.fillRect( x + width - th - 1 - rightpadding, y + 1, buttwidth, th + 1 );
			drawCrossedBox( g, x + width - th - 1 - rightpadding, y + 2, buttwidth - 1, th - 1, sunkenbackcolor, sunkencolor2, panelcolor, sunkencolor );
		}
		
		drawIconLabel( icon, label, font, g, x + 1, y + 1, width - 2 - rightpadding - buttwidth, th + 1, labelColor, textbackcolor, false, tick, scrollDelay );
		// drawIconLabel narrows the clip to the label field, so the clip is reset to the whole bar
		// for later drawing.
		g.setClip( x, y, width, height );
	}

	/**
	 * Fills the field, draws an optional icon at its left edge, and draws the label clipped to the
	 * rest, centred when asked and scrolling when too wide. The clip is left narrowed on return,
	 * so callers must reset it.
	 */
	public static void drawIconLabel( Image icon, String label, Font font, Graphics g, int x, int y, int width, int height, int labelcolor, int textbackcolor, boolean centered, int tick, int scrollDelay ) {
		// Scrolling only happens while tick exceeds scrollDelay; a zero or negative difference
		// leaves the label still.
		int scrollVstup = tick - scrollDelay;
		
		// A color of zero or below skips the fill, which leaves the background showing through.
		if( textbackcolor > 0 ) {
			g.setColor( textbackcolor );
			g.fillRect( x, y, width, height );
		}
		
		int iconwidth = 0;
		// The icon is vertically centred, and the text field starts after its width.
		if( icon != null ) {
			g.drawImage( icon, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT );
			iconwidth =  icon.getWidth();
			x += iconwidth;
			width -= iconwidth;
		}
		
		g.setColor( labelcolor );
		// The text keeps a one-pixel margin on each side, which is why widths below are compared
		// against width - 2.
		g.clipRect( x + 1, y + 1, width - 2, height - 1 );
		
		int delkaTextu = font.stringWidth( label );
		int kx = x + 1;
		
		// Example: a field 62 wide gives 60 usable pixels, and a label 40 wide is shifted right by
		// (60 - 40) / 2 = 10.
		if( centered && delkaTextu < width - 2 ) {
			kx += ( width - 2 - delkaTextu ) / 2;
		}
		
		// text wider than the field scrolls and is drawn a second time behind itself
		if( scrollVstup > 0 && delkaTextu > width - 2 ) {
			// The offset is scrollVstup modulo one cycle, the text width plus half the field.
			// Example: a label 100 wide in a field 62 wide gives a cycle of 130; at scrollVstup
			// 150 the offset is 20.
			int posun = scrollVstup - ( delkaTextu + ( width - 2 ) / 2 ) * ( scrollVstup / ( delkaTextu + ( width - 2 ) / 2 ) );
			kx -= posun;
			// The trailing copy starts one cycle to the right, leaving a gap of half the field
			// between copies so the loop looks seamless.
			g.drawString( label, kx + delkaTextu + ( width - 2 ) / 2, y + 1, Graphics.TOP | Graphics.LEFT );
		}
		
		g.drawString( label, kx, y + 1, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws a filled sunken panel; with bigborders it first adds a two-pixel shadow along the
	 * bottom and right and shrinks the panel by two so the shadow stays visible.
	 */
	public static void drawDoubleFrame( Graphics g, int x, int y, int width, int height, int borderscolor, int borderscolor2, int color, boolean bigborders, int shadowcolor ) {
		int borderwidth = 0;
		
		if( bigborders ) {
			g.setColor( shadowcolor );
			g.drawLine( x + 2, y + height - 2, x + width - 2, y + height - 2 );
			g.drawLine( x + width - 2, y + 2, x + width - 2, y + height - 2 );
			g.drawLine( x + 2, y + height - 1, x + width - 1, y + height - 1 );
			g.drawLine( x + width - 1, y + 2, x + width - 1, y + height - 1 );
			borderwidth = 2;
		}
		
		// The argument order differs from this method's own: borderscolor2 is the top-left edge,
		// color the bottom-right edge, and borderscolor the fill.
		drawSunkenBevel( g, x, y, width - borderwidth, height - borderwidth, borderscolor2, color, true, borderscolor );
	}

	/**
	 * Draws a one-pixel frame whose top and left edges use bevelcolor2 and whose bottom and right
	 * edges use bevelcolor, with an optional fill inset by one pixel so it does not cover the
	 * edges.
	 */
	public static void drawRaisedBevel( Graphics g, int x, int y, int width, int height, int bevelcolor, int bevelcolor2, boolean bg, int bgcolor ) {
		if( bg ) {
			g.setColor( bgcolor );
			g.fillRect( x + 1, y + 1, width - 2, height - 2 );
		}
		
		g.setColor( bevelcolor );
		g.drawLine( x + width - 1, y, x + width - 1, y + height - 1 );
		g.drawLine( x, y + height - 1, x + width - 1, y + height - 1 );
				
		// Drawing top-left last means the two shared corner pixels take bevelcolor2.
		g.setColor( bevelcolor2 );
		g.drawLine( x, y, x + width - 1, y );
		g.drawLine( x, y, x, y + height - 1 );
	}

	/**
	 * Mirror of drawRaisedBevel: bevelcolor2 goes on the bottom and right and bevelcolor on the
	 * top and left, which is drawn last and so owns the shared corners.
	 */
	public static void drawSunkenBevel( Graphics g, int x, int y, int width, int height, int bevelcolor, int bevelcolor2, boolean bg, int bgcolor ) {
		if( bg ) {
			g.setColor( bgcolor );
			g.fillRect( x + 1, y + 1, width - 2, height - 2 );
		}
		
		g.setColor( bevelcolor2 );
		g.drawLine( x, y + height - 1, x + width - 1, y + height - 1 );
		g.drawLine( x + width - 1, y, x + width - 1, y + height - 1 );
		
		g.setColor( bevelcolor );
		g.drawLine( x, y, x + width - 1, y );
		g.drawLine( x, y, x, y + height - 1 );
	}

	/**
	 * Draws a frame without fill and then a centred label in it; bgcolor fills the field, bgcolor2
	 * is the text color, and textcolor is used only for the frame's bottom-right edge.
	 */
	private static void drawFramedText( Graphics g, int x, int y, int width, int height, int bgcolor, int bgcolor2, String text, Font font, int bevelcolor, int textcolor, int tick, int scrollDelay ) {
		drawSunkenBevel( g, x, y, width, height, bevelcolor, textcolor, false, bgcolor );
		drawIconLabel( null, text, font, g, x + 1, y + 1, width - 2, height - 2, bgcolor2, bgcolor, true, tick, scrollDelay );
	}

	/**
	 * Draws a filled sunken box with an X across it; bevelcolor is the fill and bevelcolor2 the
	 * cross.
	 */
	private static void drawCrossedBox( Graphics g, int x, int y, int width, int height, int bevelcolor, int bevelcolor2, int bgcolor, int crosscolor ) {
		drawSunkenBevel( g, x, y, width, height, bgcolor, crosscolor, true, bevelcolor );
		g.setColor( bevelcolor2 );
		// Both diagonals stop two pixels inside each edge so they do not touch the frame.
		g.drawLine( x + 2, y + 2, x + width - 3, y + height - 3 );
		g.drawLine( x + 2, y + height - 3, x + width - 3, y + 2 );
	}

	/**
	 * Paints the rows of children, where each row is a Vector of Strings and Image[] frame arrays,
	 * scrolled so that row selectpos sits at the top. ypanelu1[0] holds the current pixel offset
	 * between calls. labels[i] is used only to measure the width for centring.
	 */
	public static void paintScrollingList( Vector children, String[] labels, Font font, int padding, Graphics g, int x, int y, int width, int height, int color, int scrollColor, int position, int selectpos, int records, int[] ypanelu1, boolean centered ) {
		g.setClip( x, y, width, height );
		
		// The target offset puts the selected row at the top of the area.
		int panelpos = padding * selectpos;
		int scrolling = ypanelu1[0] - panelpos;
		int step = 3;
		
		// The step is the full row height when the offset is more than a row away, and 3 pixels
		// otherwise. Example: padding 20 and an offset of 0 toward a target of 60 go 20, 40, 60.
		if( scrolling > padding || scrolling < -padding ) {
			step = padding;
		}
		
		if( scrolling > 0 ) {
			ypanelu1[0] -= step;
		}
		if( scrolling < 0 ) {
			ypanelu1[0] += step;
		}
		// Near the target the offset snaps onto it, so the fixed 3-pixel steps cannot overshoot
		// back and forth forever. Example: 55 moves to 58, and the next call snaps to 60.
		if( scrolling <= 2 && scrolling >= -2 ) {
			ypanelu1[0] = panelpos;
		}
		
		// Only the rows that overlap the area are drawn. Example: an offset of 60, padding 20 and
		// height 100 give rows 3 to 8, cut to the number of children.
		int start = ypanelu1[0] / padding;
		int end = ( height + ypanelu1[0] ) / padding + 1;
		if( end > children.size() ) {
			end = children.size();
		}
		
		g.setColor( color );
		for( int i = start; i < end; i++ ) {
			int ty = y + padding * i - ypanelu1[0];
			Vector record = (Vector) children.elementAt( i );
			int tx = x + 1;
			if( centered ) {
				tx += ( width - font.stringWidth( labels[i] ) ) / 2;
			}
			for( int j = 0; j < record.size(); j++ ) {
				Object o = record.elementAt( j );
				if( o instanceof String ) {
					String s = (String) o;
					g.drawString( s, tx, ty, Graphics.TOP | Graphics.LEFT );
					tx += font.stringWidth( s ) + 1;
				} else {
					// The frame is (position + i - j) modulo 10, so neighbouring rows and items
					// run out of phase. A frame past the array's length, or a negative one, falls
					// back to frame 0. Example: position 13, row 2 and item 1 give frame 4.
					int anim = ( position + i - j ) - ( position + i - j ) / 10 * 10;
					if( anim >= ((Image[]) o).length || anim < 0 ) {
						anim = 0;
					}
					g.drawImage( ((Image[]) o)[anim], tx, ty + padding / 2, Graphics.VCENTER | Graphics.LEFT );
					tx += ( ((Image[]) o)[anim] ).getWidth() + 1;
				}
			}
		}
		
		// The indicator is drawn only when the rows do not all fit.
		if( children.size() > height / padding ) {
			drawScrollIndicator( g, x + width, y, 1, height, padding, records, selectpos, scrollColor );
		}
	}

	/**
	 * Breaks text into lines no wider than width, starting a new line at each carriage return
	 * (char 13). carkySlov is a one-element array that holds the line being built, shared with
	 * wrapLongWord, which writes into it. Each carriage-return segment yields at least one line,
	 * so empty text gives one empty line.
	 */
	public static String[] wrapText( String text, Font font, int width ) {
		Vector records = new Vector();
		int line = 0;
		String[] carkySlov = { "" };
		String[] lines = Utils.split( text, (char) 13 );
		
		for( int i = 0; i < lines.length; i++ ) {
			String[] words = Utils.split( lines[i], ' ' );
			line++;
			carkySlov[0] = "";
			for( int j = 0; j < words.length; j++ ) {
				if( carkySlov[0].length() > 0 ) {
					String word = new StringBuffer().append( " " ).append( words[j] ).toString();
					// A word, with its leading space, is appended while the joined line still
					// fits.
					if( font.stringWidth( new StringBuffer().append( carkySlov[0] ).append( word ).toString() ) <= width ) {
						carkySlov[0] = new StringBuffer().append( carkySlov[0] ).append( word ).toString();
						continue;
					}
					// a short line is filled up and the rest is broken by width
					if( font.stringWidth( carkySlov[0] ) < width * 2 / 3 ) {
						line = wrapLongWord( width, font, records, new StringBuffer().append( carkySlov[0] ).append( word ).toString(), line, carkySlov );
						continue;
					}
					// When the line is already at least two-thirds full, it is closed and the word
					// starts the next line.
					records.addElement( carkySlov[0] );
					line++;
				}
				line = wrapLongWord( width, font, records, words[j], line, carkySlov );
			}
			// The unfinished last line of each segment is flushed.
			records.addElement( carkySlov[0] );
		}
		
		String[] result = new String[records.size()];
		records.copyInto( result );
		return result;
	}

	/**
	 * Stores slovo as the line in progress when it fits. Otherwise it emits pieces that fit to
	 * records and recurses on the rest, so only the last piece is left in carkySlov[0].
	 */
	private static int wrapLongWord( int width, Font font, Vector records, String slovo, int j, String[] carkySlov ) {
		if( font.stringWidth( slovo ) > width ) {
			for( int k = 1; k <= slovo.length(); k++ ) {
				if( font.substringWidth( slovo, 0, k ) > width ) {
					// k is the first prefix length wider than width; the piece kept is one or two
					// characters shorter than that, the shorter choice being used when k is within
					// the last two characters.
					int p = k < slovo.length() - 2 ? k : k - 1;
					records.addElement( slovo.substring( 0, p - 1 ) );
					j++;
					wrapLongWord( width, font, records, slovo.substring( p - 1 ), j, carkySlov );
					return 1;
				}
			}
			return 1;
		}
		carkySlov[0] = slovo;
		
		return 1;
	}

	/**
	 * Draws a table whose rows hold a label, a value and an extra column in grid[i][1..3], with an
	 * optional image per row, and keeps the selected row in view. ypanelu1[0] holds the scroll
	 * offset between calls and moves 3 pixels per call toward the target. Only the selected row is
	 * drawn through drawIconLabel, so only it can scroll too-long text.
	 */
	public static void paintRecordTable( String[][] grid, Image[] smajliks, boolean[] considered, int rowCount, int selected, Font font, Graphics g, int x, int y, int width, int height, int rowHeight, int labelWidth, int valueWidth, int extraWidth, int textcolor, int bgcolor, int selectcolor, int selectbackcolor, int valuecolor, int valuebackcolor, int selectvaluecolor, int selectvaluebackcolor, int extracolor, int extrabackcolor, int selectextracolor, int selectextrabackcolor, int separatorcolor, boolean centered, int tick, int scrollDelay, int[] ypanelu1 ) {
		int startScrolling = ypanelu1[0];
		int markerBot = 0;
		int markerTop = 0;
		int offset = rowHeight * selected;
		int offsetEnd = offset + rowHeight;
		
		if( offset < startScrolling ) {
			startScrolling = offset;
		}
		// The lowest offset that shows the selected row's bottom, rounded up to whole rows.
		// Example: row height 20, height 90 and row 5 give an end of 120, then (30 / 20 + 1) * 20
		// = 40.
		if( offsetEnd > height ) {
			markerBot = ( ( offsetEnd - height ) / rowHeight + 1 ) * rowHeight;
		}
		
		// The target only rises to markerBot and otherwise stays put, unless the row is above the
		// view, which the earlier check handles.
		if( ypanelu1[0] < markerBot ) {
			startScrolling = markerBot;
		}
		
		int scrollDist = ypanelu1[0] - startScrolling;
		if( scrollDist > 0 ) {
			ypanelu1[0] -= 3;
		}
		if( scrollDist < 0 ) {
			ypanelu1[0] += 3;
		}
		if( scrollDist <= 2 && scrollDist >= -2 ) {
			ypanelu1[0] = startScrolling;
		}
		
		int gridstartx = x + labelWidth + valueWidth;
		g.setColor( bgcolor );
		g.fillRect( x, y, width, height );
		
		// Column backgrounds span every row and scroll with them. The extra column is filled only
		// when the value column is, and a color of zero or below skips the fill.
		if( valuebackcolor > 0 ) {
			g.setClip( x, y, width, height );
			g.setColor( valuebackcolor );
			g.fillRect( x + labelWidth, y - ypanelu1[0], valueWidth, rowHeight * rowCount );
			
			if( extrabackcolor > 0 ) {
				g.setColor( extrabackcolor );
				g.fillRect( gridstartx, y - ypanelu1[0], extraWidth, rowHeight * rowCount );
			}
		}
		
		int left = x + 1;
		int innerWidth = width - 2;
		int halfRow = rowHeight / 2;
		int valueInner = valueWidth - 2;
		int valueX = left + labelWidth;
		
		for( int i = 0; i < rowCount; i++ ) {
			int ty = y + rowHeight * i - ypanelu1[0];
			int ky = ty + 1;
			
			g.setClip( left, y, innerWidth, height );
			
			// The selected row's cells reset the clip before each call, because drawIconLabel
			// leaves it narrowed to the previous cell.
			if( selected == i ) {
				drawIconLabel( smajliks[i], grid[i][1], font, g, left, ty, labelWidth, rowHeight, selectcolor, selectbackcolor, centered, tick, scrollDelay );
				
				if( valueWidth > 0 ) {
					g.setClip( left, y, innerWidth, height );
					drawIconLabel( null, grid[i][2], font, g, x + labelWidth, ty, valueWidth, rowHeight, selectvaluecolor, selectvaluebackcolor, true, tick, scrollDelay );
					
					if( extraWidth > 0 ) {
						g.setClip( left, y, innerWidth, height );
						drawIconLabel( null, grid[i][3], font, g, gridstartx, ty, extraWidth, rowHeight, selectextracolor, selectextrabackcolor, true, tick, scrollDelay );
					}
				}
				
			} else {
				int animwidth;
				if( smajliks[i] != null ) {
					g.drawImage( smajliks[i], left, ty + halfRow, Graphics.VCENTER | Graphics.LEFT );
					animwidth = smajliks[i].getWidth();
				} else {
					animwidth = 0;
				}
				
				int velikost;
				int gwidth = animwidth;
				// velikost is assigned inside the condition, so centring is measured only when
				// centered is set. The label is centred in the space left after the image.
				if( centered && ( velikost = font.stringWidth( grid[i][1] ) ) < innerWidth - gwidth ) {
					gwidth += ( innerWidth - velikost - gwidth ) / 2;
				}
				
				g.setColor( textcolor );
				g.clipRect( left, ky, labelWidth - 1, rowHeight );
				
				g.drawString( grid[i][1], left + gwidth + 1, ky, Graphics.TOP | Graphics.LEFT );
				
				if( valueWidth > 0 ) {
					// Value text is centred within the value width minus two, and starts at the
					// left edge when it is too wide.
					int cwidth = ( velikost = font.stringWidth( grid[i][2] ) ) < valueInner ? ( valueInner - velikost ) / 2 : 0;
					
					g.setColor( valuecolor );
					g.setClip( left, y, innerWidth - extraWidth, height );
					g.drawString( grid[i][2], valueX + cwidth, ky, Graphics.TOP | Graphics.LEFT );
					
					if( extraWidth > 0 ) {
						cwidth = ( velikost = font.stringWidth( grid[i][3] ) ) < extraWidth - 2 ? ( extraWidth - 2 - velikost ) / 2 : 0;
						
						g.setColor( extracolor );
						g.setClip( left, y, innerWidth, height );
						g.drawString( grid[i][3], valueX + valueWidth + cwidth, ky, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
			
			// Marked rows get a separator line drawn just above their top.
			if( considered[i] ) {
				g.setColor( separatorcolor );
				g.setClip( left, y, innerWidth, height );
				g.drawLine( left, ty - 1, x + innerWidth, ty - 1 );
			}
		}
	}

	/**
	 * Draws one or two framed buttons in a strip that ends two pixels above y, and returns the
	 * strip's top so the caller can place things above it. With a buttonCount of 1, only nick is
	 * drawn, centred; otherwise nick takes the left half and text the right half. selected 1 or 2
	 * picks the highlighted button, and only that button receives tick, so only it scrolls.
	 */
	public static int drawSplitRow( int buttonCount, int selected, String nick, String text, Font font, Graphics g, int x, int y, int width, int backcolor, int selectbackcolor, int textcolor, int selecttextcolor, int bevelcolor, int bevelcolor2, int blink, int tick ) {
		int th = font.getHeight();
		int twidth = font.stringWidth( nick ) + 4;
		int width2 = font.stringWidth( text ) + 4;
		if( width2 > twidth ) {
			twidth = width2;
		}
		
		int bh = th + 3;
		// The strip is font height plus three, and it sits above y with a two-pixel gap.
		int sy = y - bh - 2;
		int sx;
		
		if( buttonCount == 1 ) {
			if( twidth > width ) {
				twidth = width;
			}
			sx = x + ( width - twidth ) / 2;
		} else {
			// Example: a width of 100 gives halves of 49; a button 40 wide then starts 4 pixels
			// into each half, at x + 4 and x + 55.
			int shalf = ( width - 2 ) / 2;
			if( twidth > shalf ) {
				twidth = shalf;
			}
			
			sx = x + ( shalf - twidth ) / 2;
			int sw = x + ( shalf - twidth ) / 2 + 2 + shalf;
			
			int bg = backcolor;
			int fg = textcolor;
			// the selected button is highlighted while blink is below 5
			if( selected == 2 && blink < 5 ) {
				bg = selectbackcolor;
				fg = selecttextcolor;
			}
			// The unselected button gets tick 0, which with a delay of 20 keeps its label still.
			drawFramedText( g, sw, sy, twidth, bh, bg, fg, text, font, bevelcolor, bevelcolor2, selected == 2 ? tick : 0, 20 );
		}
		g.setClip( x, sy, width, bh );
		int bg = backcolor;
		int fg = textcolor;
		if( selected == 1 && blink < 5 ) {
			bg = selectbackcolor;
			fg = selecttextcolor;
		}
		drawFramedText( g, sx, sy, twidth, bh, bg, fg, nick, font, bevelcolor, bevelcolor2, selected == 1 ? tick : 0, 20 );
		
		// The highlight shows only while blink is below 5, so a caller counting blink up gives a
		// flashing selection.
		return sy;
	}

	/**
	 * Scales each channel of a 0xRRGGBB color to two-thirds, using integer division. Example:
	 * 0xFF8040 (255, 128, 64) becomes (170, 85, 42).
	 */
	public static int dimColor( int color ) {
		int r = color / ( 256 * 256 );
		int g = ( color - r * 256 * 256 ) / 256;
		int b = color - r * 256 * 256 - g * 256;
		
		return r * 2 / 3 * 256 * 256 + g * 2 / 3 * 256 + b * 2 / 3;
	}

	/**
	 * In mode 3, returns twice the wider of label and atype plus 16; otherwise the label width
	 * plus 10. Example: widths 30 and 40 in mode 3 give 96.
	 */
	public static int measureItemWidth( Font font, int itemmode, String label, String atype ) {
		int width = font.stringWidth( label );
		
		if( itemmode == 3 ) {
			int twidth = font.stringWidth( atype );
			if( twidth > width ) {
				width = twidth;
			}
			width = width + width + 4 * 4;
		} else {
			width += 2 * 5;
		}
		
		return width;
	}

	/**
	 * Draws a bar panelheight tall whose position is proportional to selectpos among the records;
	 * one record or fewer draws nothing, which also keeps the division away from zero.
	 */
	private static void drawScrollIndicator( Graphics g, int x, int y, int width, int height, int panelheight, int records, int selectpos, int scrollColor ) {
		if( records > 1 ) {
			g.setClip( x, y, width, height );
			g.setColor( scrollColor );
			
			// Example: height 100, bar 20, 5 records and selectpos 2 give (80 * 2) / 4 = 40.
			int poz = ( height - ( panelheight ) ) * selectpos / ( records - 1 );
			g.fillRect( x, y + poz, width, panelheight );
		}
	}

	/**
	 * Returns the dimmed color at index 0 and the full color at index 1; paintChatLog uses index 0
	 * when active is 0. Text that is not hexadecimal makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int[] parseHexColor( String hex ) {
		int[] pole = new int[2];
		pole[1] = Integer.parseInt( hex, 16 );
		pole[0] = dimColor( pole[1] );
		return pole;
	}

	public static Image[][] loadSmileyImages() {
		// Each entry is the number of frames loaded for that smiley index, as images named
		// sm<index>_<frame>.
		int[] poleObr = { 2, 2, 6, 2, 2, 10, 8, 1, 2, 1, 10, 1, 3, 10 };
		Image[][] animace = new Image[poleObr.length][];
		for( int i = 0; i < poleObr.length; i++ ) {
			Image[] smajliks = new Image[poleObr[i]];
			
			for( int j = 0; j < poleObr[i]; j++ ) {
				smajliks[j] = Utils.loadImage( "sm" + i + "_" + j );
			}
			
			animace[i] = smajliks;
		}
		
		// animation frames that repeat other frames
		animace[2][0] = animace[0][0];
		animace[2][3] = animace[2][2];
		animace[2][4] = animace[2][2];
		animace[2][5] = animace[2][1];
		
		animace[5][0] = animace[0][0];
		animace[5][3] = animace[5][2];
		animace[5][4] = animace[5][1];
		animace[5][5] = animace[0][0];
		animace[5][6] = animace[5][1];
		animace[5][7] = animace[5][2];
		animace[5][8] = animace[5][2];
		animace[5][9] = animace[5][1];
		
		animace[6][3] = animace[6][1];
		animace[6][4] = animace[6][0];
		animace[6][5] = animace[6][1];
		animace[6][6] = animace[6][2];
		animace[6][7] = animace[6][1];
		
		animace[10][8] = animace[10][0];
		animace[10][6] = animace[10][0];
		animace[10][4] = animace[10][0];
		animace[10][2] = animace[10][0];
		
		animace[10][9] = animace[10][1];
		animace[10][7] = animace[10][1];
		animace[10][5] = animace[10][1];
		animace[10][3] = animace[10][1];
		
		animace[13][4] = animace[13][1];
		
		animace[13][6] = animace[13][2];
		animace[13][5] = animace[13][2];
		animace[13][3] = animace[13][2];
		
		animace[13][9] = animace[13][0];
		animace[13][8] = animace[13][0];
		animace[13][7] = animace[13][0];
		return animace;
	}

	/**
	 * Splits text into Strings and Image[] frame arrays in children, replacing each recognised
	 * emoticon with smajly[j]. Example: "hi :) x" gives "hi ", smajly[0], " x". The text after the
	 * last match is always appended, even when empty, so children is never left without a final
	 * String.
	 */
	public static void parseSmileyText( String text, Vector children, Image[][] smajly ) {
		int lastpos = 0;
		int pos = 0;
		char first = 0;
		char second = 0;
		char third = 0;
		int j = 0;
		int shriknoutText = 0;
		int length = text.length();
		
		// The scan stops one character early because each emoticon needs at least two characters;
		// third stays 0 near the end.
		for( ; pos < length - 1; pos++ ) {
			first = text.charAt( pos );
			second = text.charAt( pos + 1 );
			third = 0;
			
			if( pos + 2 < length ) {
				third = text.charAt( pos + 2 );
			}

			// shriknoutText is the number of characters a match consumes: 2, or 3 for forms with a
			// middle character such as ":-)".
			shriknoutText = 2;
			switch( first ) {
			case ':': // :)
				switch( second ) {
				case ')':
					j = 0;
					break;
				case 'O':
				case 'o':
				case '\u043e':
				case '\u041e':
					j = 4;
					break;
				case 'P':
				case 'p':
				case '\u0420':
				case '\u0440':
					j = 5;
					break;
				case 'D':
					j = 6;
					break;
				case '/':
					j = 7;
					break;
				case '(':
					j = 1;
					break;
				case '*':
					j = 3;
					break;
				case '\'':
				case '"':
				case '`':
				case '~':
				case ',':
					// These marks count only when followed by '('; otherwise there is no match at
					// this position.
					if( third == '(' ) {
						j = 12;
						shriknoutText = 3;
					} else {
						j = -1;
					}
					break;
				case '@':
					j = 8;
					break;
				case '-': // :-
					shriknoutText = 3;
					switch( third ) {
					case ')':
						j = 0;
						break;
					case 'O':
					case 'o':
					case '\u041e':
					case '\u043e':
						j = 4;
						break;
					case 'P':
					case 'p':
					case '\u0420':
					case '\u0440':
						j = 5;
						break;
					case 'D':
						j = 6;
						break;
					case '/':
						j = 7;
						break;
					case '(':
						j = 1;
						break;
					case '*':
						j = 3;
						break;
					case '@':
						j = 8;
						break;
					default:
						j = -1;
						break;
					}
					break;
				default:
					j = -1;
					break;
				}
				break;

			case '8':
				switch( second ) {
				case 'O':
				case 'o':
				case '\u043e':
				case '\u041e':
					j = 13;
					break;
				default:
					j = -1;
					break;
				}
				break;
				
			case ';':
				switch( second ) {
				case ')':
					j = 2;
					break;
				case '-':
					shriknoutText = 3;
					switch( third ) {
					case ')':
						j = 2;
						break;
					default:
						j = -1;
						break;
					}
					break;
				default:
					j = -1;
					break;
				}
				break;

			case '<':
				switch( second ) {
				case '3':
					j = 10;
					break;
				default:
					j = -1;
					break;
				}
				break;

			case '@':
				switch( second ) {
				case '>':
					j = 11;
					break;
				case '-':
					shriknoutText = 3;
					switch( third ) {
					case '>':
						j = 11;
						break;
					default:
						j = -1;
						break;
					}
					break;
				default:
					j = -1;
					break;
				}
				break;

			case '%': // %)
				switch( second ) {
				case ')':
					j = 9;
					break;
				case '-':
					shriknoutText = 3;
					switch( third ) {
					case ')':
						j = 9;
						break;
					default:
						j = -1;
						break;
					}
					break;
				default:
					j = -1;
					break;
				}
				break;

			default:
				j = -1;
				break;
			}
			
			// On a match, the loop's own increment plus pos + shriknoutText - 1 resumes the scan
			// just after the emoticon.
			if( j >= 0 ) {
				children.addElement( text.substring( lastpos, pos ) );
				children.addElement( smajly[j] );
				lastpos = pos + shriknoutText;
				pos = pos + shriknoutText - 1;
			}
		}
		
		String s = text.substring( lastpos );
		children.addElement( s );
	}

	/**
	 * Paints chat lines from chatLay, highlights the viewRecords lines starting at selectpos, and
	 * eases the offset in ypanelu1[0] toward the target in ypanelu2[0]. Any exception stops the
	 * rest of the drawing for that call.
	 */
	public static void paintChatLog( Graphics g, int x, int y, int width, int height, int viewRecords, int[] ypanelu1, int[] ypanelu2, Font font, int padding, int active, int records, int selectpos, Vector chatLay, int scrollColor, int selectcolor, int position ) {
		try {
		int start, end;
		g.setClip( x, y, width, height );
		
		// The target moves only when the selected block leaves the view: up to its top, or down
		// until its bottom meets the area's bottom. A block taller than the area is aligned to its
		// top.
		int panelpos = padding * selectpos;
		if( panelpos < ypanelu1[0] ) {
			ypanelu2[0] = panelpos;
		} else if( panelpos + viewRecords * padding > ypanelu1[0] + height ) {
			ypanelu2[0] = panelpos + viewRecords * padding - height;
		}
		if( height <= viewRecords * padding ) {
			ypanelu2[0] = panelpos;
		}
		
		int scrolling = ypanelu1[0] - ypanelu2[0];
		int step = 2;
		if( scrolling > padding || scrolling < -padding ) {
			step = padding;
		}
		if( scrolling > 0 ) {
			ypanelu1[0] -= step;
		}
		if( scrolling < 0 ) {
			ypanelu1[0] += step;
		}
		// Steps of 2 reach an even distance exactly, and an odd one ends at 1, which snaps here.
		// Distances beyond a row move a full row at a time.
		if( scrolling == 1 || scrolling == -1 ) {
			ypanelu1[0] = ypanelu2[0];
		}
		
		start = ypanelu1[0] / padding;
		end = ( height + ypanelu1[0] ) / padding + 1;
		if( end > records ) {
			end = records;
		}
		
		for( int i = selectpos; i < selectpos + viewRecords; i++ ) {
			g.setColor( selectcolor );
			g.fillRect( x, y + padding * i - ypanelu1[0], width, padding );
		}
		
		for( int i = start; i < end; i++ ) {
			int ty = y + padding * i - ypanelu1[0];
			Vector record = (Vector) chatLay.elementAt( i );
			int tx = x + 1;
			// A line with five elements is the first line of a record; its icon and black nick
			// come before the message text.
			if( record.size() == 5 ) {
				Image image = (Image) record.elementAt( 4 );
				if( image != null ) {
					g.drawImage( image, tx, ty + padding / 2, Graphics.VCENTER | Graphics.LEFT );
					tx += image.getWidth() + 1;
				}
				String nick = (String) record.elementAt( 3 );
				g.setColor( 0 );
				g.drawString( nick, tx, ty, Graphics.TOP | Graphics.LEFT );
				tx += font.stringWidth( nick ) + 1;
			}
			
			// Element 1 is the color pair from parseHexColor: the dimmed one when active is 0, the
			// full one otherwise.
			g.setColor( ( (int[]) record.elementAt( 1 ) )[active == 0 ? 0 : 1] );
			Vector array = (Vector) record.elementAt( 2 );
			for( int j = 0; j < array.size(); j++ ) {
				Object o = array.elementAt( j );
				if( o instanceof String ) {
					String s = (String) o;
					g.drawString( s, tx, ty, Graphics.TOP | Graphics.LEFT );
					tx += font.stringWidth( s ) + 1;
				} else {
					int anim = ( position + i - j ) - ( position + i - j ) / 10 * 10;
					if( anim >= ((Image[]) o).length || anim < 0 ) {
						anim = 0;
					}
					g.drawImage( ((Image[]) o)[anim], tx, ty + padding / 2, Graphics.VCENTER | Graphics.LEFT );
					tx += ( ((Image[]) o)[anim] ).getWidth() + 1;
				}
			}
		}
		
		if( records > height / padding ) {
			drawScrollIndicator( g, x + width, y, 1, height, padding, records, selectpos, scrollColor );
		}
		} catch( Exception e ) {
			// drawing errors are ignored
		}
	}

	/**
	 * Counts the lines of the record starting at index filtered, up to but not including the next
	 * five-element header line, and always returns at least 1. Example: line sizes 5, 3, 3, 5 from
	 * index 0 give 3.
	 */
	public static int countRowsBeforeRecord( Vector chatLay, int filtered ) {
		int line = 0;
		int len = chatLay.size();
		
		// lines up to the next record header (a line with 5 elements)
		do {
			line++;
		} while( ++filtered < len && ( (Vector) chatLay.elementAt( filtered ) ).size() != 5 );
		return line;
	}

	/**
	 * Turns raw records into chat lines appended to chatLay, and returns the index of the first
	 * line of the last record added. records[0] is skipped. Each record split by delimiter1 must
	 * have exactly five fields: an id kept on every line, a hex color, an image name, the nick and
	 * the message. Other records are ignored.
	 */
	public static int parseChatRecords( String[] records, Vector chatLay, int start, Image[][] smajly, int cellPadding1, char delimiter1, char delimiter2, Font chatfont, boolean isRecent ) {
		String[] slova;
		String text;
		int k;
		int length = records.length;

		// isRecent replaces the whole log instead of appending to it.
		if( isRecent ) {
			chatLay.removeAllElements();
			start = 0;
		}

		for( int i = 1; i < length; i++ ) {
			slova = Utils.split( records[i], delimiter1 );
			if( slova.length == 5 ) {
				start = chatLay.size();
				int[] colors = PaintUtil.parseHexColor( slova[1] );
				slova[3] = Utils.unescape( slova[3], delimiter2 );
				slova[4] = Utils.unescape( slova[4], delimiter2 );
				Image img = Utils.loadImage( slova[2] );

				// placeholder text that reserves the icon's width in the first line
				String prefix = "";
				if( img != null ) {
					while( img.getWidth() >= chatfont.stringWidth( prefix ) ) {
						prefix += "i";
					}
				}
				// The nick and prefix are wrapped along with the message, so the first line leaves
				// room for the icon and nick that paintChatLog draws in front.
				String msgRecieved = prefix + slova[3];
				text = msgRecieved + slova[4];

				String[] cary = PaintUtil.wrapText( text, chatfont, cellPadding1 );
				// The prefix and nick are removed from the start of the wrapped lines; a nick wider
				// than the cell runs on into the next lines.
				for( int cut = msgRecieved.length(), n = 0; cut > 0 && n < cary.length; n++ ) {
					int c = Math.min( cut, cary[n].length() );
					cary[n] = cary[n].substring( c );
					cut -= c;
				}

				// Each line becomes [id, colors, parsed parts]; the first line also gets the nick
				// and image, and these five elements mark where a record starts.
				for( k = 0; k < cary.length; k++ ) {
					Vector chat = new Vector();
					chat.addElement( slova[0] );
					chat.addElement( colors );
					Vector chat2 = new Vector();
					PaintUtil.parseSmileyText( cary[k], chat2, smajly );
					chat.addElement( chat2 );
					if( k == 0 ) {
						chat.addElement( slova[3] );
						chat.addElement( img );
					}
					chatLay.addElement( chat );
				}
			}
		}

		// The log keeps at most 50 lines, dropping the oldest, and start is shifted by the number
		// dropped; it can go negative if its record was removed.
		k = chatLay.size();
		if( k > 50 ) {
			int sub = k - 50;
			for( int j = 0; j < sub; j++ ) {
				chatLay.removeElementAt( 0 );
			}
			start = start - sub;
		}

		return start;
	}

}
