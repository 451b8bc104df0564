/*
 * Keeps four save slots, each in its own record store named by slot number plus saveSuffix, such
 * as 2Save5, with the data as record 1. saveSlot serialises the date, map id, active players,
 * money, item counts, tile position, per-map load flags and every event-state row into one byte
 * array; loadSlot reads the same fields back in the same order, and loadSummaries reads only the
 * leading fields to build the text shown for each slot. Any change to the field order must be made
 * in all three methods together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveSlots {
    /**
     * Row i holds date, time, location name and player count text for slot i, or empty strings for
     * a slot with no readable save.
     */
    public static String[][] slotSummaries;
    public static String saveSuffix = "Save5";

    public static void loadAll() {
        loadSummaries();
    }

    /**
     * Each slot with a non-empty record gets its summary from the six date ints, the map id and
     * the active-player count; unreadable slots keep empty strings.
     */
    private static void loadSummaries() {
        slotSummaries = new String[4][4];
        int i;
        int j;
        for (i = 0; i < 4; ++i)
            for (j = 0; j < 4; ++j)
                slotSummaries[i][j] = "";

        for (i = 0; i < slotSummaries.length; ++i) {
            byte[] data = null;
            int dataLength = -1;

            try {
                // Opening with create set to true makes an empty store for a slot never saved,
                // which then has no records and is skipped.
                RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append(i).append(saveSuffix).toString(), true);
                if (recordStore.getNumRecords() >= 1) {
                    dataLength = recordStore.getRecordSize(1);
                    data = new byte[dataLength];
                    recordStore.getRecord(1, data, 0);
                }

                recordStore.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            if (dataLength > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    int[] values = new int[6];
                    for (j = 0; j < 6; ++j)
                        values[j] = dis.readInt();

                    slotSummaries[i][0] = new StringBuffer().append(values[1]).append("月").append(values[2]).append("日").toString();
                    slotSummaries[i][1] = new StringBuffer().append(values[3]).append(":").toString();
                    // Minutes below 10 get a leading zero, so hour 9 and minute 5 give 9:05.
                    if (values[4] < 10) {
                        slotSummaries[i][1] = new StringBuffer().append(slotSummaries[i][1]).append("0").append(values[4]).toString();
                    } else {
                        slotSummaries[i][1] = new StringBuffer().append(slotSummaries[i][1]).append(values[4]).toString();
                    }

                    // The stored map id passes through Game.mapId to pick the location name, so
                    // afterwards Game.mapId holds the map of the last slot read this far.
                    Game.mapId = dis.readInt();
                    j = dis.readInt();
                    slotSummaries[i][3] = new StringBuffer().append("").append(j).toString();
                    slotSummaries[i][2] = GameText.locationNames[Game.mapId];
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("read error").append(e.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Everything is written to a memory buffer first and stored only once the whole layout is
     * built, so the record is replaced in one step.
     */
    public static void saveSlot(int slotIndex, Player2[] players, EventDialog eventDialog, int mapId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            System.out.println("-----------------------saveRecord-------------------");
            int[] values = TextUtil.getDateTime();

            int i;
            for (i = 0; i < 6; ++i)    dos.writeInt(values[i]);

            slotSummaries[slotIndex][0] = new String();
            slotSummaries[slotIndex][1] = new String();
            slotSummaries[slotIndex][2] = new String();
            slotSummaries[slotIndex][3] = new String();

            slotSummaries[slotIndex][0] = new StringBuffer().append(values[1]).append("月").append(values[2]).append("日").toString();
            slotSummaries[slotIndex][1] = new StringBuffer().append(values[3]).append(":").toString();
            if (values[4] < 10) {
                slotSummaries[slotIndex][1] = new StringBuffer().append(slotSummaries[slotIndex][1]).append("0").append(values[4]).toString();
            } else {
                slotSummaries[slotIndex][1] = new StringBuffer().append(slotSummaries[slotIndex][1]).append(values[4]).toString();
            }

            dos.writeInt(mapId);
            slotSummaries[slotIndex][2] = GameText.locationNames[mapId];

            // Players are counted first so the count can precede their records; only initialized
            // players are written, eight ints each.
            int activeCount = 0;
            for (i = 0; i < players.length; ++i)  if (players[i].initialized) ++activeCount;

            for (dos.writeInt(activeCount), slotSummaries[slotIndex][3] = new StringBuffer().append("").append(activeCount).toString(), i = 0; i < players.length; ++i) {
                if (players[i].initialized) {
                    dos.writeInt(players[i].level);
                    dos.writeInt(players[i].blood);
                    dos.writeInt(players[i].clothesId);
                    dos.writeInt(players[i].energy);
                    dos.writeInt(players[i].expPool);
                    dos.writeInt(players[i].equipIds[0]);
                    dos.writeInt(players[i].equipIds[1]);
                    dos.writeInt(players[i].equipIds[2]);
                }
            }

            // Money is saved from player 0 only.
            dos.writeInt(players[0].money);

            // For each item id, a count is written if the id is in eatItems, then another if it is
            // in toolItems. Ids in neither table write nothing. Loading walks the same tables, so
            // they must not change between save and load.
            for (i = 0; i < GameMenu.items.length; ++i) {
                for (int k = 0; k < GameMenu.eatItems.length; ++k) {
                    if (GameMenu.eatItems[k][0] == i) {
                        dos.writeInt(GameMenu.eatItems[k][1]);
                        break;
                    }
                }

                for (int k = 0; k < GameMenu.toolItems.length; ++k) {
                    if (GameMenu.toolItems[k][0] == i) {
                        dos.writeInt(GameMenu.toolItems[k][1]);
                        break;
                    }
                }
            }

            // computeTile runs first to set the static tileX and tileY that are read next.
            Player2.computeTile();
            dos.writeInt(Player2.tileX);
            dos.writeInt(Player2.tileY);

            for (i = 0; i < GameText.mapFolders.length; ++i)  dos.writeInt(eventDialog.mapLoaded[i]);

            // Each event-state row is written as its length followed by its values; a null row
            // writes length 0.
            for (i = 0; i < eventDialog.eventStates.length; ++i) {
                if (eventDialog.eventStates[i] != null) {
                    dos.writeInt(eventDialog.eventStates[i].length);
                    for (int j = 0; j < eventDialog.eventStates[i].length; ++j) {
                        dos.writeInt(eventDialog.eventStates[i][j]);
                    }
                } else {
                    dos.writeInt(0);
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("save error ").append(e.getMessage()).toString());
            // The slot keeps its last complete save.
            return;
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append(slotIndex).append(saveSuffix).toString(), true);
            // A fresh store takes the data with addRecord, which gives the first record id 1;
            // later saves overwrite record 1.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Reads the slot's record and applies it field by field in the order saveSlot wrote them; an
     * empty or missing slot changes nothing.
     */
    public static void loadSlot(int slotIndex, Player2[] players, EventDialog eventDialog) {
        int recordSize = -1;
        byte[] data = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append(slotIndex).append(saveSuffix).toString(), true);
            if (recordStore.getNumRecords() >= 1) {
                recordSize = recordStore.getRecordSize(1);
                data = new byte[recordSize];
                recordStore.getRecord(1, data, 0);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        if (recordSize > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                int[] dateTime = new int[6];
                int i;
                // The date and time are read only to move past them.
                for (i = 0; i < 6; ++i)  dateTime[i] = dis.readInt();

                Game.mapId = dis.readInt();
                i = dis.readInt();

                // Saved players are loaded into players[0] onward in the order written, whatever
                // positions they held when saved; a failure in one is logged and the loop goes on.
                for (int j = 0; j < i; ++j) {
                    try {
                        players[j].loadState(j, dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                    } catch (Exception e) {
                        TextUtil.printLine(new StringBuffer().append("setclothes error:").append(j).toString());
                    }
                }

                players[0].money = dis.readInt();

                // Mirrors the save loop: each count is written back into column 1 of the matching
                // table entry.
                for (i = 0; i < GameMenu.items.length; ++i) {
                    for (int k = 0; k < GameMenu.eatItems.length; ++k) {
                        if (GameMenu.eatItems[k][0] == i) {
                            GameMenu.eatItems[k][1] = dis.readInt();
                            break;
                        }
                    }

                    for (int k = 0; k < GameMenu.toolItems.length; ++k) {
                        if (GameMenu.toolItems[k][0] == i) {
                            GameMenu.toolItems[k][1] = dis.readInt();
                            break;
                        }
                    }
                }

                // The saved tile coordinates are handed to player 0 through setPosition.
                i = dis.readInt();
                int value = dis.readInt();
                players[0].setPosition(i, value);

                for (i = 0; i < GameText.mapFolders.length; ++i)  eventDialog.mapLoaded[i] = dis.readInt();

                // Rows saved with length 0 leave the current row in eventStates untouched; others
                // are replaced by a new array of the saved length.
                for (i = 0; i < eventDialog.eventStates.length; ++i) {
                    value = dis.readInt();
                    if (value > 0) {
                        eventDialog.eventStates[i] = null;
                        eventDialog.eventStates[i] = new int[value];

                        for (int j = 0; j < eventDialog.eventStates[i].length; ++j) {
                            eventDialog.eventStates[i][j] = dis.readInt();
                        }
                    }
                }
            } catch (Exception e) {
                // A read that runs past the data stops here, leaving fields already applied in
                // place.
                System.out.println(new StringBuffer().append("read error").append(e.getMessage()).toString());
            }
        }
    }

}
