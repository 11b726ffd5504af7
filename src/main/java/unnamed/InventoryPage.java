/*
 * Shows and edits the point allocations of list entries in one of two modes, chosen by the
 * constructor. In type 36901 it fetches a record list with 62150 or 62209 and requests each
 * record's entry with 62149. It then sends a 62147 for each checked C item and is ready only when
 * every entry and every reply has arrived; key 6 spends points and key 1 submits the selected
 * entry with 62145. In type 36870 it loads a target list (62032) and two point pools (15) and
 * seeds a working entry from sourceEntry; key 1 sends it with 25, which leads to 62049. render
 * draws header lines, a row of section tabs taken from layout and the focused section, while
 * handleAction moves focus between the entry list (mode 10) and those sections.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Type 36901 edits entries loaded from the server; type 36870 builds a new entry from a source entry.
public final class InventoryPage extends Screen {

    /**
     * Image keys for the stats panel of section 11; both constructors register them only when the
     * screen is at least 160 pixels tall, the same test render uses before drawing them.
     */
    private Integer firstStatIcon = new Integer(41336);
    private Integer secondStatIcon = new Integer(41337);
    private Integer attr16Icon = new Integer(41338);
    private Integer attr17Icon = new Integer(41339);
    private Integer attr18Icon = new Integer(41340);
    private Integer attr19Icon = new Integer(41341);
    private Integer attr21Icon = new Integer(41342);
    private Integer attr20Icon = new Integer(41343);
    private Integer statBarBack = new Integer(41256);
    private Integer firstStatBar = new Integer(41257);
    private Integer secondStatBar = new Integer(41356);
    private Integer attrBar = new Integer(41361);
    // 10 means the entry list has focus; other values are section ids from layout
    private byte mode;
    /**
     * Records parsed from the 62150 or 62209 reply; each record's count is sent as the id in 62149
     * and later matched against the count of the returned entry.
     */
    private Vector remoteEntries;
    /**
     * Record requested by a 36901 page, where -1 means ask by Protocol.protocol.ownerId instead; a
     * 25 reply overwrites it with the id passed on to Message2.
     */
    private int recordId;
    /**
     * Replies to 62147 that have been matched to an item; isReady needs it to equal pendingCount.
     */
    private int confirmedCount;
    /**
     * Number of 62147 requests sent for checked C items since the last reset.
     */
    private int pendingCount;
    /**
     * Points still free for A items in a 36870 page, initialised from the 15 reply minus what
     * sourceEntry already holds and never left below zero after seeding.
     */
    private int spendLeftA;
    /**
     * Same pool as spendLeftA, but for C items.
     */
    private int spendLeftB;
    private int extraId;
    private ListEntry sourceEntry;
    /**
     * Entry built in a 36870 page from the 15 reply; null until that reply arrives, which keeps
     * isReady false.
     */
    private ListEntry workingEntry;
    /**
     * Page that receives the 25 and 62049 replies through targetFor when it is not null.
     */
    private Screen parentPage;
    /**
     * Ordered section ids drawn as tabs and cycled by keys 2 and 3; layout[0] is the section
     * previewed while the list has focus.
     */
    private byte[] layout;

    /**
     * Builds a type 36901 page; the checked and unchecked images are needed only here because
     * section 13 shows check boxes only in this type.
     */
    public InventoryPage(Screen parent, int recordId, byte[] layout) {
        super(36901, 5, parent);
        addKey(Screen.checkedImageId);
        addKey(Screen.uncheckedImageId);
        if (App.app.screenHeight >= 160) {
            addKey(firstStatIcon);
            addKey(secondStatIcon);
            addKey(attr16Icon);
            addKey(attr17Icon);
            addKey(attr18Icon);
            addKey(attr19Icon);
            addKey(attr21Icon);
            addKey(attr20Icon);
            addKey(statBarBack);
            addKey(firstStatBar);
            addKey(secondStatBar);
            addKey(attrBar);

        }
        // Created empty so that each 62149 reply can be appended; in the other type items stays
        // null until 62032 answers.
        items = new Vector();
        mode = 10;
        this.recordId = recordId;
        this.layout = layout;
    }

    /**
     * Builds a type 36870 page that edits a copy of sourceEntry's allocations; items and
     * workingEntry stay null until prepare's requests are answered.
     */
    public InventoryPage(Screen parent, ListEntry sourceEntry, Screen parentPage, byte[] layout) {
        super(36870, 5, parent);
        if (App.app.screenHeight >= 160) {
            addKey(firstStatIcon);
            addKey(secondStatIcon);
            addKey(attr16Icon);
            addKey(attr17Icon);
            addKey(attr18Icon);
            addKey(attr19Icon);
            addKey(attr21Icon);
            addKey(attr20Icon);
            addKey(statBarBack);
            addKey(firstStatBar);
            addKey(secondStatBar);
            addKey(attrBar);
        }
        mode = 10;
        this.sourceEntry = sourceEntry;
        this.parentPage = parentPage;
        this.layout = layout;
    }

    /**
     * Reads a 2-byte count, then for each item a 2-byte id, a string, a one-byte count and a
     * 2-byte max, advancing r.pos past everything it reads so the caller can continue at r.pos. A
     * count of zero returns an empty array and consumes only the two count bytes. The count byte
     * is read as a signed Java byte.
     */
    private static Item[] parseItems(byte[] data, ByteReader r) {
        int len = Protocol.readShort(data, r.pos);
        r.pos += 2;
        Item[] items = new Item[len];
        for (int i = 0; i < len; i++) {
            Item item = new Item();
            item.id = Protocol.readShort(data, r.pos);
            r.pos += 2;
            item.text = Protocol.readString(data, r);
            item.count = data[r.pos];
            r.pos += 1;
            item.max = Protocol.readShort(data, r.pos);
            r.pos += 2;
            item.refresh();
            items[i] = item;
        }
        return items;
    }

    /**
     * In type 36901 the focused list row is the entry being shown; in type 36870 the one working
     * entry is always shown, whatever row is selected.
     */
    private ListEntry selectedEntry() {
        if (type == 36901) {
            return (ListEntry) itemAt(selectedIndex);
        }
        return workingEntry;
    }

    /**
     * Returns -1 when mode is not a layout id, which handleAction treats as the entry list having
     * focus.
     */
    private int findModeIndex() {
        for (int i = 0; i < layout.length; i++) {
            if (layout[i] == mode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a box as wide as the label's character count times charWidth, then draws the label
     * bold when selected and plain otherwise. The value returned by drawString becomes the x for
     * the next tab.
     */
    private int drawLabel(int x, int y, int labelIndex, boolean selected) {
        App.app.graphics.setColor(selected ? 16761436 : 3355443);
        int width = label(labelIndex).length() * App.app.charWidth;
        App.app.graphics.fillRect(x, y, width, App.app.lineHeight);
        if (selected) {
            return App.app.fontBold.drawString(label(labelIndex), x, y + 1, 20);
        } else {
            return App.app.fontPlain.drawString(label(labelIndex), x, y + 1, 20);
        }
    }

    /**
     * The header lines of the selected entry set the y where the tab row starts. Layout ids other
     * than 11 to 14 draw no tab but still add the 2-pixel gap.
     */
    public final void render() {
        reset();
        layoutList(items, true, false, false, false);
        configure(4, 3, null, null);
        int x = App.app.contentX;
        int y = App.app.contentY;
        ListEntry entry = selectedEntry();
        if (entry != null) {
            y = drawRows(0, entry.headerLines, null, false);
        }
        for (int i = 0; i < layout.length; i++) {
            byte b = layout[i];
            if (b == 12) {
                x = drawLabel(x, y, 1, mode == 12);
            } else if (b == 13) {
                x = drawLabel(x, y, 2, mode == 13);
            } else if (b == 11) {
                x = drawLabel(x, y, 6, mode == 11);
            } else if (b == 14) {
                x = drawLabel(x, y, 7, mode == 14);
            }
            x += 2;
        }
        if (entry == null) {
            return;
        }
        // The section shown is the focused one, or layout[0] while the list has focus (mode 10),
        // so a preview appears before the user enters the sections.
        Image checked = loadImage(Screen.checkedImageId);
        Image unchecked = loadImage(Screen.uncheckedImageId);
        y += App.app.lineHeight + 1;
        x = App.app.contentX;
        if (mode == 11 || mode == 10 && layout[0] == 11) {
            // Screens under 160 pixels tall get the entry's details as scrolled text instead of
            // the icon panel, which matches the constructors not loading those icons.
            if (App.app.screenHeight < 160) {
                drawRows(2 + entry.headerLines.length, null, entry.details, true);
                return;
            }
            Item item = entry.itemB(6);
            if (item != null) {
                App.app.fontBold.drawString(item.label(true), x, y, 20);
                y += App.app.lineHeight + 1;
            }
            // The second stat icon and both attribute rows are placed using the first icon's width
            // and height, so these images are expected to share its size. Each stat bar is drawn
            // at the icon's vertical middle, and the second half of the height is added
            // afterwards.
            Image upImage = loadImage(firstStatIcon);
            App.app.drawImage(upImage, x, y, 20);
            x += upImage.getWidth() + 2;
            y += upImage.getHeight() >> 1;
            drawStat(entry, 26, 5, -1, x, y, firstStatBar, statBarBack, true);
            x = App.app.contentX;
            y += (upImage.getHeight() >> 1) + 2;
            App.app.drawImage(loadImage(secondStatIcon), x, y, 20);
            x += upImage.getWidth() + 2;
            y += upImage.getHeight() >> 1;
            drawStat(entry, 28, 64, 65, x, y, secondStatBar, statBarBack, false);
            x = App.app.contentX;
            y += (upImage.getHeight() >> 1) + 2;
            // Each drawRow returns the x after its cell, so three attributes share one line before
            // x is reset for the next three.
            x = drawRow(attr16Icon, attrBar, 16, entry, x, y);
            x = drawRow(attr18Icon, attrBar, 18, entry, x, y);
            x = drawRow(attr21Icon, attrBar, 21, entry, x, y);
            x = App.app.contentX;
            y += upImage.getHeight() + 1;
            x = drawRow(attr17Icon, attrBar, 17, entry, x, y);
            x = drawRow(attr19Icon, attrBar, 19, entry, x, y);
            x = drawRow(attr20Icon, attrBar, 20, entry, x, y);
        } else if (mode == 12 || mode == 10 && layout[0] == 12) {
            int i;
            // Rows available equal visibleRows minus the two tab lines minus the header lines. For
            // example, with visibleRows 10 and 3 header lines, 5 items from scrollOffset are
            // drawn, and missing indexes still use up a line.
            for (i = scrollOffset; i < scrollOffset + App.app.visibleRows - 2 - entry.headerLines.length; i++) {
                Item item = entry.itemA(i);
                if (item != null) {
                    // ensureVisible is called only for the real cursor, not while the section is
                    // just previewed from the list.
                    if (i == innerIndex && mode == 12) {
                        Screen.ensureVisible(y);
                    }
                    // A 36901 page draws the item's own label, while a 36870 page shows the name
                    // with the allocated count aligned at priceOffset.
                    if (type == 36901) {
                        App.app.fontBold.drawString(item.label(true), x, y, 20);
                    } else {
                        App.app.fontBold.drawString(item.text, x, y, 20);
                        App.app.fontBold.drawString(String.valueOf(item.count), x + App.app.priceOffset, y, 24);
                    }
                }
                y += App.app.lineHeight;
            }
            drawScrollBar(entry.countA(), App.app.visibleRows - 2 - entry.headerLines.length, App.app.listY + (App.app.lineHeight << 1), App.app.listHeight - App.app.lineHeight, false);
        } else if (mode == 13 || mode == 10 && layout[0] == 13) {
            int i;
            for (i = scrollOffset; i < scrollOffset + App.app.visibleRows - 2 - entry.headerLines.length; i++) {
                Item item = entry.itemC(i);
                if (item != null) {
                    if (i == innerIndex && mode == 13) {
                        Screen.ensureVisible(y);
                    }
                    if (type == 36901) {
                        App.app.fontBold.drawString(item.label(true), x, y, 20);
                        // The check box shows whether the item's point is committed; key 6 toggles
                        // it.
                        App.app.drawImage(item.checked ? checked : unchecked, x + App.app.priceOffset - 1, y, 24);
                    } else {
                        App.app.fontBold.drawString(item.text, x, y, 20);
                        App.app.fontBold.drawString(String.valueOf(item.count), x + App.app.priceOffset, y, 24);
                    }
                }
                y += App.app.lineHeight;
            }
            drawScrollBar(entry.countC(), App.app.visibleRows - 2 - entry.headerLines.length, App.app.listY + (App.app.lineHeight << 1), App.app.listHeight, false);
        } else if (mode == 14 || mode == 10 && layout[0] == 14) {
            drawRows(2 + entry.headerLines.length, null, entry.bodyLines, true);
        }
        // The footer is drawn 23 pixels above the bottom of the screen and only when section 12 or
        // 13 has focus, so a previewed section shows no remaining points.
        int bottomY = App.app.statusTop + App.app.screenHeight - 23;
        if (mode == 12) {
            // A 36901 page shows the entry's own free points, while a 36870 page shows the shared
            // spendLeftA pool.
            App.app.fontBold.drawString(label(5) + (type == 36901 ? entry.freePoints : spendLeftA), x + App.app.priceOffset, bottomY, 24);
        } else if (mode == 13) {
            if (type == 36901) {
                App.app.fontBold.drawString(label(5) + entry.pendingPoints, x + App.app.priceOffset, bottomY, 24);
                // The note shown is the text filled in by the 62147 reply for the item under the
                // cursor.
                Item item = entry.itemC(innerIndex);
                if (item != null) {
                    App.app.fontBold.drawString(item.note, App.app.contentX, bottomY, 20);
                }
            } else {
                App.app.fontBold.drawString(label(5) + spendLeftB, x + App.app.priceOffset, bottomY, 24);
            }
        }
    }

    /**
     * A 36901 page is ready only when every record has its entry in items and every 62147 sent has
     * been answered. For example, 3 records with 2 entries received, or 4 notes requested with 3
     * confirmed, keeps it unready.
     */
    public final boolean isReady() {
        if (type == 36901) {
            if (super.isReady() && remoteEntries != null && items != null && remoteEntries.size() == items.size() && confirmedCount == pendingCount) {
                return true;
            }
        } else if (super.isReady() && workingEntry != null && items != null) {
            return true;
        }
        return false;
    }

    /**
     * Requests are sent only for data still null, so calling prepare again after the replies sends
     * nothing new.
     */
    public final void prepare() {
        super.prepare();
        if (type == 36901) {
            if (remoteEntries == null) {
                if (recordId == -1) {
                    Protocol.protocol.send(this, 62150, Protocol.protocol.ownerId, true);
                } else {
                    Protocol.protocol.send(this, 62209, recordId, true);
                }
            }
        } else if (type == 36870) {
            if (items == null) {
                Protocol.protocol.send(this, 62032, sourceEntry.key.intValue(), false);
            }
            if (workingEntry == null) {
                Protocol.protocol.send(this, 15, null, false);
            }
        }
    }

    public final void handleResponse(byte status, byte slot, int messageId, byte[] data) {
        super.handleResponse(status, slot, messageId, data);
        if (status == 0) {
            if (messageId == 62150 || messageId == 62209) {
                // A new record list restarts the note counters; each record's key is registered
                // and its entry is requested by the record's count.
                remoteEntries = Protocol.readRecords(data, 0, true, true, false);
                confirmedCount = 0;
                pendingCount = 0;
                for (int i = 0; i < remoteEntries.size(); i++) {
                    Message msg = (Message) remoteEntries.elementAt(i);
                    addKey(msg.key);
                    Protocol.protocol.send(this, 62149, msg.count, true);
                }
                super.prepare();
                return;
            } else if (messageId == 62149) {
                // The entry's title text is wrapped into body lines and cleared. Its count is
                // matched to a record to give it the record's key and header text, and an entry
                // whose count matches no record is not added to items.
                ListEntry entry = Protocol.readEntry(data, new ByteReader(0), false, true, true, true, true, true, App.app.screenHeight >= 160);
                entry.bodyLines = App.app.makeText(entry.title, null, -1, null);
                entry.title = null;
                for (int i = 0; i < remoteEntries.size(); i++) {
                    Message msg = (Message) remoteEntries.elementAt(i);
                    if (entry.count != msg.count) {
                        continue;
                    }
                    entry.key = msg.key;
                    entry.headerLines = App.app.makeText(msg.text, null, -1, null);
                    if (entry.shopItems != null) {
                        for (int j = 0; j < entry.shopItems.length; j++) {
                            Item item = entry.shopItems[j];
                            // Only checked shop items get a note request, and each one raises
                            // pendingCount so isReady waits for its reply.
                            if (item != null && item.checked) {
                                pendingCount++;
                                Protocol.protocol.send(this, 62147, Protocol.protocol.ownerId, entry.count, item.id, false);
                            }
                        }
                    }
                    items.addElement(entry);
                    return;
                }
                return;
            } else if (messageId == 62145) {
                // After a commit reply every entry reloads its lines and the notes of checked
                // items are requested again, with both counters restarted.
                confirmedCount = 0;
                pendingCount = 0;
                for (int i = items.size() - 1; i >= 0; i--) {
                    ListEntry entry = (ListEntry) itemAt(i);
                    entry.reloadLines();
                    if (entry.shopItems != null) {
                        for (int j = 0; j < entry.shopItems.length; j++) {
                            Item item = entry.shopItems[j];
                            if (item != null && item.checked) {
                                pendingCount += 1;
                                Protocol.protocol.send(this, 62147, Protocol.protocol.ownerId, entry.count, item.id, false);
                            }
                        }
                    }
                }
            } else if (messageId == 62147) {
                // The int at offset 4 is compared with each entry's count and the short at offset
                // 8 with the entry's C item id. Only the first match from the end counts toward
                // confirmedCount; a reply matching nothing changes no counter.
                int ownerId = Protocol.readInt(data, 4);
                int index = Protocol.readShort(data, 8);
                String text = Protocol.readString(data, new ByteReader(10));
                for (int i = items.size() - 1; i >= 0; i--) {
                    ListEntry entry = (ListEntry) itemAt(i);
                    if (ownerId != entry.count) {
                        continue;
                    }
                    Item item = entry.findC(index);
                    if (item == null) {
                        continue;
                    }
                    confirmedCount++;
                    item.note = text;
                    break;
                }
                return;
            } else if (messageId == 15) {
                // The reply holds the A pool, the A items, the C pool and the C items in that
                // order, with reader carrying the position across both parseItems calls.
                ListEntry entry = new ListEntry();
                spendLeftA = Protocol.readShort(data, 0);
                ByteReader reader = new ByteReader(2);
                entry.pointItems = parseItems(data, reader);
                spendLeftB = Protocol.readShort(data, reader.pos);
                reader.pos += 2;
                entry.shopItems = parseItems(data, reader);
                // Counts already held by sourceEntry are moved onto the matching new items and
                // taken from the pool. For example, with a pool of 10 and held counts 3 and 4 the
                // pool becomes 3; with held counts 8 and 5 it would be -3 and is raised to 0.
                // Items with no matching id are skipped.
                for (int i = 0; i < sourceEntry.countA(); i++) {
                    Item item = sourceEntry.itemA(i);
                    Message msg = entry.findRecord(item.id);
                    if (msg == null) {
                        continue;
                    }
                    spendLeftA -= item.count;
                    msg.count += item.count;
                }
                if (spendLeftA < 0) {
                    spendLeftA = 0;
                }
                for (int i = 0; i < sourceEntry.countC(); i++) {
                    Item item = sourceEntry.itemC(i);
                    Message msg = entry.findC(item.id);
                    if (msg == null) {
                        continue;
                    }
                    spendLeftB -= item.count;
                    msg.count += item.count;
                }
                if (spendLeftB < 0) {
                    spendLeftB = 0;
                }
                workingEntry = entry;
                workingEntry.headerLines = App.app.makeText(sourceEntry.summary, null, -1, null);
                return;
            } else if (messageId == 25) {
                // The reply gives the owner id at offset 0, a short at 12 and an int at 14; they
                // are kept for the Message2 page that opens after the 62049 reply.
                Protocol.protocol.ownerId = Protocol.readInt(data, 0);
                extraId = Protocol.readShort(data, 12);
                recordId = Protocol.readInt(data, 14);
                Protocol.protocol.send(this, 62049, Protocol.protocol.ownerId, true);
                return;
            } else if (messageId == 62049) {
                // Marks protocol data for refresh before the result page is shown.
                Protocol.protocol.refreshPending = true;
                App.app.show(new Message2(recordId, extraId, null, false));
            } else if (messageId != 62032) {
                return;
            } else {
                // busy stays set while the offer list is rebuilt and cleared once super.prepare
                // has run.
                busy = true;
                // The row whose key equals sourceEntry's key is passed to replaceItem with -1, and
                // every row's key is registered before super.prepare runs.
                items = Protocol.readVector(data, 0, false, true, false, false, false, false);
                for (int i = 0; i < items.size(); i++) {
                    Message msg = itemAt(i);
                    if (msg.key.intValue() == sourceEntry.key.intValue()) {
                        replaceItem(i, -1);
                    }
                    addKey(msg.key);
                }
                super.prepare();
            }
            // Reached only by the 62145, 62049 and 62032 branches; the other handled replies
            // return earlier and leave busy as it was.
            busy = false;
        }
    }

    /**
     * Replies 25 and 62049 go to parentPage when there is one, so the follow-up work runs on that
     * page.
     */
    public final Screen targetFor(int messageId) {
        return messageId == 62049 || messageId == 25 ? (parentPage != null ? parentPage : this) : this;
    }

    public final void handleAction(int key) {
        int modeIdx = findModeIndex();
        switch (key) {
            // With the list focused (modeIdx < 0) this moves the selection down and scrolls
            // topIndex once the selection passes the page. Otherwise it moves to the next layout
            // section, wrapping from the last to the first and restarting the cursor and scroll.
            case 3:
                if (modeIdx < 0) {
                    if (selectedIndex < items.size() - 1) {
                        selectedIndex++;
                        if (selectedIndex >= App.app.pageSize + topIndex) {
                            topIndex++;
                        }
                    }
                } else if (modeIdx < layout.length - 1) {
                    mode = layout[modeIdx + 1];
                    innerIndex = 0;
                    scrollOffset = 0;
                } else {
                    mode = layout[0];
                    innerIndex = 0;
                    scrollOffset = 0;
                }
                return;
            // Mirror of key 3: moves the selection up, or to the previous section, wrapping from
            // the first to the last.
            case 2:
                if (modeIdx < 0) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        if (selectedIndex < topIndex) {
                            topIndex--;
                        }
                    }
                } else if (modeIdx > 0) {
                    mode = layout[modeIdx - 1];
                    innerIndex = 0;
                    scrollOffset = 0;
                } else {
                    mode = layout[layout.length - 1];
                    innerIndex = 0;
                    scrollOffset = 0;
                }
                return;
            // Inside a section this moves the cursor up and returns focus to the list from the
            // first row. The small-screen stats text instead scrolls up until its offset is 0.
            case 4:
                if (mode != 10) {
                    if (mode == 11 && App.app.screenHeight < 160 && scrollOffset > 0) {
                        scrollOffset--;
                    } else if (innerIndex == 0) {
                        mode = 10;
                    } else {
                        innerIndex--;
                        if (innerIndex < scrollOffset) {
                            scrollOffset--;
                        }
                    }
                }
                return;
            // From the list this enters layout[0]. In sections 12 and 13 it advances the cursor
            // with scrollBy, passing the rows above the list, until the last item. Small-screen
            // stats text scrolls to at most countB - visibleRows + 2 + header lines; for example,
            // 12 lines, 8 visible rows and 1 header line stop at offset 7.
            case 5:
                ListEntry entry = selectedEntry();
                if (mode == 10) {
                    mode = layout[0];
                    innerIndex = 0;
                    scrollOffset = 0;
                } else if (mode == 12 && entry != null && innerIndex < entry.countA() - 1) {
                    scrollBy(2 + entry.headerLines.length);
                } else if (mode == 13 && entry != null && innerIndex < entry.countC() - 1) {
                    scrollBy(2 + entry.headerLines.length);
                } else if (mode == 11 && App.app.screenHeight < 160 && entry != null && innerIndex < entry.countB() - 1) {
                    if (scrollOffset < entry.countB() - App.app.visibleRows + 2 + entry.headerLines.length) {
                        scrollOffset++;
                    }
                }
                return;
            case 1:
                if (type == 36901) {
                    entry = (ListEntry) itemAt(selectedIndex);
                    if (entry != null) {
                        // The page is registered before the request is sent, so that the reply is
                        // routed back to this page.
                        App.app.register(this);
                        Protocol.protocol.send(this, 62145, entry);
                    }
                } else if (type == 36870) {
                    Cell cell = (Cell) itemAt(selectedIndex);
                    if (cell != null) {
                        App.app.register(this);
                        // The chosen target's key is stored on the working entry before it is sent
                        // with sourceEntry's kind, title, summary and count.
                        workingEntry.key = cell.key;
                        Protocol.protocol.send(this, 25, sourceEntry.kind, cell.code, sourceEntry.title, sourceEntry.summary, workingEntry, sourceEntry.count);
                    }
                }
                return;
            case 6:
                if (type == 36901) {
                    entry = (ListEntry) itemAt(selectedIndex);
                    // Spends one free point on the item under the cursor; with none left the press
                    // does nothing.
                    if (mode == 12 && entry != null && entry.freePoints > 0) {
                        Item item = entry.itemA(innerIndex);
                        if (item != null) {
                            entry.freePoints--;
                            item.count++;
                            item.refresh();
                        }
                    } else if (mode == 13 && entry != null) {
                        Item item = entry.itemC(innerIndex);
                        if (item != null) {
                            // Unchecking returns a pending point, and checking needs one to be
                            // available.
                            if (item.checked) {
                                item.checked = false;
                                entry.pendingPoints++;
                            } else if (entry.pendingPoints > 0) {
                                item.checked = true;
                                entry.pendingPoints--;
                            }
                        }
                    }
                } else if (type == 36870) {
                    Item item;
                    // Each press cycles the item count. With max 3 and a pool of 5 it goes 1, 2,
                    // 3, and the next press returns all 3 to the pool. With a pool of 2 it reaches
                    // 2, and then, with the pool empty, the next press puts the 2 back and clears
                    // the item.
                    if (mode == 12) {
                        item = workingEntry.itemA(innerIndex);
                        if (item != null) {
                            if (spendLeftA <= 0 && item.count > 0) {
                                spendLeftA = item.count;
                                item.count = 0;
                            } else if (spendLeftA > 0 && item.count >= item.max) {
                                spendLeftA += item.count;
                                item.count = 0;
                            } else if (spendLeftA > 0 && item.count < item.max) {
                                spendLeftA--;
                                item.count++;
                            }
                        }
                    } else if (mode == 13) {
                        item = workingEntry.itemC(innerIndex);
                        if (item != null) {
                            if (spendLeftB <= 0 && item.count > 0) {
                                spendLeftB = item.count;
                                item.count = 0;
                            } else if (spendLeftB > 0 && item.count >= item.max) {
                                spendLeftB += item.count;
                                item.count = 0;
                            } else if (spendLeftB > 0 && item.count < item.max) {
                                spendLeftB--;
                                item.count++;
                            }
                        }
                    }
                }
                return;
            case 10:
                entry = selectedEntry();
                // Only a C item under the cursor in section 13 opens its service request page.
                if (mode == 13 && entry != null) {
                    Item item = entry.itemC(innerIndex);
                    if (item != null) {
                        App.app.show(new ServiceRequest(36970, this, item.id));
                    }
                }
                return;
            default:
                showMenu(key, 0, 0, true, true, false, false);
        }
    }

}
