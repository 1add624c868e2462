/*
 * Draws one on-screen box at a time for a MIDP game, in one of three layouts: a selectable list of
 * icon-and-text items, a paged text dialog under a title bar, or a framed panel of paged text.
 * init must run first because it loads the fonts, line height, palette and arrow image. Callers
 * then pick a layout with showList, showDialog or showPanel, each of which clears all shared
 * static state before setting bounds and title. They fill the box with addItem (list) or setText
 * (dialog and panel), and paint dispatches on the mode each frame. Text is split into lines and
 * pages by wrapPages, and DisplayState.needsRepaint is raised by every mutator and cleared at the
 * end of paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

    /**
     * Starts at -1, which matches no case in paint, so nothing is drawn before the first show
     * call; reset sets MODE_NONE, which draws nothing either.
     */
    private static  int mode = -1;
    public static final int MODE_NONE = 0;
    public static final int MODE_LIST = 1;
    public static final int MODE_DIALOG = 2;
    public static final int MODE_PANEL = 3;

    public static Image titleIcon = null;
    /**
     * Wrapped title lines; null means no title text is drawn, and a single empty entry marks an
     * icon-only title.
     */
    private static String[] titleLines = null;

    /**
     * Colour table from init, read at indexes 0 to 8: 0 title text, 1 title bar, 2 body text, 3
     * and 4 gradient ends (4 also panel fill), 5 locked items, 6 selection bar, 7 selected text, 8
     * panel border, so it needs at least nine entries.
     */
    private static int[] palette = null;

    /**
     * Height of the small bold font plus 4; showDialog and paintList keep this much space free at
     * the bottom of the screen.
     */
    private static int lineHeight = 0;

    /**
     * Graphics.HCENTER centres text; paintList left-aligns only on 0, while paintBody left-aligns
     * on any other value.
     */
    private static int align = 0;



    /**
     * True only when setText produced more than one page; scrollOffset is then the index of the
     * page shown.
     */
    private static boolean scrollable = false;
    private static int scrollOffset = 0;
    /**
     * Largest number of lines on any page, recomputed by each setText.
     */
    private static int maxLineLength = -1;

    private static Image arrowImage = null;

    /**
     * True when the shown page is the final one; it decides which down-arrow frame paintBody
     * draws.
     */
    private static boolean lastPage = false;

    /**
     * One past the highest item index added, as long as items are added in ascending order from 0;
     * paintList loops up to it.
     */
    private static int itemCount = 0;
    private static int selectedIndex = 0;
    /**
     * Start of the multi-line title animation; 0 means it has not started and the next title paint
     * sets it.
     */
    private static long scrollStartTime;

    /**
     * Parallel arrays sized by the count given to showList; every index passed to addItem must be
     * below that count. An itemKinds value of 2 draws the item in the locked colour.
     */
    private static Image[] itemIcons = null;
    private static String[][] itemLines = null;
    private static int[] itemKinds = null;

    /**
     * Largest icon size among items added so far; it sets the width of the icon column and the
     * vertical centring of icons in rows.
     */
    private static int maxIconHeight = 0;
    private static int maxIconWidth = 0;

    /**
     * Wrapped body text as [page][line]; paintBody draws textLines[scrollOffset].
     */
    static String[][] textLines = null;
    /**
     * Box width minus both text indents; only setBounds sets it, so list mode leaves it at -1.
     */
    private static int wrapWidth = -1;

    private static int boxX = -1;
    private static int boxY = -1;
    private static int boxWidth = -1;
    private static int boxHeight = -1;

    private static int frameStyle = -1;

    /**
     * Panel overrides: [0] body text, [1] fill, [2] border; -1 in a slot means the palette colour
     * is used.
     */
    private static int[] colors = new int[3];

    private static Font titleFont = null;
    private static Font bodyFont = null;
    /**
     * Set for title id -2; the title bar then grows to the icon's height and the icon is centred.
     */
    private static boolean iconOnlyTitle = false;

    private static final int R_LIST_ITEM_GAP = 2;
    // side length of one arrow frame in the arrow image
    private static final int ARROW_SIZE = 5;

    /**
     * Passed as a width or height, it means the full screen size.
     */
    public static final int BOX_FULLSCREEN = -1;

    public static final int FONT_SIZE = Font.SIZE_MEDIUM;
    private static final int SMALL_ICON_W_H = 11;

    /**
     * Minimum title bar height; list and dialog content starts no higher than this.
     */
    private static final int TITLE_HEIGHT = 14;
    private static final int TEXT_INDENT = 3;
    private static final int SCROLLABLE_ARROW_V_GAP = 2;

    private static final int BOX_DIALOG_FRAME_LENGTH = 0;

    private static final int TEXT_COLOR_INDEX = 2;

    private static final int PANEL_COLOR_INDEX = 4;

    private static final int LOCKED_COLOR_INDEX = 5;
    private static final int SELECTED_TEXT_COLOR_INDEX = 7;
    private static final int HIGHLIGHT_COLOR_INDEX = 8;

    /**
     * Must be called before any show or paint, since wrapping and drawing read the fonts, palette
     * and lineHeight set here.
     */
    public static void init(int[] newPalette) {
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, FONT_SIZE);
        bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // For example, a small bold font 12 pixels high gives a lineHeight of 16.
        lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;

        palette = newPalette;
        arrowImage = ResourceLoader.loadImage(0, "r");

        DisplayState.needsRepaint = true;
    }

    /**
     * needsRepaint is cleared only after the layout has drawn, so the title bar can raise it
     * mid-pass to make the gradient and body of this same frame redraw.
     */
    public static void paint(Graphics graphics) {
        switch (mode) {
            case MODE_LIST:
                paintList(graphics);
                break;

            case MODE_DIALOG:
                paintText(graphics);
                break;

            case MODE_PANEL:
                paintPanel(graphics);
                break;
        }



        DisplayState.needsRepaint = false;

    }

    /**
     * itemCount is zeroed and reset runs before the arrays are allocated, so no items from the
     * previous list remain.
     */
    public static void showList(int count, Image titleImage, int titleId, int align, int x, int y, int width, int height) {

        itemCount = 0;
        reset();

        itemIcons = new Image[count];
        itemLines = new String[count][];
        itemKinds = new int[count];

        boxX = x;
        boxY = y;
        boxWidth = width;

        if (boxWidth == BOX_FULLSCREEN) {
            boxWidth = GameMIDlet.screenWidth;
        }
        // Keeps the box inside the right screen edge; for example, x 10 with a full-screen width
        // on a 240-pixel screen gives 230. Height is clamped later, in paintList.
        boxWidth = Math.min(boxWidth, GameMIDlet.screenWidth - boxX);

        boxHeight = height;
        if (boxHeight == BOX_FULLSCREEN) {
            boxHeight = GameMIDlet.screenHeight;
        }


        mode = MODE_LIST;
        MessageBox.align = align;
        setTitle(titleImage, titleId);


        // Restarts the title slide cycle for the new title.
        scrollStartTime = 0L;

        DisplayState.needsRepaint = true;
    }

    /**
     * The y argument only sets a minimum top: the box starts at the larger of y and the title bar
     * height. Because setText reads boxHeight and wrapWidth, it must be called after this.
     */
    public static void showDialog(Image titleImage, int titleId, int align, int x, int y, int width, int height) {
        reset();
        mode = MODE_DIALOG;

        setTitle(titleImage, titleId);

        int titleBarHeight = TITLE_HEIGHT;
        if (iconOnlyTitle) {
            titleBarHeight = Math.max(titleBarHeight, titleIcon.getHeight());
        }
        // The title bar is at least TITLE_HEIGHT, or the icon height for an icon-only title, so
        // the box never overlaps it.
        titleBarHeight = Math.max(titleBarHeight, y);

        int maxHeight;
        if (height == BOX_FULLSCREEN) {
            height = GameMIDlet.screenHeight;
        }
        if (width == BOX_FULLSCREEN) {
            width = GameMIDlet.screenWidth;
        }

        // Keeps lineHeight free under the box; for example, a 320-pixel screen with a 14-pixel
        // title bar and lineHeight 16 allows at most 290.
        maxHeight = GameMIDlet.screenHeight - titleBarHeight - lineHeight;
        height = Math.min(maxHeight, height);

        // Frame type 255 is stored in frameStyle, which only paintPanel reads.
        setBounds( x, titleBarHeight, width, height, 255, align);
        DisplayState.needsRepaint = true;
    }

    /**
     * A frameType of 0 draws no fill and no border, only the text. A non-null frameColors array
     * needs at least three entries, because three slots are copied.
     */
    public static void showPanel(int x, int y, int width, int height,
            int frameType, int align, int[] frameColors) {
        reset();
        mode = MODE_PANEL;
        setBounds(x, y, width, height, frameType, align);
        if (frameColors != null) {
            // reset has already put -1 in every slot, so a null frameColors leaves all panel
            // colours at their palette defaults.
            System.arraycopy(frameColors, 0, colors, 0, colors.length);
        }
        DisplayState.needsRepaint = true;
        // In save mode the panel parameters are recorded; savedColors holds the caller's array
        // reference, not a copy.
        if (DisplayState.saveMode == 1) {
            savedX = x;
            savedY = y;
            savedWidth = width;
            savedHeight = height;
            savedStyle = frameType;
            savedAlign = align;
            savedColors = frameColors;
            stateSaved = true;
        }
    }

    /**
     * Clears the box entirely: the mode becomes MODE_NONE, so the next paint draws nothing.
     */
    public static void refresh() {
        reset();
        DisplayState.needsRepaint = true;
    }

    /**
     * Ignored unless a list is showing. The label is wrapped to the box width minus both indents
     * and the widest icon seen so far, so a wider icon added later does not rewrap earlier items.
     */
    public static void addItem(int index, Image icon, String label, int kind) {
        if (mode == MODE_LIST) {
            if (icon != null) {
                maxIconHeight = Math.max(maxIconHeight, icon.getHeight());
                maxIconWidth = Math.max(maxIconWidth, icon.getWidth());
            }
            // Adds one only when the index is at or past the current count; re-adding index 1 of
            // three items keeps the count at 3.
            if (index + 1 > itemCount) {
                itemCount++;
            }
            itemIcons[index] = icon;

            itemLines[index] = wrapText(label,
                    boxWidth - (TEXT_INDENT << 1) - maxIconWidth, bodyFont);
            itemKinds[index] = kind;
        }
    }

    /**
     * Needs boxHeight and wrapWidth from showDialog or showPanel. Lines per page are the box
     * height minus 16 pixels of indents and gaps, divided by the font height; for example (200 -
     * 16) / 12 = 15 lines.
     */
    public static void setText(String text) {
        int maxLines = (boxHeight - ((TEXT_INDENT + R_LIST_ITEM_GAP) << 1) - (TEXT_INDENT << 1)) / bodyFont.getHeight();
        textLines = wrapPages(text, maxLines,
                wrapWidth, bodyFont);
        // Finds the page with the most lines.
        int maxLineLength = 0;
        for (int i = 0; i < textLines.length; i++) {
            if (textLines[i].length > maxLineLength) {
                maxLineLength = textLines[i].length;
            }
        }
        MessageBox.maxLineLength = maxLineLength;

        // With a single page there is nothing to scroll, so it is already the last page.
        if (textLines.length > 1) {
            scrollable = true;

            scrollOffset = 0;
        } else {
            lastPage = true;
        }


        DisplayState.needsRepaint = true;
        // In save mode the raw text is kept so it can be wrapped again later.
        if (DisplayState.saveMode == 1) {
            MessageBox.text = text;
        }
    }

    /**
     * Moves by whole pages and clamps to the first and last page; with 3 pages at offset 1,
     * scroll(5) gives offset 2 and sets lastPage.
     */
    public static void scroll(int lines) {
        if (scrollable) {
            scrollOffset += lines;

            scrollOffset = Math.max(0, scrollOffset);
            scrollOffset = Math.min(textLines.length - 1, scrollOffset);

            lastPage = scrollOffset == textLines.length - 1;
        }

        DisplayState.needsRepaint = true;
        // Runs even without scrolling, and this is how a list's highlighted row follows
        // DisplayState.cursor.
        selectedIndex = DisplayState.cursor;
    }

    public static boolean isLastPage() {
        return lastPage;
    }

    /**
     * Each show call resets first, so a titleId of -1 passed from a show call leaves titleLines
     * null and no title text is drawn.
     */
    private static void setTitle(Image icon, int titleId) {
        titleIcon = icon;
        iconOnlyTitle = false;
        // -2: title shows only the icon, -1: keep the current title text
        if (titleId == -2) {
            titleLines = new String[]{""};
            iconOnlyTitle = true;
        } else if (titleId != -1) {
            // The title wraps to the screen width minus 2, and a further 11 pixels when an icon
            // takes the left slot.
            int availableWidth = GameMIDlet.screenWidth - 2 - 0;
            if (titleIcon != null) {
                availableWidth -= SMALL_ICON_W_H;
            }
            titleLines = wrapText(ResourceLoader.getString(titleId), availableWidth, titleFont);
        }

        DisplayState.needsRepaint = true;
    }

    /**
     * wrapWidth derives from the clamped width; for example, x 20 and width 240 on a 240-pixel
     * screen give boxWidth 220 and wrapWidth 214.
     */
    private static void setBounds( int x, int y, int width, int height, int frameType, int align) {

        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;

        frameStyle = frameType;
        MessageBox.align = align;

        boxWidth = Math.min(boxWidth, GameMIDlet.screenWidth - boxX);
        wrapWidth = boxWidth - (TEXT_INDENT << 1) - 0;
    }

    /**
     * Fonts, palette, arrow image, align and scrollStartTime survive a reset; the colour overrides
     * go back to -1.
     */
    private static void reset() {
        mode = MODE_NONE;
        titleIcon = null;
        titleLines = null;
        lastPage = false;
        scrollOffset = 0;
        itemCount = 0;
        selectedIndex = 0;
        itemIcons = null;
        itemLines = null;
        itemKinds = null;
        maxIconHeight = 0;
        maxIconWidth = 0;
        textLines = null;
        wrapWidth = -1;
        boxX = -1;
        boxY = -1;
        boxWidth = -1;
        boxHeight = -1;
        frameStyle = -1;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = -1;
        }
        scrollable = false;
        // In save mode, any recorded panel state is marked invalid until showPanel records it
        // again.
        if (DisplayState.saveMode == 1) {
            stateSaved = false;
        }
    }

    /**
     * The title bar is painted first because it also paints the background gradient that the list
     * draws over.
     */
    private static void paintList(Graphics graphics) {




        paintTitleBar(graphics);




        // The list is drawn only on frames that need a repaint.
        if (DisplayState.needsRepaint) {
            // Each row is as tall as the body font, or the tallest icon plus a 2-pixel gap if that
            // is taller.
            int rowHeight = Math.max(bodyFont.getHeight(), maxIconHeight + R_LIST_ITEM_GAP);
            graphics.setFont(bodyFont);
            // For left-aligned text this x sits after the indent, the icon column and a second
            // indent; for centred text it is the middle of the box.
            int textCenterX = boxX + (TEXT_INDENT << 1) + maxIconWidth;
            int iconX = boxX + TEXT_INDENT;
            if (align == Graphics.HCENTER) {
                textCenterX = boxX + (boxWidth >> 1);
            }

            // the list starts below the title bar
            boxY = Math.max(boxY, TITLE_HEIGHT);
            if (iconOnlyTitle) {
                boxY = Math.max(boxY, titleIcon.getHeight());
            }
            // The first row starts below room for the up arrow and an indent.
            int startY = boxY + ARROW_SIZE + TEXT_INDENT;

            // Clamps the box to end lineHeight above the bottom of the screen, then takes away
            // arrow space and indent at both the top and the bottom.
            boxHeight = Math.min((GameMIDlet.screenHeight - (boxY + lineHeight)), boxHeight);
            int height = boxHeight - ((ARROW_SIZE + TEXT_INDENT) << 1);
            int rowStep = rowHeight;


            // Number of whole rows that fit; for example, a height of 200 with 16-pixel rows gives
            // 12.
            int visibleItemCount = (height + BOX_DIALOG_FRAME_LENGTH) / (rowStep + BOX_DIALOG_FRAME_LENGTH);

            int selectedItemY = rowStep;
            int totalHeight = 0;

            // Sums the height of all items (one extra font height for each wrapped line after the
            // first) and records where the selected item starts.
            for (int i = 0; i < itemCount; i++) {
                String[] lines = itemLines[i];
                if (i == selectedIndex) {
                    selectedItemY = totalHeight;
                }

                totalHeight += rowStep + bodyFont.getHeight() * (lines.length - 1);
            }


            // keep the selected item near the middle of the visible area
            int offset = selectedItemY - (visibleItemCount - 1 >> 1) * rowStep;
            // For example, with the selection at 160, 12 visible rows of 16 pixels: 160 - 5*16 =
            // 80, then clamped between 0 and total height minus 192. A short list clamps to 0.
            offset = Math.max(0, Math.min(offset, totalHeight - visibleItemCount * rowStep));
            int itemY = startY - offset;

            boolean top = false;
            boolean bottom = false;


            int itemX0 = boxX + TEXT_INDENT;

            int itemHeight = rowStep;

            for (int i = 0; i < itemCount; i++) {
                String[] lines = itemLines[i];



                // The selection bar spans the box width minus 6 and covers every wrapped line of
                // the item; layout mode 1 swaps its colour for a fixed one.
                if (i == selectedIndex) {
                    graphics.setColor(palette[TEXT_COLOR_INDEX + 4]);
                    if (GameMIDlet.getInstance().layoutMode == 1)
                    {
                        graphics.setColor(0x90C0D6);
                        graphics.fillRect(itemX0, itemY, boxWidth - ((R_LIST_ITEM_GAP + 1) << 1), itemHeight + bodyFont.getHeight() * (lines.length - 1));
                    }
                    else
                    graphics.fillRect(itemX0, itemY, boxWidth - ((R_LIST_ITEM_GAP + 1) << 1), itemHeight + bodyFont.getHeight() * (lines.length - 1));
                }

                // Locked items keep the locked colour even when selected; other items use the
                // selected text colour when selected.
                if (itemKinds[i] == 2) {
                    graphics.setColor(palette[LOCKED_COLOR_INDEX]);
                } else {
                    graphics.setColor(palette[TEXT_COLOR_INDEX]);

                    if (GameMIDlet.getInstance().layoutMode == 1)
                    graphics.setColor(0x0);


                    if (i == selectedIndex) {
                        graphics.setColor(palette[SELECTED_TEXT_COLOR_INDEX]);

                        if (GameMIDlet.getInstance().layoutMode == 1)
                            graphics.setColor(0xffffff);
                    }
                }





                int x = textCenterX;
                int anchor = Graphics.TOP | Graphics.HCENTER;
                // Only align 0 switches to a left anchor; the x value stays the same.
                if (align == 0) {
                    x = textCenterX;
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                for (int j = 0; j < lines.length; j++) {








                    // Lines outside the visible band are skipped, and whether the item comes
                    // before or after the selection decides which scroll arrow appears.
                    if (itemY < startY || itemY + itemHeight > startY + height) {
                        if (i < selectedIndex) {
                            top = true;
                        } else {
                            bottom = true;
                        }
                    } else {






                        // The icon is drawn once, beside the first line of the item.
                        if (itemIcons[i] != null && j == 0) {
                            int anchorShiftX = 0;
                            if (align == Graphics.HCENTER) {
                                int maxLineLength = 0;
                                for (int k = 0; k < lines.length; k++) {
                                    maxLineLength = Math.max(maxLineLength, bodyFont.stringWidth(lines[k]));
                                }
                                anchorShiftX = textCenterX - (maxIconWidth + TEXT_INDENT + (maxLineLength >> 1));
                            }
                            graphics.drawImage(itemIcons[i], iconX + anchorShiftX, itemY + ((itemHeight - maxIconHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                        }

                        // Each line is centred vertically within a row height.
                        graphics.drawString(lines[j], x, itemY + ((itemHeight - bodyFont.getHeight()) >> 1), anchor);
                    }




                    // Lines within an item advance by the font height and the item ends with a
                    // full row step, matching how totalHeight was summed.
                    if (j < lines.length - 1) {
                        itemY += bodyFont.getHeight();
                    }
                }

                itemY += itemHeight;
            }


            // Both arrows are centred on the box; drawUpArrow with true and drawDownArrow always
            // restore the full-screen clip.
            if (top) {

                drawUpArrow(graphics, (boxX + boxWidth / 2) - (ARROW_SIZE >> 1), boxY + TEXT_INDENT, true);
            }
            if (bottom) {

                drawDownArrow(graphics, (boxX + boxWidth / 2) - (ARROW_SIZE >> 1), boxY + boxHeight - ARROW_SIZE - TEXT_INDENT, false);
            }



        }
    }

    /**
     * Title bar and background first, then the current text page with no end mark on the last
     * page.
     */
    private static void paintText(Graphics graphics) {




        paintTitleBar(graphics);




        if (DisplayState.needsRepaint) {
            paintBody(graphics, false);
        }
    }

    /**
     * Unlike the dialog, the panel draws no title bar, and it passes true so the last page shows
     * the end-mark arrow.
     */
    private static void paintPanel(Graphics graphics) {

            if (DisplayState.needsRepaint) {





                int endX = boxX + boxWidth;
                int endY = boxY + boxHeight;




                graphics.setClip(boxX, boxY, endX, endY);
                // Fill first, then the four border lines; the colour overrides take precedence
                // over the palette.
                if (frameStyle != 0) {
                    if (colors[1] == -1) {
                        graphics.setColor(palette[PANEL_COLOR_INDEX]);
                    } else {
                        graphics.setColor(colors[1]);
                    }
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

                    if (colors[2] == -1) {
                        graphics.setColor(palette[HIGHLIGHT_COLOR_INDEX]);
                    } else {
                        graphics.setColor(colors[2]);
                    }

                    graphics.drawLine(boxX, boxY, endX, boxY);
                    graphics.drawLine(endX, boxY, endX, endY);
                    graphics.drawLine(boxX, endY, endX, endY);
                    graphics.drawLine(boxX, boxY, boxX, endY);
                }
                paintBody(graphics, true);
            }
    }

    /**
     * Layout modes 1 and 2 replace the title bar and gradient with a plain white screen.
     */
    private static void paintTitleBar(Graphics graphics) {

        if (GameMIDlet.getInstance().layoutMode == 2 || GameMIDlet.getInstance().layoutMode == 1) {

            if (DisplayState.needsRepaint) {

                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

                // Centres the body vertically using textLines, so in layout mode 2 setText must
                // have run before painting.
                if (GameMIDlet.getInstance().layoutMode == 2)
                boxY=(((GameMIDlet.screenHeight - lineHeight) >> 1) - ((bodyFont.getHeight() * textLines.length) >> 1));
            }


        }

        else{

        // Palette entry 1 fills the title bar, which is taller for an icon-only title.
        graphics.setColor(palette[PANEL_COLOR_INDEX - 3]);

        if (iconOnlyTitle) {
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, Math.max(TITLE_HEIGHT, titleIcon.getHeight()));
        } else {
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, TITLE_HEIGHT);
        }


        // Vertically centres the title font within the 14-pixel bar.
        int titleTextY = ((TITLE_HEIGHT - titleFont.getHeight()) >> 1);

        int startX = 1;

        if (titleIcon != null) {
            if (iconOnlyTitle) {
                graphics.drawImage(titleIcon,
                        GameMIDlet.screenWidth / 2 - titleIcon.getWidth() / 2,
                        1, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(titleIcon, 1,
                        1, Graphics.TOP | Graphics.LEFT);
            }
            // Title text starts after the 11-pixel icon slot whenever an icon is set.
            startX += SMALL_ICON_W_H;
        }

        if (titleLines != null) {
            graphics.setColor(palette[TEXT_COLOR_INDEX - 2]);
            graphics.setFont(titleFont);
            int slide = 0;
            int offset = 0;
            int titleTextWidth = 0;
            if (titleLines.length > 1) {
                // multi-line titles cycle: each line shows for 1000 ms, then slides up over 500 ms
                if (scrollStartTime == 0) {
                    scrollStartTime = System.currentTimeMillis();
                }
                int totalDuration = 1500 * titleLines.length + 500;
                int totalSpent = (int) (System.currentTimeMillis() - scrollStartTime) % totalDuration;
                slide = totalSpent / 1500;
                offset = totalSpent % 1500;
                if (slide < titleLines.length) {
                    offset -= 1000;
                } else {
                    slide = -1;
                }
                titleTextWidth = GameMIDlet.screenWidth - startX;

                int titleTextHeight = TITLE_HEIGHT;

                // The clip is narrowed to the title text area so sliding lines do not spill, then
                // restored afterwards.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(startX, 0, titleTextWidth, titleTextHeight);

                String line = null;
                if (slide >= 0) {
                    line = titleLines[slide];
                }
                if (offset < 0) {
                    if (line != null) {
                        graphics.drawString(line, startX, titleTextY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    String nextLine = null;
                    if (slide + 1 < titleLines.length) {
                        nextLine = titleLines[slide + 1];
                    }
                    int loc = titleTextHeight * offset / 500;
                    if (line != null) {
                        graphics.drawString(line, startX,
                                titleTextY - loc, Graphics.TOP | Graphics.LEFT);
                    }
                    if (nextLine != null) {
                        graphics.drawString(nextLine, startX,
                                titleTextY + titleTextHeight - loc, Graphics.TOP | Graphics.LEFT);
                    }
                    // Raising the flag here makes the gradient below, and the body drawn after
                    // this method, repaint in this same pass while a line is sliding.
                    DisplayState.needsRepaint = true;
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            } else {
                graphics.drawString(titleLines[0], startX, titleTextY, Graphics.TOP | Graphics.LEFT);
            }
        }


        // The gradient is only redrawn on frames that need a repaint.
        if (DisplayState.needsRepaint) {
            int beginY;
            if (iconOnlyTitle) {
                beginY = Math.max(TITLE_HEIGHT, titleIcon.getHeight());
            } else {
                beginY = TITLE_HEIGHT;
            }

            int backColor0, backColor1;

            backColor0 = palette[TEXT_COLOR_INDEX + 1];
            backColor1 = palette[TEXT_COLOR_INDEX + 2];

            // vertical gradient in 4-pixel bands
            // each channel's step is signed and whole, so no band carries into the next channel
            int colorStep = ((((backColor1 >> 16) & 0xff) - ((backColor0 >> 16) & 0xff)) / ((GameMIDlet.screenHeight - beginY) / 4) << 16) +
                    ((((backColor1 >> 8) & 0xff) - ((backColor0 >> 8) & 0xff)) / ((GameMIDlet.screenHeight - beginY) / 4) << 8) +
                    ((backColor1 & 0xff) - (backColor0 & 0xff)) / ((GameMIDlet.screenHeight - beginY) / 4);

            // For example, going from 0x000000 to 0x3060C0 over 75 bands, integer division gives
            // per-channel steps 0, 1 and 2, so the colour rises by 0x000102 per band.
            int color = backColor0;

            for (int i = beginY; i < GameMIDlet.screenHeight; i += 4) {
                graphics.setColor(color);
                graphics.fillRect(0, i, GameMIDlet.screenWidth, 4);
                color += colorStep;
            }
        }
        }
    }

    /**
     * Draws the page at scrollOffset, so setText must have run. The flag selects whether the final
     * page gets an end-mark arrow.
     */
    private static void paintBody(Graphics graphics, boolean hasBottomLine) {
        int startX = boxX;
        int endX = boxX + boxWidth;
        int centerX = boxX + boxWidth / 2;
        int startY = boxY;
        int endY = boxY + boxHeight;
        int textBeginX = boxX + TEXT_INDENT;
        int textBeginY = boxY + TEXT_INDENT;

        int itemHeight = bodyFont.getHeight();
        int textCenterX = boxX + boxWidth / 2;
        int textX = textBeginX;
        int bottomLineY = endY - itemHeight;

        if (colors[0] == -1) {
            graphics.setColor(palette[TEXT_COLOR_INDEX]);
        } else {
            graphics.setColor(colors[0]);
        }
        // Layout mode 2 forces black text on its white background, overriding both the override
        // colour and the palette.
        if (GameMIDlet.getInstance().layoutMode == 2)
        graphics.setColor(0x0);
        graphics.setFont(bodyFont);

        // The up arrow appears only when earlier pages exist; false leaves the clip on the arrow
        // cell, which the next setClip replaces.
        if (scrollable && scrollOffset > 0) {
            drawUpArrow(graphics, centerX - (ARROW_SIZE >> 1), startY + R_LIST_ITEM_GAP, false);
        }

        // Text starts below the up arrow's space, whether or not the arrow is shown.
        textBeginY += ARROW_SIZE;
        bottomLineY -= (ARROW_SIZE + SCROLLABLE_ARROW_V_GAP);

        // Clips to the box so long lines do not spill outside it.
        graphics.setClip(startX, startY, boxWidth, boxHeight);

        for (int i = 0; i < textLines[scrollOffset].length; i++) {








            if (align == Graphics.HCENTER) {
                graphics.drawString(textLines[scrollOffset][i], textCenterX, textBeginY, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(textLines[scrollOffset][i], textX, textBeginY, Graphics.TOP | Graphics.LEFT);
            }

            textBeginY += itemHeight;
        }

        // On the last page the panel shows the end mark and the dialog shows nothing; on earlier
        // pages both show a plain down arrow when scrolling is possible.
        if (lastPage) {
            if (hasBottomLine) {

                drawDownArrow(graphics, (startX + boxWidth / 2) - (ARROW_SIZE >> 1), endY - (ARROW_SIZE + ((SCROLLABLE_ARROW_V_GAP) >> 1)), true);
            }
        } else {
            if (scrollable) {
                drawDownArrow(graphics, (startX + boxWidth / 2) - (ARROW_SIZE >> 1), endY - (ARROW_SIZE + ((SCROLLABLE_ARROW_V_GAP) >> 1)), false);
            }
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    // the arrow image holds its frames stacked vertically; the clip selects one frame
    public static void drawUpArrow(Graphics graphics, int x, int y, boolean full) {
        // With the image's top at y, the 5-pixel clip shows the first frame, which is the up
        // arrow; false keeps that clip for the caller to replace.
        graphics.setClip(x, y, ARROW_SIZE, ARROW_SIZE);
        graphics.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (full) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    /**
     * Shifting the image up 5 pixels exposes the second frame (down arrow) in the clip; shifting
     * it up 10 pixels exposes the third frame (end mark).
     */
    public static void drawDownArrow(Graphics graphics, int x, int y, boolean endMark) {
        if (endMark) {
            int imageY = y - (ARROW_SIZE << 1);
            graphics.setClip(x, y, ARROW_SIZE, ARROW_SIZE);
            graphics.drawImage(arrowImage, x, imageY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(x, y, ARROW_SIZE, ARROW_SIZE);
            graphics.drawImage(arrowImage, x, y - ARROW_SIZE, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * No line limit, but a "\\p" marker still starts a new page, so only the text before the first
     * page marker is returned.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        return wrapPages(text, -1, maxWidth, font)[0];
    }

    // "\\n" in the text starts a new line, "\\p" a new page
    public static String[][] wrapPages(String text, int maxLinesPerPage, int maxWidth, Font font) {
        // Each loop pass emits at most one line. It finds the nearer marker, fits whole words up
        // to it, breaks a too-wide word by characters, and closes the page on a page marker or
        // when the line limit is reached. Empty text yields one page holding one empty line.
        int textLength = text.length();

        Vector pages = new Vector();
        Vector page = null;
        int lineCount = 0;
        int startIndex = 0;
        int lineWidth = 0;
        String line = null;

        boolean returnSymbolReached = false;
        boolean pageSymbolReached = false;
        int pageSymbolIndex = 0;
        int returnSymbolIndex = 0;
        // Text ending in a marker ends with startIndex at the text length, so no empty trailing
        // line is added.
        do {
            boolean newPageRequired = false;
            boolean newLineRequired = false;
            int tempStartIndex = startIndex;
            int scanIndex = startIndex;
            int scanEndIndex = textLength;

            boolean skipSpace = false;
            boolean forceBreak = false;


            if (page == null) {


                if (maxLinesPerPage != -1) {
                    page = new Vector(maxLinesPerPage);
                } else {
                    page = new Vector();
                }
                lineCount = 0;
            }

            // Marker positions are found once and reused until the scan passes them; a missing
            // marker counts as the text length.
            if (returnSymbolIndex <= scanIndex) {

                returnSymbolIndex = text.indexOf("\\n", scanIndex);
                if (returnSymbolIndex == -1) {
                    returnSymbolIndex = textLength;
                }
            }
            if (pageSymbolIndex <= scanIndex) {

                pageSymbolIndex = text.indexOf("\\p", scanIndex);
                if (pageSymbolIndex == -1) {
                    pageSymbolIndex = textLength;
                }
            }

            // When neither marker remains, both equal the text length and the segment runs to the
            // end of the text.
            if (pageSymbolIndex < returnSymbolIndex) {
                newPageRequired = true;
                newLineRequired = true;
                scanEndIndex = pageSymbolIndex;
                scanIndex = pageSymbolIndex + "\\p".length();
            } else if (returnSymbolIndex < pageSymbolIndex) {
                newLineRequired = true;
                scanEndIndex = returnSymbolIndex;
                scanIndex = returnSymbolIndex + "\\n".length();
            } else {
                scanEndIndex = textLength;
                scanIndex = textLength;
            }


            // The first candidate break is the first space, or the segment end if that comes
            // sooner.
            int testIndex = tempStartIndex;
            testIndex = text.indexOf(' ', testIndex);
            if (testIndex == -1) {
                testIndex = textLength;
            }
            testIndex = Math.min(testIndex, scanEndIndex);

            // Widths are measured from startIndex. The comparison is strict, so a line exactly
            // maxWidth wide does not fit.
            int testWidth = lineWidth + font.substringWidth(text, startIndex, testIndex - startIndex);

            // take as many whole words as fit into maxWidth
            int lastFittingIndex = -1;
            // Inside the loop testIndex never becomes -1, because a missing space is replaced by
            // the segment end.
            while (testWidth < maxWidth && testIndex != -1) {

                lastFittingIndex = testIndex;
                if (lastFittingIndex == scanEndIndex) {
                    break;
                }
                testIndex = text.indexOf(' ', testIndex + 1);
                if (testIndex > scanEndIndex || testIndex == -1) {
                    testIndex = scanEndIndex;
                }

                testWidth = lineWidth + font.substringWidth(text, startIndex, testIndex - startIndex);
            }

            // -1 here means even the first word is too wide.
            if (lastFittingIndex == -1) {

                forceBreak = true;
            } else if (lastFittingIndex < scanEndIndex) {
                scanEndIndex = lastFittingIndex;
                scanIndex = lastFittingIndex + " ".length();
                newLineRequired = true;
                newPageRequired = false;
            }

            // For a line cut short at a space, this width stops at that space.
            int lastFittingWidth = lineWidth + font.substringWidth(text, startIndex, scanEndIndex - startIndex);
            line = text.substring(startIndex, scanEndIndex);
            if (forceBreak) {
                // even the first word is too wide: break it character by character, at least one
                // character a line
                scanIndex = startIndex;
                while (true) {
                    scanIndex++;
                    String breakLinePart = text.substring(startIndex, scanIndex);
                    // The one-character case always passes, so a single glyph wider than maxWidth
                    // still advances and the loop cannot stall.
                    if (font.stringWidth(breakLinePart) < maxWidth || scanIndex == startIndex + 1) {
                        line = breakLinePart;
                        if (scanIndex < textLength) {
                            continue;
                        }
                    } else {
                        scanIndex--;
                    }
                    newLineRequired = true;
                    break;
                }
            }
            lineWidth = lastFittingWidth;



            // A line not marked for emission here can only be the tail at the end of the text,
            // which is added after the loop.
            if (newLineRequired) {
                page.addElement(line);
                line = null;
                lineWidth = 0;
                lineCount++;

                // The page closes as soon as it holds maxLinesPerPage lines.
                if (maxLinesPerPage != -1 && lineCount >= maxLinesPerPage) {
                    newPageRequired = true;
                }
            }

            // After the page closes, the next pass starts a fresh one.
            if (newPageRequired) {
                pages.addElement(page);
                page = null;
            }


            if (skipSpace) {
                scanIndex++;
            }

            startIndex = scanIndex;
        } while (startIndex < textLength);

        // Adds the final text that ended without a marker, and the unfinished last page.
        if (page != null) {
            if (line != null) {
                page.addElement(line);
                line = null;
            }
            pages.addElement(page);
        }



        // Copies each page's lines into arrays; there is always at least one page.
        String[][] allLines = new String[pages.size()][];
        for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
            Vector currentVector = (Vector) pages.elementAt(pageIndex);
            int size = currentVector.size();
            String[] pageTexts = new String[size];
            for (int i = 0; i < size; i++) {
                pageTexts[i] = (String) currentVector.elementAt(i);
            }
            allLines[pageIndex] = pageTexts;
        }
        return allLines;
    }

    /**
     * State kept only when DisplayState.saveMode is 1: showPanel fills the panel fields and
     * setText fills text. reset clears stateSaved in that mode.
     */
    public static boolean stateSaved = false;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedStyle;
    public static int savedAlign;
    public static int[] savedColors;
    public static String text;
}
