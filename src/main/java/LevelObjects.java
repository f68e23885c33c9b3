/**
 * Creates level objects and loads their images into the static tables on GameObject. spawnObject
 * builds an animated object of type -4 and links it into sprite list 1. spawnFromData fills a
 * GameObject from an int array and chooses its list by type. loadSpriteImage and
 * loadCharacterSprite build an image only for a slot flagged as requested and not yet loaded, then
 * mark it loaded. clearSpriteData releases those images and drops most of the tables, so the load
 * methods need the tables to be present.
 */
public final class LevelObjects {
    public static void spawnObject(int type, int x, int y) {
        // Both branches build a type -4 object at (x, y). Type 0 picks animation set 9 and a
        // random animation from 10 upward, while any other type picks set 4 and uses the type
        // itself as the animation index.
        if (type == 0) {
            GameObject effect = new GameObject();
            effect.posX = x;
            effect.posY = y;
            effect.id = 66666;
            // With type -4, updateSprites advances the animation each frame and sets type -1 once
            // it is done, which removes the object on a later pass. drawSprites positions it and
            // draws it through the shared draw call at the end of its switch.
            effect.type = -4;
            effect.animRef = 9;
            effect.animation = new Animation(Game.animations[effect.animRef], x, y);
            effect.animation.setAnimation(10 + Game.random(0, 4), 1);
            effect.commit();
            SpriteManager.insertSprite(effect, 1);
            // layer is set after insertion into layer 1. Layer 1 is ordered by sort key, so
            // insertion must follow commit, which fixes the position.
            effect.layer = 11;
            return;
        }
        GameObject effect = new GameObject();
        effect.posX = x;
        effect.posY = y;
        effect.type = -4;
        effect.animRef = 4;
        effect.animation = new Animation(Game.animations[effect.animRef], x, y);
        effect.animation.setAnimation(type, 1);
        effect.commit();
        SpriteManager.insertSprite(effect, 1);
        effect.layer = 11;
    }

    static void loadSpriteImage(int id) {
        // Ids 7 and 35 are never built here, whatever their flags say.
        if (id == 7 || id == 35) {
            return;
        }
        // Only a slot that is requested and not yet loaded is built, so once spriteLoaded is set,
        // repeated calls return at once.
        if (!GameObject.spriteRequested[id] || GameObject.spriteLoaded[id]) {
            return;
        }
        // Menu sprites use a fixed frame count instead of frameCounts: 9 for id 3 and 3 for the
        // rest. Each gets a palette made from its own new image.
        if (GameObject.spriteIsMenu[id]) {
            if (id == 3) {
                GameObject.spriteImages[id] = ScriptLoader.createSprite(id, 9, false, false);
                GameObject.spriteImages[id].setPalette(GameObject.spriteImages[id].createPalette(0, 3, 0, true, false));
            } else {
                GameObject.spriteImages[id] = ScriptLoader.createSprite(id, 3, false, false);
                GameObject.spriteImages[id].setPalette(GameObject.spriteImages[id].createPalette(0, 1, 0, true, false));
            }
            GameObject.spriteLoaded[id] = true;
        }
        else if (id == 16) {
            // worlds from 4 on use their own image set
            GameObject.spriteImages[id] = ScriptLoader.createSprite(Game.world < 4 ? id : 44, GameObject.frameCounts[id], true, true);
            GameObject.spriteLoaded[id] = true;
        }
        else {
            // Every other sprite takes its frame count from frameCounts and is switched to mode 1.
            GameObject.spriteImages[id] = ScriptLoader.createSprite(id, GameObject.frameCounts[id], false, false);
            GameObject.spriteImages[id].setMode(1);
            GameObject.spriteLoaded[id] = true;
        }
    }

    /**
     * Releases every character sprite (4 slots) and sprite image (46 slots), then drops the tables.
     * After this, load calls fail until the tables are rebuilt.
     */
    static void clearSpriteData() {
        // Only the slots of characterSprites and spriteImages are released and nulled, and both
        // arrays stay allocated. The flag, usage, frame count and menu arrays are dropped
        // entirely.
        if (GameObject.characterSprites != null) {
            int i = 0;
            while (i < 4) {
                if (GameObject.characterSprites[i] != null) {
                    GameObject.characterSprites[i].release();
                }
                GameObject.characterSprites[i] = null;
                i++;
            }
        }
        GameObject.characterRequested = null;
        GameObject.characterLoaded = null;
        GameObject.characterUsage = null;
        if (GameObject.spriteImages != null) {
            int i = 0;
            while (i < 46) {
                if (GameObject.spriteImages[i] != null) {
                    GameObject.spriteImages[i].release();
                }
                GameObject.spriteImages[i] = null;
                i++;
            }
        }
        GameObject.spriteUsage = null;
        GameObject.spriteRequested = null;
        GameObject.spriteLoaded = null;
        GameObject.frameCounts = null;
        GameObject.spriteIsMenu = null;
    }

    /**
     * Character sprite 0 gets a fixed remap and sprite 1 gets the current world's palette. Errors
     * in either are ignored, so the sprite stays usable without a cache.
     */
    static void loadCharacterSprite(int id) {
        if (!GameObject.characterRequested[id] || GameObject.characterLoaded[id]) {
            return;
        }
        // The loaded flag is set right after the load and before the colour remap, so a remap or
        // cache failure below never causes the sprite to be loaded again.
        GameObject.characterSprites[id] = new Sprite();
        GameObject.characterSprites[id].load(Game.readPackEntry(id), 0);
        GameObject.characterLoaded[id] = true;
        if (id == 0) {
            try {
                GameObject.characterSprites[id].remapColors(0, 0, -1, -1);
                GameObject.characterSprites[id].buildCache();
            } catch (Exception ex) {
            }
        } else if (id == 1) {
            try {
                GameObject.characterSprites[id].remapColors(GameConstants.WORLD_PALETTES[Game.world], 0, -1, -1);
                GameObject.characterSprites[id].buildCache();
            } catch (Exception ex) {
            }
        } else {
            // Ids other than 0 and 1 get no remap and no cache; they are only switched to mode 1.
            GameObject.characterSprites[id].setMode(1);
        }
    }

    static void loadAllEntries() {
        int layer = 0;
        // Calls initLayer once for each of the seven sprite lists, 0 to 6.
        while (layer < 7) {
            GameObject.initLayer(layer);
            layer++;
        }
    }

    static GameObject spawnFromData(int[] data) {
        GameObject s = new GameObject();
        GameRules.initFromData(s, data);
        // The list follows the type that initFromData wrote: 29 goes to list 6, 7 to list 3 and
        // every other type to list 1. List 1 is the only one insertSprite keeps sorted, so in
        // lists 3 and 6 the object lands at the head.
        if (s.type == 29) {
            SpriteManager.insertSprite(s, 6);
        } else if (s.type == 7) {
            SpriteManager.insertSprite(s, 3);
        } else {
            SpriteManager.insertSprite(s, 1);
        }
        return s;
    }

}
