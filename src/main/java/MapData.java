/**
 * Builds one map's layers from a text file in its folder, then turns each visible event into
 * either a plain tile id or a placed Npc, reading and sometimes resetting event states in the
 * shared EventDialog. tileIds follows the event table's order, and values from 1000 up index into
 * objects.
 */
public final class MapData {
    MapLayer[] layers;
    Npc[] objects;
    int[] tileIds;

    /**
     * Clears the array entries but keeps both arrays, their lengths and tileIds.
     */
    public final void release() {
        int i;
        if (layers != null) {
            for (i = 0; i < layers.length; ++i) {
                if (layers[i] != null) {
                    layers[i] = null;
                }
            }
        }

        if (objects != null) {
            for (i = 0; i < objects.length; ++i) {
                if (objects[i] != null) {
                    objects[i] = null;
                }
            }
        }
    }

    /**
     * Layers are read first, then two passes run over the events: the first counts NPCs so objects
     * is sized exactly, the second builds them.
     */
    public MapData(int mapId, EventDialog eventDialog) {
        loadMapFile(mapId);

        int k;
        if (eventDialog.eventTable != null) {
            tileIds = new int[eventDialog.eventTable.length];

            int npcCount = 0;
            for (k = 0; k < eventDialog.eventTable.length; ++k) {
                // While Game.active is true, events still hidden (-1) on the current map are reset
                // to state 0, except when building map 2.
                if (Game.active && mapId != 2 && eventDialog.eventStates[eventDialog.currentMap][k] == -1) {
                    eventDialog.eventStates[eventDialog.currentMap][k] = 0;
                }

                if (eventDialog.eventStates[eventDialog.currentMap][k] > -1) {
                    // values above 1000 refer to NPCs, stored as (value - 1001)
                    if (eventDialog.eventTable[k][eventDialog.eventStates[eventDialog.currentMap][k]][1] > 1000) {
                        ++npcCount;
                    } else {
                        tileIds[k] = eventDialog.eventTable[k][eventDialog.eventStates[eventDialog.currentMap][k]][1];
                    }
                }
            }

            // Set after the first pass, so the reset above used the flag's earlier value.
            Game.active = true;
            objects = new Npc[npcCount];
            int idx = 0;

            for (k = 0; k < eventDialog.eventTable.length; ++k) {
                if (eventDialog.eventStates[eventDialog.currentMap][k] > -1) {
                    if (eventDialog.eventTable[k][eventDialog.eventStates[eventDialog.currentMap][k]][1] > 1000) {
                        objects[idx] = new Npc();
                        TextReader textReader = new TextReader();
                        textReader.setSource(eventDialog.eventTexts[k][0]);

                        // The event's text starts with a type; a negative type is followed by a
                        // direction field, otherwise the direction stays 7 and frames are turned
                        // off.
                        int type = textReader.readInt(",", true);
                        int defaultDirection = 7;
                        if (type < 0) {
                            defaultDirection = textReader.readInt(",", true);
                        }

                        // Grid to pixels: with map width 20, tile 45 is column 5, row 2, giving x
                        // 80 and y 32 plus 8 for the odd column, so 40.
                        objects[idx].init(eventDialog.eventTable[k][eventDialog.eventStates[eventDialog.currentMap][k]][1] - 1001,
                                eventDialog.tileIndex[k] % Game.mapWidth * 16,
                                eventDialog.tileIndex[k] / Game.mapWidth * 16 + (eventDialog.tileIndex[k] % Game.mapWidth) % 2 * 8,
                                defaultDirection);
                        if (type > -1) {
                            objects[idx].hasFrames = false;
                        }

                        // tile ids from 1000 up index into objects
                        tileIds[k] = idx + 1000;
                        ++idx;
                    } else {
                        tileIds[k] = eventDialog.eventTable[k][eventDialog.eventStates[eventDialog.currentMap][k]][1];
                    }
                }
            }
        }
    }

    /**
     * Line one of DM.txt is the layer count, then one line per layer; a read failure is logged and
     * leaves layers null or partly filled.
     */
    private void loadMapFile(int mapId) {
        try {
            TextReader textReader = new TextReader();
            textReader.reset();
            textReader.open(new StringBuffer().append(GameText.mapFolders[mapId]).append("/DM.txt").toString());
            int layerCount = textReader.readInt("\n", true);
            layers = new MapLayer[layerCount];

            for (int i = 0; i < layerCount; ++i) {
                layers[i] = new MapLayer(textReader.readLine());
            }
        } catch (Exception e) {
            TextUtil.printLine("read map:");
            e.printStackTrace();
        }
    }


}
