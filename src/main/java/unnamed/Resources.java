/*
 * Builds AnimatedSprite objects into the slots array, one per index, from a data id and an image
 * id taken from parallel tables at the same index. load reads frame data through a DataReader,
 * then attaches secondary data or an opened image and optional extras according to the slot's flag
 * bits, and finally stores the sprite in its slot. unload releases a sprite and empties its slot.
 * HudRenderer reads sprites from slots 1, 22 and 23, so those must be loaded before it draws.
 */
package unnamed;

import java.io.IOException;

// AnimatedSprite 加载器 —— 按槽位加载动画精灵帧。
public final class Resources implements DataSource {

    // ---- 槽位索引对应的帧数据 key ----

    private static short[] dataIds = {
            65, 67, 69, 63, 31, 33, 35, 37, 39, 77, 79, 71, 73, 55, 53, 51,
            49, 47, 45, 43, 41, 59, 61, 85, 83, 75, 57, 87, 81, 29, 89, 91,
            93, 95
    };

    /**
     * Every entry is 1, so the bit tests for 2, 4, 8 and 16 in load never pass and the image id
     * always goes through DataReader.openImage.
     */
    private static byte[] flags = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1
    };

    /**
     * Each image id is the data id at the same slot plus one, for example slot 0 pairs 65 with
     * 66.
     */
    private static short[] imageIds = {
            66, 68, 70, 64, 32, 34, 36, 38, 40, 78, 80, 72, 74, 56, 54, 52,
            50, 48, 46, 44, 42, 60, 62, 86, 84, 76, 58, 88, 82, 30, 90, 92,
            94, 96
    };

    /**
     * Sized to the 34 entries of the id and flag tables, so valid indexes are 0 to 33.
     */
    static AnimatedSprite[] slots = new AnimatedSprite[34];

    public static void load(int index) {
        int[] status = {-1};
        byte flag = flags[index];
        short dataId = dataIds[index];
        short imageId = imageIds[index];

        // The slot's flag is handed to the sprite as well as steering the steps below.
        AnimatedSprite sprite = new AnimatedSprite(flag);

        // An IOException is swallowed, so a failed read still leaves the sprite stored in the
        // slot.
        try {
            DataReader reader = new DataReader(dataId);
            sprite.load(reader);
            reader.close();
        } catch (IOException e) {
        }

        if ((flag & 2) != 0) {
            try {
                DataReader reader = new DataReader(imageId);
                sprite.loadSecondary(reader);
                reader.close();
            } catch (IOException e) {
            }
            System.gc();
        } else {
            // Whatever DataReader.openImage reports is written into status, which load never reads
            // afterwards.
            sprite.image = DataReader.openImage(imageId, status);
        }

        if ((flag & 16) != 0) {
            try {
                DataReader reader = new DataReader(-1);
                sprite.loadExtra(reader);
                reader.close();
            } catch (IOException e) {
            }
            System.gc();
        }

        if ((flag & 8) != 0) {
            // Bit 8 resets the sprite; adding bit 4 also empties each cache array and drops the
            // palette, caches and extra data.
            sprite.reset();
            if ((flag & 4) != 0) {
                // 释放多个缓存数组
                sprite.palette = null;
                if (sprite.cacheA != null) {
                    for (int j = 0; j < sprite.cacheA.length; j++) {
                        sprite.cacheA[j] = null;
                    }
                }
                sprite.cacheA = null;
                sprite.extra = null;
                if (sprite.cacheB != null) {
                    for (int j = 0; j < sprite.cacheB.length; j++) {
                        sprite.cacheB[j] = null;
                    }
                }
                sprite.cacheB = null;
            }
        }

        // Replaces any sprite already in the slot without calling release on it; unload does that.
        slots[index] = sprite;
    }

    /**
     * Does nothing for an empty slot; after release the slot is set to null, so a second call is a
     * no-op.
     */
    public static void unload(int index) {
        if (slots[index] != null) {
            slots[index].release();
            slots[index] = null;
        }
    }
}
