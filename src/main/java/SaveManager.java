/**
 * Keeps the game's save data in a single 46-byte buffer, stored as record "SMP4" through
 * GameCanvas. loadData reads the record, or builds defaults with initSaveData and writes them at
 * once when there is none, and then makes sure byte 0 holds one of GameCanvas.saveKeys. saveData
 * writes the buffer back, and safeReset rebuilds the defaults while keeping bytes 0-5. Small
 * helpers look up level indexes, fetch text, draw labels and map key masks onto held-key checks.
 */
public final class SaveManager
{
    /**
     * Returns 0 when c is not listed, which is the same result as a match at index 0.
     */
    public static int findIndex(int c)
    {

        for (int i = 0; i < GameCanvas.levelIds.length; ++i)
        {
            if (GameCanvas.levelIds[i] == c)
            {
                return i;
            }
        }

        return 0;
    }

    public static void openDialog(int caller, int mode, boolean beginRead)
    {
        GameCanvas.openDialogInternal(caller, 0, false, null);
    }

    static String getText(int f)
    {
        return GameCanvas.getText(f);
    }

    private static void initSaveData()
    {

        GameCanvas.traceEvent();
        // A fresh buffer starts all zero; byte 0 is then set to the first accepted key, so a new
        // buffer passes the key check in loadData.
        GameCanvas.saveBuffer = new byte[46];
        GameCanvas.saveBuffer[6] = 0;
        GameCanvas.saveBuffer[7] = 0;
        GameCanvas.saveBuffer[0] = (byte) GameCanvas.saveKeys[0];
        GameCanvas.saveBuffer[4] = 0;
        GameCanvas.saveBuffer[36] = 1;
        GameCanvas.saveBuffer[37] = 0;
        GameCanvas.saveBuffer[33] = 0;
        GameCanvas.saveBuffer[34] = 0;
        GameCanvas.saveBuffer[35] = 0;
        GameCanvas.saveSlot = 0;

        GameCanvas.saveRevision = 0;
        GameCanvas.saveBuffer[8] = 0;
        GameCanvas.setSaveValue(GameCanvas.saveBuffer, 9, -1);

        GameCanvas.setSaveValue(GameCanvas.saveBuffer, 13, -1);

        GameCanvas.setSaveValue(GameCanvas.saveBuffer, 38, 0);

        GameCanvas.traceEvent();
    }

    public static void saveData()
    {

        try
        {
            // Byte 4 is refreshed from lastSaveSlot on every write, so the slot read in loadData
            // is written back unchanged. Any exception is swallowed, so a failed write gives no
            // signal to the caller.
            GameCanvas.saveBuffer[3] = 0;
            GameCanvas.saveBuffer[4] = GameCanvas.lastSaveSlot;
            GameCanvas.writeRecord("SMP4", GameCanvas.saveBuffer);
            
        }
        catch (Exception e)
        {
            
        }

    }

    public static void setLabel(int slot, int frame, String text, int x, int y, int flags)
    {

        GameCanvas.animations[slot].setFrame(frame);
        GameCanvas.animations[slot].drawText(GameCanvas.graphics, text, x, y, 3);

    }

    static void loadData()
    {

        GameCanvas.traceEvent();

        GameCanvas.saveBuffer = GameCanvas.readRecord("SMP4");

        if (GameCanvas.saveBuffer == null)
        {
            GameCanvas.newSave = true;
            initSaveData();
            saveData();
        }
        else
        {
            GameCanvas.lastSaveSlot = GameCanvas.saveBuffer[4];
        }

        boolean found = false;
        for (int i = 0; i < GameCanvas.saveKeys.length; ++i)
        {

            // An unknown value in byte 0 is replaced by the first key in memory only; it is stored
            // at the next saveData.
            if (GameCanvas.saveKeys[i] == (GameCanvas.saveBuffer[0]))
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            GameCanvas.saveBuffer[0] = (byte) GameCanvas.saveKeys[0];
        }

        
    }

    static void safeReset()
    {

        try 
        
        {

            GameCanvas.traceEvent();

            // Bytes 0-5, including key byte 0 and slot byte 4, are copied out because initSaveData
            // allocates a new zeroed buffer. The buffer is then written and read back, so the
            // in-memory state matches the stored record.
            byte[] b = new byte[6];
            for (int i = 0; i < 6; ++i)
            {
                b[i] = GameCanvas.saveBuffer[i];
            }

            initSaveData();

            for (int i = 0; i < 6; ++i)
            {
                GameCanvas.saveBuffer[i] = b[i];
            }

            saveData();

            loadData();
            
        }catch( Exception e ){}

    }

    /**
     * Maps a key mask to one or more GameCanvas key indexes and returns true when any of them is
     * held; 4112, for example, checks indexes 3, 10 and 7. Masks not listed return false.
     */
    public static boolean isKeyHeld(int key)
    {

        switch (key)
        {
            case 8:
                return GameCanvas.isKeyHeld(9);
            case 128:
                return GameCanvas.isKeyHeld(13);
            case 4112:
            {
                boolean held = GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10);
                if (GameCanvas.isKeyHeld(7))
                    held = true;
                return held;
            }
            case 8256:
                return GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12);
            case 2304:
                return GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14);
            case 512:
                return GameCanvas.isKeyHeld(15);
            
            case 1028:
                return GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8);
            case 2:
                return GameCanvas.isKeyHeld(7);

            
        }

        return false;
    }

}
