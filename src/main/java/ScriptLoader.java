/*
 * Turns level byte streams into game objects and runs the menu and HUD layer. loadScript and
 * initTable read the same record format, a run of little-endian 16-bit words whose header gives
 * the record's length. loadScript fills a parameter table or creates sprites; initTable spawns
 * level objects after a fixed root camera. expandNibbles builds GameCanvas.tileFlags for
 * CinematicPlayer's tile tests. The other methods queue state changes through pendingState and
 * stateChangePending, normalize and draw the top and bottom HUD elements, step the menu actions,
 * and edit the item list and its scroll position.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptLoader
{
    /**
     * Records must fill the buffer exactly, because each record is read whole and a truncated last
     * record runs past the array end. Every word is read as unsigned, 0..65535. Example: a record
     * whose bytes 8 and 9 are 3 and 0 has 5+3 = 8 words and consumes 16 bytes. Word 0 selects the
     * handling.
     */
    public static void loadScript( byte[] inStream )
    {
        GameCanvas.traceEvent();

        int objOffset = 0x00;

        while (objOffset < inStream.length)
        {
            // the record's extra parameter count is the little-endian value at byte 8 of its header
            int[] objectDef = new int[5 + ((inStream[objOffset + 0x09] & 0xFF) << 8 | (inStream[objOffset + 0x08] & 0xFF))];

            for (int p = 0; p < objectDef.length; ++p)
            {

                if (objectDef[0] == 23 || objectDef[0] == 22)
                {

                    StringBuffer logCat;
                    (logCat = new StringBuffer()).append("Loading params for particle or emitter ");
                    logCat.append(p);
                    GameCanvas.traceEvent();

                }

                // The byte at objOffset is the low half.
                objectDef[p] = (inStream[objOffset + 0x01] & 0xFF) << 8 | (inStream[objOffset] & 0xFF);
                objOffset += 2;
            }
            
            // Type 17 copies words 7-17 into the table row given by word 6 of a 31-by-11 table, so
            // such a record needs at least 18 words and a row value below 31. The table is created
            // on first use and kept across calls, and a later record for the same row overwrites
            // it.
            if (objectDef[0] == 17)
            {

                if (GameCanvas.paramTable == null)
                {
                    GameCanvas.paramTable = new short[31][11];
                }

                GameCanvas.paramTable[objectDef[6]][0] = (short) objectDef[7];
                GameCanvas.paramTable[objectDef[6]][1] = (short) objectDef[8];
                GameCanvas.paramTable[objectDef[6]][2] = (short) objectDef[9];
                GameCanvas.paramTable[objectDef[6]][3] = (short) objectDef[10];
                GameCanvas.paramTable[objectDef[6]][4] = (short) objectDef[11];
                GameCanvas.paramTable[objectDef[6]][5] = (short) objectDef[12];
                GameCanvas.paramTable[objectDef[6]][6] = (short) objectDef[13];
                GameCanvas.paramTable[objectDef[6]][7] = (short) objectDef[14];
                GameCanvas.paramTable[objectDef[6]][8] = (short) objectDef[15];
                GameCanvas.paramTable[objectDef[6]][9] = (short) objectDef[16];
                GameCanvas.paramTable[objectDef[6]][10] = (short) objectDef[17];
                

            }
            else if (objectDef[0] == 23 || objectDef[0] == 22)
            {
                //emitters/particles are skipped
            }
            else //create a sprite
            {
                GameObject newSprite;
                // Any other type becomes a GameObject set up from the whole word array and is
                // inserted with 4 as SpriteManager's second argument.
                GameRules.initFromData(newSprite = new GameObject(), objectDef);
                SpriteManager.insertSprite(newSprite, 4);
            }

        }
    }

    /**
     * When hasPendingAction is set, this queues pendingAction as the next state and resets
     * pendingAction to -1. It returns whether anything was queued.
     */
    public static boolean flushPendingAction()
    {

        if (GameCanvas.hasPendingAction)
        {
            setCurrentIndex(GameCanvas.pendingAction);
            GameCanvas.pendingAction = -1;
            return true;
        }

        return false;
    }

    static void refreshOverlay()
    {

        if (GameCanvas.animations[1] != null)
        {
            // Passes 1 when no menu is open and state is 3, otherwise 0.
            GameCanvas.animations[1].draw(GameCanvas.graphics, !GameCanvas.menuActive && GameCanvas.state == 3 ? 1 : 0, 0, 0, 0);
        }

    }

    /**
     * Clears the two slots that initMenus fills, then asks the VM to collect them.
     */
    static void releaseResources()
    {

        GameCanvas.animations[1] = null;

        GameCanvas.animations[14] = null;
        System.gc();
    }

    static final void clearSlot(int slot)
    {

        GameCanvas.animations[slot] = null;
    }

    /**
     * Each input byte yields two entries, high nibble first, so the table is twice the input
     * length. The & 15 after the shift is needed because >> sign-extends a byte: 0xA5 gives 10 and
     * 5, but without the mask the first entry would be -6.
     */
    public static void expandNibbles(byte[] in)
    {
        GameCanvas.tileFlags = new byte[in.length << 1];
        int ct = 0x00;

        for (int c = 0; c < in.length; c++)
        {
            GameCanvas.tileFlags[ct++] = (byte) (in[c] >> 4 & 15);
            GameCanvas.tileFlags[ct++] = (byte) (in[c] & 15);
        }

    }

    /**
     * The root definition {3, -1, 0, 0, 0} follows the record layout with zero extra words.
     * spawnCount is reset and the root is spawned before any record. Unlike loadScript, every
     * record goes to LevelObjects.spawnFromData with no filtering by type.
     */
    public static void initTable(byte[] buf)
    {
        int objOffset = 0x00;

        //create the root
        GameCanvas.spawnCount = 0x00;
        GameCanvas.camera = LevelObjects.spawnFromData(new int[] {3, -1, 0, 0, 0});

        while (objOffset < buf.length)
        {
            int[] initData = new int[5 + ((buf[objOffset + 0x09] & 0xFF) << 8 | (buf[objOffset + 0x08] & 0xFF))];

            for (int k = 0; k < initData.length; ++k)
            {
                initData[k] = (buf[objOffset + 0x01] & 0xFF) << 8 | (buf[objOffset] & 0xFF);
                objOffset += 2;
            }

            LevelObjects.spawnFromData(initData);
        }

    }

    /**
     * Only records the target and raises the flag; no state changes here.
     */
    public static void setCurrentIndex(int newIndex)
    {

        GameCanvas.pendingState = newIndex;
        GameCanvas.stateChangePending = true;
    }

    public static void paintMenus(Graphics g)
    {

        // Slots 2, 5 and 3 must all exist before anything is drawn; slot 7 is optional and is
        // checked at each use.
        if (GameCanvas.animations == null || GameCanvas.animations[2] == null || GameCanvas.animations[5] == null || GameCanvas.animations[3] == null)
        {
            return;
        }

        GameCanvas.animations[2].setFrame(0);

        if (GameCanvas.topBubble != -1)
        {

            // setMenuStates limits topBubble to -1, -2 or 0, and -1 is filtered out before this
            // switch. -2 draws frame 12 of slot 5 only outside any zone. Other values draw slot 7,
            // unless skipNextDraw is set, in which case the flag is cleared and that one draw is
            // skipped.
            switch (GameCanvas.topBubble)
            {
                case -1:
                    break;
                case -2:
                    if (GameCanvas.activeZoneId == -1)
                    {
                        GameCanvas.animations[5].draw(GameCanvas.graphics, 12, 125, 160, 0);
                    }
                    break;
                default:
                    
                    if (!GameCanvas.skipNextDraw)
                    {

                        if (GameCanvas.animations[7] != null)
                        {
                            GameCanvas.animations[7].draw(GameCanvas.graphics, GameCanvas.topBubble, 214, 320, 0);
                        }

                        break;
                    }
                    else
                    {
                        GameCanvas.skipNextDraw = false;
                    }

                    
            }

        }

        if (GameCanvas.bottomBubble != -1)
        {

            switch (GameCanvas.bottomBubble)
            {
                case -3:
                    if (GameCanvas.combatPhase != 2 && GameCanvas.combatPhase != 1 && GameObject.activeTrigger == null && GameCanvas.activeZoneId == -1)
                    {
                        // Frame 23 normally. At full power the frame is 11 when frameCounter % 4
                        // is 0 or 1 and 10 when it is 2 or 3, so it changes every two frames. It
                        // is drawn only outside combat phases 1 and 2, with no active trigger and
                        // no zone.
                        int grade = 23;

                        if (GameCanvas.player.power >= GameCanvas.player.maxPower)
                        {
                            grade = 10 + (GameCanvas.frameCounter % 4 > 1 ? 0 : 1);
                        }

                        GameCanvas.animations[5].draw(GameCanvas.graphics, grade, 119, 160, 0);
                    }
                    break;
                case 6:
                    GameCanvas.animations[3].drawText(g, GameCanvas.getText(GameCanvas.bottomBubble), 238, 316, 40);
                    break;
                default:

                    if (GameCanvas.animations[7] != null)
                    {
                        GameCanvas.animations[7].draw(GameCanvas.graphics, GameCanvas.bottomBubble, 0, 320, 0);
                    }

            }

        }

    }

    /**
     * Handles the pending menuAction once per call: 4 queues pendingAction as the next state, 1
     * queues state 4, 3 closes the menu, and 2 opens it with an animation chosen from
     * menuSelection. Always returns false.
     */
    public static boolean updateMenuState(boolean flush)
    {

        if (GameCanvas.menuAction == 4)
        {

            GameCanvas.traceEvent();
            setCurrentIndex(GameCanvas.pendingAction);
            GameCanvas.menuAction = 0;
        }
        else if (GameCanvas.menuAction == 1)
        {

            GameCanvas.traceEvent();
            setCurrentIndex(4);
            GameCanvas.menuAction = 0;
        }
        else if (GameCanvas.menuAction == 2)
        {
            StringBuffer logCat;
            (logCat = new StringBuffer()).append(" gameMenus.GetAnim() ");
            logCat.append(GameCanvas.menus.getAnimId());

            GameCanvas.traceEvent();

            // When the current menu animation is neither 10 nor 4, animation 6 or 3 is chosen and
            // menuAction is cleared. Otherwise animation 5 or 2 is chosen and menuAction stays 2,
            // so this branch runs again on the next call.
            if (GameCanvas.menus.getAnimId() != 10 && GameCanvas.menus.getAnimId() != 4)
            {
                GameCanvas.menuActive = true;

                GameCanvas.traceEvent();
                switch (GameCanvas.menuSelection)
                {
                    case 0:
                        GameCanvas.menus.setAnimation(6, -1);
                        break;
                    case 1:
                        GameCanvas.menus.setAnimation(3, -1);
                        break;
                }

                GameCanvas.menuDirty = 1;
                GameCanvas.menuAction = 0;
            }
            else
            {
                GameCanvas.menuActive = true;
                GameCanvas.traceEvent();

                switch (GameCanvas.menuSelection)
                {
                    case 0:
                        GameCanvas.menus.setAnimation(5, 1);
                        break;
                    case 1:
                    case 2:
                        GameCanvas.menus.setAnimation(2, 1);
                        break;
                }

                GameCanvas.menuDirty = 1;
            }

        }
        else if (GameCanvas.menuAction == 3)
        {

            GameCanvas.traceEvent();
            GameCanvas.menuActive = false;

            GameCanvas.menuDirty = 1;
            GameCanvas.menuAction = 0;
        }

        return false;
    }

    static Sprite createSprite(int id, int frames, boolean sound, boolean isOverlay)
    {
        return GameCanvas.buildSprite(id, frames, 0, 0, sound, isOverlay, false);

    }

    /**
     * Top keeps -1 and -2 and becomes 0 otherwise; bottom keeps -1, 6 and -3 and becomes 1
     * otherwise. Example: (5, 9, true) gives top 0, bottom 1 and dirtyFlag true.
     */
    public static void setMenuStates(int top, int bottom, boolean flush)
    {

        if (top == -1 || top == -2)
        {
            GameCanvas.topBubble = top;
        }
        else
        {
            GameCanvas.topBubble = 0;
        }

        if (bottom == -1 || bottom == 6 || bottom == -3 || bottom == 6)
        {
            GameCanvas.bottomBubble = bottom;
        }
        else
        {
            GameCanvas.bottomBubble = 1;
        }

        GameCanvas.dirtyFlag = flush;
    }

    /**
     * Only the first item equal to 37 changes. The new value no longer equals 37, so a second call
     * changes the next such item.
     */
    public static void replaceItem(int itemType, int grade)
    {

        for (int i = 0; i < GameCanvas.itemCount; ++i)
        {
            //item 37 gets bit 30 set
            if ((GameCanvas.items[i]) == 37)
            {
                GameCanvas.items[i] = 0x40000025;
                return;
            }
        }
    }

    /**
     * Exceptions are swallowed, so slots 1 and 14 may stay null after a failure; refreshOverlay
     * checks slot 1 for null before drawing.
     */
    static void initMenus()
    {
        try  
        {
            
            GameCanvas.loadText("/4");
            GameCanvas.animations[1] = createSprite(1, 1, true, true);

            GameCanvas.animations[14] = createSprite(2, 1, true, true);

            GameCanvas.loadMenuLayout();
            

        }catch( Exception e){}

    }

    /**
     * A negative pos selects index 0; otherwise itemIndexes maps pos to an item index, which is
     * reset to 0 if it is not below itemCount. The list then scrolls so the selection is its last
     * visible row. Example: num 4 and selection 6 give scrollOffset 3, showing rows 3 to 6.
     */
    public static void setScroll(int pos, int num)
    {
        GameCanvas.scrollOffset = 0;
        GameCanvas.visibleRows = num;

        GameCanvas.selectedIndex = pos < 0 ? 0 : GameCanvas.itemIndexes[pos];

        if (GameCanvas.selectedIndex >= GameCanvas.itemCount)
        {
            GameCanvas.selectedIndex = 0;
        }

        if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1)
        {
            GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
        }

    }

    /**
     * A matching item gets its sign bit set. With arr true, from the first match onward each entry
     * takes the value after it, so the match is dropped and later items move down one place. This
     * reads items[itemCount], so the array needs a spare slot past the count. Example: [5, 9, 7]
     * with type 9 becomes [5, 7] and itemCount 2. With arr false, matches are only marked and the
     * count stays the same.
     */
    public static void removeItem(int type, boolean arr)
    {

        boolean found = false;

        for (int i = 0; i < GameCanvas.itemCount; ++i)
        {

            if (GameCanvas.items[i] == type)
            {
                GameCanvas.items[i] |= 0x80000000;
                if (arr)
                {
                    found = true;
                }
            }

            if (found)
            {
                GameCanvas.items[i] = GameCanvas.items[i + 1];
            }
        }

        //decrease count of items, and reset selection if needed.
        if (found)
        {
            --GameCanvas.itemCount;

            if (GameCanvas.selectedIndex >= GameCanvas.itemCount)
            {
                GameCanvas.selectedIndex = 0;
            }

            if (GameCanvas.selectedIndex > GameCanvas.visibleRows - 1)
            {
                GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);

            }
        }

    }

}
