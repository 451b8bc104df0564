/**
 * Parses one animated tile grid from a comma-separated line and draws it one row per call. The
 * grid holds several equal-sized frames; each draw of the bottom row steps a counter that moves to
 * the next frame once it passes that frame's hold count, and render reports when the frames wrap
 * around.
 */
public final class MapLayer {
    int layerCount;
    int width;
    int height;
    int[][][] tiles;
    int[] frameCounts;
    int tileWidth = 16;
    int tileHeight = 16;
    int currentLayer = 0;
    int frameIndex = 0;
    boolean loaded = false;

    /**
     * Reads frame count, width and height, then every tile value for each frame column by column,
     * then one hold count per frame.
     */
    public MapLayer(String text) {
        TextReader reader = new TextReader();
        reader.reset();
        reader.setSource(text);
        this.layerCount = reader.readInt(",", true);
        this.width = reader.readInt(",", true);
        this.height = reader.readInt(",", true);
        this.tiles = new int[this.layerCount][this.width][this.height];

        int col;
        int row;
        for (int layer = 0; layer < this.layerCount; ++layer)
            for (col = 0; col < this.width; ++col)
                for (row = 0; row < this.height; ++row)
                    this.tiles[layer][col][row] = reader.readInt(",", true);

        this.frameCounts = new int[this.layerCount];
        for (int layer = 0; layer < this.layerCount; ++layer) {
            if (layer == this.layerCount - 1) {
                this.frameCounts[layer] = reader.readInt("", true);
            } else {
                this.frameCounts[layer] = reader.readInt(",", true);
            }
        }

        loaded = true;
    }

    /**
     * Draws row height-1-yOffset, so yOffset 0 is the bottom row, and returns 1 only on the call
     * that wraps back to frame 0.
     */
    public final int render(int tileIndex, int yOffset) {
        int cycleComplete = 0;

        if (loaded) {
            int mapY = height - 1 - yOffset;

            for (int col = 0; col < this.width; ++col) {
                if (mapY <= this.height && mapY >= 0) {
                    if (tileIndex % Game.mapWidth % 2 == 0) {}

                    // Tile value v is 1-based: with 8 tiles per row, value 10 reads the 16-pixel
                    // cell at (16, 16). Odd columns drop half a tile, as does every column when
                    // the origin column is odd.
                    TextUtil.drawSprite(Game.backgroundImage, (tileIndex % Game.mapWidth + col) * this.tileWidth - Game.cameraX,
                            (tileIndex / Game.mapWidth + mapY) * this.tileHeight - Game.cameraY + col % 2 * 8 + (tileIndex % Game.mapWidth) % 2 * 8 - 8,
                            ((tiles[this.currentLayer][col][mapY] - 1) % Game.tilesPerRow) * 16,
                            ((tiles[this.currentLayer][col][mapY] - 1) / Game.tilesPerRow) * 16,
                            tileWidth, tileHeight
                    );
                }
            }

            // advance the animation once the last row has been drawn
            if (mapY == this.height - 1) {
                ++this.frameIndex;
                // With hold counts {2, 3}, frame 0 lasts three bottom-row draws and frame 1 four
                // before the cycle wraps.
                if (this.frameIndex > this.frameCounts[this.currentLayer]) {
                    ++this.currentLayer;
                    this.frameIndex = 0;

                    if (this.currentLayer > this.layerCount - 1) {
                        this.currentLayer = 0;
                        cycleComplete = 1;
                    }
                }
            }
        }

        return cycleComplete;
    }


}
