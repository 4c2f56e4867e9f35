import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. paintScreen draws each frame as background, dialog panel, screen content
 * and overlay, steered by screenId and dirtyFlags.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] playerCharacters;
    private static int pendingValue;
    private static int storedValue;
    private static SpriteSheet scrollStrip;
    private static SpriteSheet menuItemIcons;
    private static SpriteSheet menuFrames;
    private static SpriteSheet titleSprites;
    private static SpriteSheet menuIcons;
    private static SpriteSheet smallFont;
    private static SpriteSheet font;
    private static SpriteSheet titleFont;
    private static SpriteSheet spareSheet;
    private static int frameCounter;
    private static int savedIndex;
    private static int savedOffset;
    private static int savedCount;
    private static int savedTimer;
    private static boolean optionFlag;
    private static int savedState;
    private static boolean toggleFlag;
    private static int savedLimit;
    private static boolean statusFlag;
    private static long savedTime;
    private static int[] valueTable;
    private static int gameMode;
    private static int stageIndex;
    private static int savedStage;
    private static byte[][] scoreDeltas;
    private static int savedMode;
    private static int[][] valueGrid;
    private static byte[] dataBytes;
    private static byte[] flagBytes;
    private static byte[] stateBytes;
    private static byte[] unlockFlags;
    private static int[] partLevels;
    private static byte[] ownedParts;
    private static byte[] equippedParts;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    private static int screenId;
    /**
     * Bit 1 repaints the background and bit 4 lets the overlay dialog draw. Bit 2 is set together
     * with 4 after each background pass. Bits from 16 upward (1 << item + 4) mark single menu
     * rows, and -1 marks everything.
     */
    private static int dirtyFlags;
    private static SpriteSheet backdrop;
    private static int dialogHeight;
    private static int dialogWidth;
    private static int dialogCenterY;
    private static int dialogTopY;
    private static int dialogTargetHeight;
    private static int selectedIndex;
    private static int highlightedSlot;
    private static int itemCount;
    private static String titleText;
    private static boolean hasTitle;
    private static int titleHeight;
    private static String subtitleText;
    private static int[] itemValues;
    private static int scrollRow;
    private static int slotMode;
    private static int firstVisibleItem;
    private static int playerCount;
    private static int[] playerSlots;
    private static boolean needsFade;
    private static int slideOffset;
    private static Sprite topBanner;
    private static Sprite bottomBanner;
    private static boolean hintEnabled;
    private static Sprite selectionAnim;
    private static int lastAnimatedIndex;
    private static int marqueeX;
    private static int introTimer;
    private static boolean autoPlay;
    private static boolean pendingFade;
    private static boolean redrawItems;
    private static int textScrollY;
    private static String scrollText;
    private static short[] scrollTextBreaks;
    private static int moneyAmount;
    private static int[] statistics;
    private static boolean cursorHidden;
    private static boolean extendedMenu;
    public static Graphics screenGraphics = null;
    private static int stripScroll;

    private static void paintScreen(Graphics g) {
        // An earlier frame may leave a narrower clip, such as a dialog or a text window, so the
        // full screen is restored first.
        setClipRect(g, 0, 0, 320, 240);

        // Background layer (dirty bit 1)
        if ((dirtyFlags & 1) != 0) {
            switch (screenId) {
                case -1:
                    // In the introTimer 9999 state, only the plain background is shown and
                    // everything is marked dirty. The overlay pass at the end is skipped in this
                    // state too.
                    if (introTimer == 9999) {
                        g.drawImage(backgroundImage, 0, 0, 0);
                        // -1 sets every bit. The clear-and-set after this switch turns it into -2,
                        // which is all bits except 1, so every layer but the background redraws
                        // next frame.
                        dirtyFlags = -1;
                        break;
                    }
                    if (autoPlay) {
                        drawScene(g);
                        break;
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 6:
                    // The backdrop is rebuilt into backBuffer once, at alpha 255, then the flag is
                    // cleared.
                    if (pendingFade) {
                        pendingFade = false;
                        setClipRect(backBuffer, 0, 0, 320, 240);
                        backdrop.setColorAlpha(0, 255);
                        drawModeBackdrop(backBuffer);
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 9:
                    g.drawImage(backgroundImage, 0, 0, 0);
                    dirtyFlags = -1;
                    break;

                case 13:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                    // pendingFade is left set here. For screen 13, the content pass clears it
                    // after redrawing the results into the back buffer.
                    if (pendingFade) {
                        setClipRect(backBuffer, 0, 0, 320, 240);
                        backdrop.setColorAlpha(0, 255);
                        backdrop.drawFrameEx(backBuffer, 3, 0, 0, 0, 0, 0);
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 16:
                    g.drawImage(backgroundImage, 0, 0, 0);
                    fillBand(g, 0, 0, 320, 240, 0, 95);
                    break;

                case 18:
                case 60:
                case 62:
                    setClipRect(backBuffer, 0, 0, 320, 240);
                    backdrop.setColorAlpha(0, 255);
                    backdrop.drawFrameEx(backBuffer, 3, 0, 0, 0, 0, 0);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    if (screenId == 13 && isTransitioning()) {
                        dirtyFlags = -1;
                        break;
                    }
                    // Each backdrop draw sets its alpha first, so a later draw never inherits the
                    // 179 used for this header frame.
                    backdrop.setColorAlpha(0, 179);
                    backdrop.drawFrameEx(g, 4, 160, 18, 0, 0, 0);
                    dirtyFlags = -1;
                    break;

                default:
                    break;
            }

            // Clear and set next flags baseline
            dirtyFlags &= ~1;
            dirtyFlags |= 2 | 4;
        }

        // Dialog panel layer
        switch (screenId) {
            // these screens handle their own overlays
            case -1:
            case 6:
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                break;

            default:
                // Screens 7, 8 and 57 take the growing-band path below. Every other screen not
                // listed gets a plain panel centred on the 320-pixel width, where a width of 200
                // starts at x 60.
                if (screenId != 7 && screenId != 57 && screenId != 8) {
                    // A dialogHeight of -1 means no panel is drawn.
                    if (dialogHeight != -1) {
                        drawPanel(g, (320 - dialogWidth) / 2, dialogCenterY - dialogHeight / 2, dialogWidth, dialogHeight);
                    }
                    break;
                }
                // pendingFade is consumed here and needsFade is set, so the band is baked into
                // backBuffer once, when the dialog reaches full height.
                if (pendingFade) {
                    setClipRect(backBuffer, 0, 0, 320, 240);
                    backdrop.setColorAlpha(0, 255);
                    backdrop.drawFrameEx(backBuffer, 3, 0, 0, 0, 0, 0);
                    pendingFade = false;
                    needsFade = true;
                }
                // Once the dialog is fully open, bake its band into the back buffer
                if (dialogHeight == dialogTargetHeight && dialogHeight > 0 && needsFade) {
                    fillBand(backBuffer, (320 - dialogWidth) / 2, dialogCenterY - dialogHeight / 2, dialogWidth, dialogHeight, 0, 127);
                    setClipRect(backBuffer, 0, 0, 320, 240);
                    needsFade = false;
                }
                g.drawImage(backgroundImage, 0, 0, 0);
                // While the dialog is still growing, draw its band directly
                if (dialogHeight != dialogTargetHeight && dialogHeight > 0) {
                    fillBand(g, (320 - dialogWidth) / 2, dialogCenterY - dialogHeight / 2, dialogWidth, dialogHeight, 0, 127);
                    setClipRect(backBuffer, 0, 0, 320, 240);
                }
                break;
        }

        // Screen-specific content
        switch (screenId) {
            case 6: {
                // Subtraction binds before >>, so this centres the frame. A width of 200 gives x
                // 60.
                final int x = 320 - menuFrames.frameWidth(1) >> 1;
                final int rowHeight = menuFrames.frameHeight(1);
                // Five rows of rowHeight + 6 are centred vertically. A rowHeight of 30 gives 180
                // pixels and y 30.
                int y = 240 - 5 * (rowHeight + 6) >> 1;
                final int first = firstVisibleItem;
                for (int row = first; row < first + 5; row++) {
                    // The modulo wraps the five visible rows around the list, so rows past the end
                    // show items from the start. An itemCount of zero would throw
                    // ArithmeticException here.
                    final int item = row % itemCount;
                    if (row < first + 5 && redrawItems) {
                        // Unselected rows go into the back buffer only while redrawItems is set,
                        // which is cleared after the fifth row. The selected row is drawn straight
                        // to the screen every frame.
                        drawFlaggedItem(backBuffer, x, y, item, false);
                        if (row == first + 5 - 1) {
                            redrawItems = false;
                        }
                    }
                    if (item == selectedIndex) {
                        drawFlaggedItem(g, x, y, item, true);
                    }
                    y += rowHeight + 6;
                }
                setClipRect(g, 0, 0, 320, 240);
                break;
            }

            case 7:
            case 8:
            case 9:
            case 57: {
                // The clip follows the current dialog height, so content never spills outside a
                // dialog that is still growing.
                setClipRect(g, 0, dialogCenterY - dialogHeight / 2, 320, dialogHeight);
                int y = dialogTopY + 6 + 5;

                if (hasTitle) {
                    font.setPalette(0);
                    font.wrapText(titleText, 314, 0);
                    font.drawWrappedText(g, titleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    // The first entry of lineBreaks is used as the line count of the text just
                    // wrapped.
                    y += SpriteSheet.lineHeight * SpriteSheet.lineBreaks[0];
                }

                y += 4;

                if (subtitleText != null) {
                    font.setPalette(0);
                    font.wrapText(subtitleText, 314, 0);
                    font.drawWrappedText(g, subtitleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    y += SpriteSheet.lineHeight * SpriteSheet.lineBreaks[0];
                }

                // two buttons: icon with label on top
                final int buttonY = y + dialogHeight / 3;
                final int buttonWidth = titleSprites.frameWidth(1);
                for (int k = 0; k < 2; k++) {
                    int frame = 1;
                    if (selectedIndex == k) {
                        frame = 3;
                    }
                    // Button centres sit at x 94 and 227. Each label is drawn at the same centre,
                    // using text ids 6 and 7.
                    final int buttonX = 94 + k * 133 - buttonWidth / 2;
                    titleSprites.drawFrame(g, frame, buttonX, buttonY, 0);
                    font.drawString(g, getText(k + 6), 94 + k * 133, buttonY - 1, 3);
                }

                setClipRect(screenGraphics, 0, 0, 320, 240);
                dirtyFlags = -1;
                break;
            }

            case 13: {
                // Results are drawn into backBuffer only when redrawItems or pendingFade is set,
                // and both are cleared afterwards. Setting bit 1 below makes the next frame blit
                // the background again for this screen.
                if (redrawItems || pendingFade) {
                    final Graphics target = backBuffer;
                    final int stageType = getStageType(stageIndex);
                    if (gameMode == 0) {
                        titleFont.setPalette(0);
                        titleFont.drawString(target, getText(358), 160, 36, 3);
                        titleSprites.drawFrame(target, 7, 20, -3, 0);
                        final int players = playerCount;
                        for (int i = 0; i < players; i++) {
                            final int slot = playerSlots[i];
                            // Positions are shown one-based, so 0 is displayed as 1.
                            final int position = getPlayerPosition(i);
                            font.setPalette(0);
                            font.drawString(target, getText(i + 347), 80 + i * 80, 85, 3);
                            font.setPalette(0);
                            font.drawString(target, getText(25 + playerCharacters[slot]), 80 + i * 80, 110, 3);
                            font.setPalette(0);
                            font.drawString(target,
                                    new StringBuffer().append(getText(17)).append(" ").append(position + 1).toString(),
                                    80 + i * 80, 130, 3);
                            // colour the score change by its sign
                            if (scoreDeltas[0][i] < 0) {
                                font.setPalette(2);
                            } else if (scoreDeltas[0][i] > 0) {
                                font.setPalette(3);
                            } else {
                                font.setPalette(0);
                            }
                            if (isScoreVisible(i)) {
                                font.drawString(target, formatScore(scoreDeltas[0][i]), 80 + i * 80, 145, 3);
                            }
                        }
                    } else if (stageType == 2) {
                        drawSpecialResults(target);
                    } else if (gameMode == 2) {
                        drawCupResults(target);
                    } else {
                        drawRoundResults(target);
                    }
                    redrawItems = false;
                    pendingFade = false;
                }
                dirtyFlags |= 1;
                break;
            }

            case 16: {
                int y = 25;
                // Marks everything dirty, so every visible row redraws each frame while the slide
                // and marquee move.
                dirtyFlags = -1;
                if (topBanner == null) {
                    (topBanner = new Sprite()).setAnimation(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).setAnimation(menuIcons, 1);
                }
                // At most five rows are drawn. The scroll banners appear only when more items
                // exist.
                final int visible = itemCount > 5 ? 5 : itemCount;
                int cursorY = 0;
                final int first = firstVisibleItem;
                int slide = 0;
                final int rowHeight = menuFrames.frameHeight(1);
                for (int row = first; row < first + visible; row++) {
                    final int item = row % itemCount;
                    // Hidden items take no vertical space, because y only advances for shown rows.
                    // The row index still counts for the slide and the icon frame.
                    if (!isItemHidden(item)) {
                        final int itemTextId = getItemTextId(item);
                        // rows slide in one after another
                        if ((slide = slideOffset - (row - first) * 106) > 0) {
                            slide = 0;
                        }
                        final boolean selected = item == selectedIndex;
                        final int x = slide + 58 + 5;
                        // The + binds before <<, so item 0 maps to bit 16 and item 3 to bit 128,
                        // above bits 1, 2 and 4. Java masks the shift count to five bits, so items
                        // past 27 would wrap onto the low bits (item 28 gives 1 << 32, which
                        // equals 1).
                        final int itemFlag = 1 << item + 4;
                        if ((dirtyFlags & itemFlag) != 0) {
                            if (selected) {
                                menuFrames.drawFrame(g, 2, x + 60, y, 0);
                                // The static icon is drawn only while no selection animation runs,
                                // so the two are never drawn together.
                                if (selectionAnim == null) {
                                    if (extendedMenu) {
                                        menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                    } else if (item < 3) {
                                        menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                    } else {
                                        menuItemIcons.drawFrame(g, row + 1, x + 60 + 50, y + 5, 0);
                                    }
                                }
                                // A new animation starts only when the selection changes.
                                // lastAnimatedIndex stops it from restarting every frame.
                                if (lastAnimatedIndex != selectedIndex) {
                                    selectionAnim = new Sprite();
                                    final int frame;
                                    if (extendedMenu) {
                                        frame = row;
                                    } else {
                                        // Outside the extended menu, items 3 and up skip one icon
                                        // frame, matching the row + 1 choice in the static draws.
                                        frame = item < 3 ? row : row + 1;
                                    }
                                    selectionAnim.startAnimation(menuItemIcons, frame, 1);
                                    selectionAnim.play(x + 60 + 50, y + 5);
                                    lastAnimatedIndex = selectedIndex;
                                }
                            } else {
                                menuFrames.drawFrame(g, 1, x + 60, y, 0);
                                if (extendedMenu) {
                                    menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                } else if (item < 3) {
                                    menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                } else {
                                    menuItemIcons.drawFrame(g, row + 1, x + 60 + 50, y + 5, 0);
                                }
                            }
                            int textId = getItemTextId(item);
                            // Locked items show text 68 in place of their own label.
                            if (isItemLocked(item)) {
                                textId = 68;
                            }
                            // && binds before ||. Palette 1 marks text 13 in the extended menu, or
                            // text 14 while the option is active.
                            if (extendedMenu && textId == 13 || GameState.isOptionActive() && textId == 14) {
                                titleFont.setPalette(1);
                            } else {
                                titleFont.setPalette(0);
                            }
                            final int frameHeight = menuFrames.frameHeight(1);
                            if (textId == 13) {
                                // scrolling marquee label
                                titleFont.measureText(getText(textId));
                                // Text 64 pixels wide or narrower is not drawn at all, but
                                // marqueeX keeps moving either way. For a 200-pixel label,
                                // marqueeX resets to 260 once it drops below -94.
                                if (SpriteSheet.lastTextWidth > 64) {
                                    g.setClip(x + 65, y, 146, frameHeight);
                                    titleFont.drawString(g, getText(textId), 0 + marqueeX, y + frameHeight / 2, 6);
                                }
                                g.setClip(0, 0, 320, 240);
                                final int textWidth = SpriteSheet.lastTextWidth;
                                if ((marqueeX -= 2) < -textWidth + 106) {
                                    marqueeX = 260;
                                }
                            } else {
                                titleFont.drawString(g, getText(textId), x + row * 6 + 50 + 51, y + frameHeight / 2, 6);
                            }
                            dirtyFlags &= ~itemFlag;
                        }
                        // Remembers the row of the item with text id 13. The blinking cursor is
                        // drawn beside that row.
                        if (itemTextId == 13) {
                            cursorY = y;
                        }
                        y += rowHeight + 6;
                    }
                }
                if (selectionAnim != null) {
                    selectionAnim.advance();
                    selectionAnim.render();
                    if (selectionAnim.isFinished()) {
                        selectionAnim = null;
                    }
                }
                menuFrames.drawFrame(g, 0, 0, 0, 0);
                // The modulo keeps the strip offset within one module width, so the scroll loops
                // without a jump.
                scrollStrip.drawStripFrame(g, 0, stripScroll % scrollStrip.moduleWidth(0), 10, 0, 0);
                if (extendedMenu) {
                    // blinking cursor
                    if (extendedMenu && frameCounter % 20 < 10 && !cursorHidden) {
                        menuItemIcons.drawFrame(g, 25, slide + 58 + 30, cursorY + rowHeight / 2 - 7, 0);
                    }
                    if (itemCount > 5) {
                        topBanner.play(200, 5);
                        topBanner.advance();
                        topBanner.render();
                        bottomBanner.play(200, 215);
                        bottomBanner.advance();
                        bottomBanner.render();
                    }
                }
                break;
            }

            case 18: {
                font.setPalette(0);
                font.drawString(g, titleText, 160, 18, 3);
                final int[] values = itemValues;
                setClipRect(g, 0, dialogCenterY - dialogHeight / 2, 320, dialogHeight);
                int y = dialogTopY + 6 + 5;
                if (hasTitle) {
                    font.setPalette(0);
                    font.wrapText(titleText, 314, 0);
                    font.drawWrappedText(g, titleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    y += titleHeight;
                }
                y++;
                // Rows are 16 pixels apart. Without itemValues, each row is drawn with -1 and the
                // flag set to true.
                for (int i = 0; i < itemCount; i++) {
                    final int itemFlag = 1 << i + 4;
                    if (values == null) {
                        drawListRow(g, y, i, i == selectedIndex, -1, true, false);
                    } else {
                        drawListRow(g, y, i, i == selectedIndex, values[i], false, false);
                    }
                    dirtyFlags &= ~itemFlag;
                    y += 16;
                }
                if (subtitleText != null) {
                    y++;
                    smallFont.setPalette(1);
                    smallFont.wrapText(subtitleText, 314, 0);
                    smallFont.drawWrappedText(g, subtitleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                }
                setClipRect(g, 0, 0, 320, 240);
                drawSoftKeys(g, 205);
                break;
            }

            case 51:
                drawRecordsScreen(g, false);
                dirtyFlags = -1;
                break;

            case 52:
                drawHelpScreen(g);
                dirtyFlags = -1;
                break;

            case 54:
                drawRecordsScreen(g, true);
                dirtyFlags = -1;
                break;

            case 55:
                drawHelpScreen(g);
                break;

            case 56: {
                titleFont.drawString(g, getText(320), 160, 10, 17);
                titleSprites.drawFrame(g, 17, 15, -11, 0);
                font.drawString(g, getText(333), 140, 46, 3);
                font.drawString(g, formatMoney(moneyAmount), 185, 46, 3);
                for (int i = 0; i < 3; i++) {
                    // Tab frames come in pairs: 8 and 9, 10 and 11, 12 and 13. The odd frame marks
                    // the selected tab.
                    menuIcons.drawFrame(g, (i == selectedIndex ? 9 : 8) + (i << 1), 78 + i * 54 + 20, 55, 0);
                }
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        // partLevels is laid out slot-major with three tabs per slot: tab 1, slot
                        // 2 reads index 4. Slot 5 of tab 2 reads index 14, so the array needs at
                        // least 15 entries. Slot 0 is never checked here.
                        if (i > 0 && partLevels[selectedIndex + (i - 1) * 3] == 0) {
                            menuIcons.drawFrame(g, slotMode == 1 && i == highlightedSlot ? 15 : 14, 109 + (i - 1) * 80 + 35, 100, 0);
                        } else {
                            // The frame is 16, or 17 when highlighted, plus 2 per slot and 12 per
                            // tab. Tab 2, slot 5, highlighted gives 17 + 10 + 24 = 51. ownedParts
                            // uses six entries per tab, starting at selectedIndex * 6.
                            menuIcons.drawFrame(g, (slotMode == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedIndex * 12,
                                    109 + (i - 1) * 80 + 35, 100, 0);
                        }
                        if (ownedParts[selectedIndex * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + i * 80 + 27, 119, 0);
                        }
                    } else {
                        if (partLevels[selectedIndex + (i - 1) * 3] == 0) {
                            menuIcons.drawFrame(g, slotMode == 1 && i == highlightedSlot ? 15 : 14, 63 + (i - 3) * 80, 140, 0);
                        } else {
                            menuIcons.drawFrame(g, (slotMode == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedIndex * 12,
                                    63 + (i - 3) * 80, 140, 0);
                        }
                        if (ownedParts[selectedIndex * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + (i - 3) * 80 + 27, 159, 0);
                        }
                    }
                }
                drawSoftKeys(g, 210);
                // The hint needs hintEnabled and a running transition. The overlay is suppressed
                // for screen 56 in exactly this state.
                if (hintEnabled && isTransitioning()) {
                    drawHint(g);
                }
                // Sets bit 1 so the next frame blits the background again before this content.
                dirtyFlags |= 1;
                break;
            }

            case 60:
                drawSettingsScreen(g);
                break;

            case 61: {
                if (topBanner == null) {
                    (topBanner = new Sprite()).setAnimation(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).setAnimation(menuIcons, 1);
                }
                g.drawImage(backgroundImage, 0, 0, 0);
                // scrolling text window
                g.setClip(3, 61, 314, 138);
                smallFont.setPalette(1);
                smallFont.drawWrappedText(g, scrollText, scrollTextBreaks, 160, textScrollY, 0, -1, 17);
                g.setClip(0, 0, 320, 240);

                topBanner.play(152, 35);
                topBanner.advance();
                topBanner.render();

                bottomBanner.play(152, 213);
                bottomBanner.advance();
                bottomBanner.render();

                dirtyFlags = -1;
                break;
            }

            case 62:
                if (dirtyFlags != 0) {
                    font.setPalette(0);
                    font.drawString(g, titleText, 160, 18, 3);
                    drawPanel(g, 5, 70, 310, 120);
                    smallFont.setPalette(1);
                    smallFont.drawString(g, getText(230), 14, 80, 6);
                    smallFont.drawString(g, new StringBuffer().append("").append(statistics[0]).toString(), 304, 80, 10);
                    g.fillRect(5, 90, 310, 1);
                    smallFont.drawString(g, getText(231), 14, 100, 6);
                    smallFont.drawString(g, new StringBuffer().append("").append(statistics[1]).toString(), 304, 100, 10);
                    g.fillRect(5, 110, 310, 1);
                    smallFont.drawString(g, getText(232), 14, 120, 6);
                    smallFont.drawString(g, new StringBuffer().append("").append(statistics[2]).toString(), 304, 120, 10);
                    g.fillRect(5, 130, 310, 1);
                    smallFont.drawString(g, getText(233), 14, 140, 6);
                    smallFont.drawString(g, formatTime(statistics[3]), 304, 140, 10);
                    g.fillRect(5, 150, 310, 1);
                    smallFont.drawString(g, getText(234), 14, 160, 6);
                    smallFont.drawString(g, formatTime(statistics[4]), 304, 160, 10);
                    g.fillRect(5, 170, 310, 1);
                    smallFont.setPalette(1);
                    smallFont.drawString(g, getText(236), 14, 180, 6);
                    smallFont.drawString(g, formatMoney(statistics[6]), 304, 180, 10);
                    g.setClip(0, 0, 320, 240);
                    dirtyFlags = -1;
                }
                break;

            case 63:
                drawGarageOverview(g, gameMode != 2);
                dirtyFlags = -1;
                break;

            case 64: {
                titleFont.drawString(g, getText(321), 160, 10, 17);
                titleSprites.drawFrame(g, 23, 15, -5, 0);
                for (int i = 0; i < 3; i++) {
                    menuIcons.drawFrame(g, (i == selectedIndex ? 9 : 8) + (i << 1), 78 + i * 54 + 20, 55, 0);
                }
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        if (ownedParts[selectedIndex * 6 + i] == 0) {
                            menuIcons.drawFrame(g, slotMode == 1 && i == highlightedSlot ? 15 : 14, 63 + i * 80, 100, 0);
                        } else {
                            menuIcons.drawFrame(g, (slotMode == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedIndex * 12,
                                    63 + i * 80, 100, 0);
                        }
                        if (equippedParts[selectedIndex * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + i * 80 + 27, 119, 0);
                        }
                    } else {
                        if (ownedParts[selectedIndex * 6 + i] == 0) {
                            menuIcons.drawFrame(g, slotMode == 1 && i == highlightedSlot ? 15 : 14, 63 + (i - 3) * 80, 140, 0);
                        } else {
                            menuIcons.drawFrame(g, (slotMode == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedIndex * 12,
                                    63 + (i - 3) * 80, 140, 0);
                        }
                        if (equippedParts[selectedIndex * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + (i - 3) * 80 + 27, 159, 0);
                        }
                    }
                }
                drawSoftKeys(g, 210);
                if (isTransitioning()) {
                    drawHint(g);
                }
                dirtyFlags |= 1;
                break;
            }

            case 65: {
                titleFont.drawString(g, getText(322), 160, 20, 17);
                titleSprites.drawFrame(g, 19 + selectedIndex, 15, -20, 0);
                for (int i = 0; i < 2; i++) {
                    menuIcons.drawFrame(g, i + 56, 63 + i * 135 + 35 - 25, 90, 0);
                }
                font.drawString(g, getText(325 + selectedIndex), 164, 147, 3);
                dirtyFlags |= 1;
                break;
            }

            case 66: {
                titleFont.drawString(g, getText(325), 160, 20, 17);
                titleSprites.drawFrame(g, 21, 15, -25, 0);
                for (int i = 0; i < 4; i++) {
                    if (i == selectedIndex) {
                        menuIcons.drawFrame(g, 62, 83 + i * 55, 132 - i * 13 - 15, 0);
                    }
                    // Entries 0 to 3 of unlockFlags belong to this screen. The grid on screen 67
                    // uses entries 4 to 26, so the array needs at least 27 entries.
                    if (unlockFlags[i] == 1) {
                        menuIcons.drawFrame(g, 55 - i, 97 + i * 55 - 20, 127 - i * 13, 0);
                    } else {
                        menuIcons.drawFrame(g, 71, 97 + i * 55 - 20, 127 - i * 13, 0);
                    }
                }
                drawSoftKeys(g, 210);
                dirtyFlags |= 1;
                break;
            }

            case 67: {
                titleFont.drawString(g, getText(326), 160, 10, 17);
                if (topBanner == null) {
                    (topBanner = new Sprite()).setAnimation(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).setAnimation(menuIcons, 1);
                }
                titleSprites.drawFrame(g, 22, 15, -20, 0);
                setClipRect(g, 0, 49, 320, 126);
                // grid of 8 rows by 3 columns, the last row holding two entries
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 3; col++) {
                        // The last row holds only columns 0 and 1, giving 23 entries and text ids
                        // 404 to 426.
                        if (row != 7 || col <= 1) {
                            if (col == selectedIndex && scrollRow == row) {
                                menuIcons.drawFrame(g, 62, 95 + col * 60, 73 + (row - scrollRow) * 60 - 9, 0);
                                font.drawString(g, getText(404 + row * 3 + col), 160, 73 + (row - scrollRow) * 60 - 20, 3);
                            }
                            // Rows are 60 pixels apart and shifted up by scrollRow. The clip set
                            // above limits them to the band from y 49 to 175.
                            final int y = 73 + (row - scrollRow) * 60;
                            menuIcons.drawFrame(g, unlockFlags[4 + row * 3 + col] == 0 ? 70 : 58, 82 + col * 60, y, 0);
                        }
                    }
                }
                setClipRect(g, 0, 0, 320, 240);
                if (scrollRow > 0) {
                    topBanner.play(157, 25);
                    topBanner.advance();
                    topBanner.render();
                }
                // The down banner shows until scrollRow reaches 7, the last grid row. The up
                // banner above shows once the grid has scrolled at all.
                if (scrollRow < 7) {
                    bottomBanner.play(157, 180);
                    bottomBanner.advance();
                    bottomBanner.render();
                }
                drawSoftKeys(g, 210);
                dirtyFlags |= 1;
                break;
            }

            case 68: {
                drawGarageOverview(g, false);
                prepareScreen(-2012209078);
                clearArea(g, 0, 0, 320, 240);
                g.setClip(0, 0, 320, 240);
                g.setColor(26856);
                g.fillRect(0, 60, 320, 130);
                final String message = getText(339);
                final short[] breaks = font.wrapText(message, 316, 0);
                font.setPalette(0);
                font.drawWrappedText(g, message, breaks, 160, 124, 0, -1, 3);
                // blinking prompt
                if (frameCounter % 12 < 6) {
                    font.setPalette(0);
                    final String prompt = getText(172);
                    font.wrapText(prompt, 310, 0);
                    font.drawWrappedText(g, prompt, SpriteSheet.lineBreaks, 160, 235, 0, -1, 33);
                }
                dirtyFlags = -1;
                break;
            }

            default:
                break;
        }

        // Overlay (dirty bit 4)
        if (((dirtyFlags & 4) != 0 || autoPlay) && (screenId != -1 || introTimer != 9999) && screenId != 68
                && (!hintEnabled || !isTransitioning() || screenId != 56)) {
            drawDialog(g);
        }
    }
}
