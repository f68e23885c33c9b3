/**
 * Indexes a cinematic script, then starts, pauses, resumes and stops its tracks, and answers
 * tile-collision queries against the map. loadCinematics must run first: it keeps the whole script
 * in GameCanvas.script and fills the per-track arrays, including a trackOffsets array with one
 * extra end entry. startTrack reads a track's header from those offsets, binds any object the
 * header names and leaves trackPos at the first keyframe. stopTrack and stopCinematic clear or
 * toggle the same arrays. isWalkable and isFree turn pixel coordinates into tiles and test bits of
 * GameCanvas.tileFlags through checkTileFlags.
 */
public final class CinematicPlayer
{

    /**
     * Pixels become tiles by integer division, and Java truncates toward zero, so x from -TILE+1
     * to -1 gives tile column 0 rather than an off-map column. Off-map tiles and tile values of
     * 255 or more both report false here.
     */
    public static boolean isWalkable(int x, int y)
    {
        return checkTileFlags(x / TileMap.TILE, y / TileMap.TILE, 2);
    }

    /**
     * A restart first calls stopTrack, so an actor bound by an earlier run gets event 23 before
     * the new binding is made. The header read here matches what loadCinematics skips: type and
     * flags bytes, then a two-byte little-endian object id for types 2 and 3 only, then a two-byte
     * keyframe count. Example: a type 2 track at offset 10 has its id in bytes 12 and 13 and its
     * count in bytes 14 and 15, and trackPos ends at 16; a type 0 track at the same offset ends at
     * 14.
     */
    static void startTrack(int trackIdx, boolean loop)
    {

        StringBuffer logCat;
        (logCat = new StringBuffer()).append("Starting track ");
        logCat.append(trackIdx);

        GameCanvas.traceEvent();

        stopTrack(trackIdx);

        GameCanvas.trackActive[trackIdx] = true;
        GameCanvas.trackParamA[trackIdx] = -1;
        GameCanvas.trackParamB[trackIdx] = -1;
        // A track's bytes end where the next track begins; for the last track the extra entry
        // written at the end of loadCinematics supplies this bound.
        GameCanvas.trackEndOffset[trackIdx] = GameCanvas.trackOffsets[trackIdx + 1];
        GameCanvas.trackTimer[trackIdx] = 0;
        GameCanvas.trackDelay[trackIdx] = 0;

        // The +2 steps over the type and flags bytes.
        int keyframeOffset = GameCanvas.trackOffsets[trackIdx] + 2;
        switch (GameCanvas.trackTypes[trackIdx])
        {
            case 2:

                // Low byte first, then high byte.
                short actorGlobalIdx = (short) ((GameCanvas.script[keyframeOffset + 1] & 0xFF) << 8 | (GameCanvas.script[keyframeOffset] & 0xFF));
                keyframeOffset += 2;

                GameObject actor = SpriteManager.findSprite(actorGlobalIdx);

                StringBuffer logCat2;
                (logCat2 = new StringBuffer()).append("Getting actor = ");
                logCat2.append(actorGlobalIdx);

                GameCanvas.traceEvent();

                if (actor != null)
                {
                    // Only type 2 tracks fill objectTracks, which is the entry stopTrack later
                    // sends event 23 to; type 3 keeps its object in secondaryObjects and sends no
                    // event at start or stop.
                    GameCanvas.objectTracks[trackIdx] = actor;

                    // Event 22 goes only to these types or to types GameObject.isActorType
                    // accepts; any other object is still bound here and still receives event 23
                    // from stopTrack.
                    if (actor.type == 3
                            || actor.type == 1
                            || actor.type == 6
                            || actor.type == 5
                            || actor.type == 2
                            || GameObject.isActorType(actor.type))
                    {
                        actor.sendEvent(22, -1);
                    }
                }

                break;

            case 3:

                GameCanvas.secondaryObjects[trackIdx] = SpriteManager.findSprite((short) ((GameCanvas.script[keyframeOffset + 1] & 0xFF) << 8 | (GameCanvas.script[keyframeOffset] & 0xFF)));
                keyframeOffset += 2;
                break;

        }

        // Steps over the two-byte keyframe count, which is not read here; the track's end comes
        // from trackEndOffset instead.
        keyframeOffset += 2;
        GameCanvas.trackPos[trackIdx] = keyframeOffset;

        if (loop)
        {
            // Bit 1 (value 2) of the flags byte loaded from the script is set or cleared; -3 is
            // the mask with only that bit clear, so the other flag bits stay as loaded.
            GameCanvas.trackFlags[trackIdx] |= 2;
        }
        else
        {
            GameCanvas.trackFlags[trackIdx] &= -3;
        }

    }

    /**
     * A negative id returns at once. Channel 1 is gated by channel-one readiness, and any other
     * channel number by channel-two readiness; channelIdx is used only for this gate, since
     * SoundPlayer.playSound receives just the id.
     */
    static void playSound(int channelIdx, int soundId, boolean type)
    {

        StringBuffer logCat;
        (logCat = new StringBuffer()).append("------------------- Playing sound : ID = ");
        logCat.append(soundId);
        logCat.append(" , Channel = ");
        logCat.append(channelIdx);

        GameCanvas.traceEvent();

        if (soundId < 0)
        {
            return;
        }

        if (channelIdx == 1)
        {
            if (!GameCanvas.isChannelOneReady())
            {
                return;
            }
        }
        else if (!GameCanvas.isChannelTwoReady())
        {
            return;
        }

        SoundPlayer.playSound(soundId, false);

    }

    /**
     * Plays sound 22 on channel 1, so nothing plays while channel one is not ready.
     */
    static void playMusic()
    {
        playSound(1, 22, false);
    }

    /**
     * Same request as playMusic: sound 22 on channel 1.
     */
    static void restartMusic()
    {
        playSound(1, 22, false);
    }

    /**
     * Two passes over data. The first reads byte 0 as the cinematic count, then three bytes per
     * cinematic, a little-endian id and a track count, summing the counts into trackCount so every
     * per-track array can be sized. The second walks each track in cinematic order, recording its
     * start offset, type and flags and skipping its keyframes. Track indexes are therefore global:
     * a cinematic's tracks follow all tracks of earlier cinematics. Example: counts 3 and 1 give
     * trackCount 4, tracks 0-2 and 3, and a five-entry trackOffsets.
     */
    static void loadCinematics(byte[] data)
    {

        GameCanvas.traceEvent();

        GameCanvas.trackCount = 0;

        // Positions are kept in a short and cast back after each step, so the script must stay
        // under 32768 bytes for offsets to stay positive.
        short offset = 1;

        // Masking with 255 reads the count as 0..255 rather than as a signed byte.
        GameCanvas.cinematicIds = new short[GameCanvas.cinematicCount = data[0] & 255];
        GameCanvas.cinematicTrackCounts = new byte[GameCanvas.cinematicCount];

        StringBuffer logCat;
        (logCat = new StringBuffer()).append("_nCinematicsCount=");
        logCat.append(GameCanvas.cinematicCount);
        GameCanvas.traceEvent();

        for (int i = 0; i < GameCanvas.cinematicCount; ++i)
        {

            GameCanvas.cinematicIds[i] = (short) ((data[offset + 1] & 255) << 8 | (data[offset] & 255));
            offset = (short) (offset + 2);
            GameCanvas.cinematicTrackCounts[i] = data[offset++];
            GameCanvas.trackCount += GameCanvas.cinematicTrackCounts[i];
        }

        StringBuffer logCat2;
        (logCat2 = new StringBuffer()).append("total tracks: ");
        logCat2.append(GameCanvas.trackCount);

        GameCanvas.traceEvent();

        //allocate the per-track state
        GameCanvas.trackOffsets = new short[GameCanvas.trackCount + 1];
        GameCanvas.trackActive = new boolean[GameCanvas.trackCount];
        GameCanvas.trackParamA = new int[GameCanvas.trackCount];
        GameCanvas.trackTypes = new byte[GameCanvas.trackCount];
        GameCanvas.trackFlags = new byte[GameCanvas.trackCount];

        GameCanvas.trackParamB = new int[GameCanvas.trackCount];
        GameCanvas.trackPos = new int[GameCanvas.trackCount];
        GameCanvas.trackEndOffset = new int[GameCanvas.trackCount];
        GameCanvas.trackTimer = new int[GameCanvas.trackCount];
        GameCanvas.trackDelay = new int[GameCanvas.trackCount];
        GameCanvas.objectTracks = new GameObject[GameCanvas.trackCount];
        GameCanvas.secondaryObjects = new GameObject[GameCanvas.trackCount];

        //cine byte
        GameCanvas.script = data;

        // The whole buffer is kept in GameCanvas.script because each offset recorded below, and
        // each one startTrack reads later, is an absolute position in it.
        int track = 0;

        for (int cIndex = 0; cIndex < GameCanvas.cinematicCount; ++cIndex)
        {
            for (int tIndex = 0; tIndex < GameCanvas.cinematicTrackCounts[cIndex]; ++tIndex)
            {

                GameCanvas.trackOffsets[track] = offset;

                byte type = data[offset];
                GameCanvas.trackTypes[track] = type;
                GameCanvas.trackFlags[track] = data[offset + 1];
                offset = (short) (offset + 2);

                // Types 2 and 3 carry a two-byte object id, which startTrack reads; the other
                // types have none.
                if (type == 2 || type == 3)
                {
                    offset = (short) (offset + 2);
                }

                //skip over the keyframes; only the track bounds are recorded
                short keyCount = (short) ((data[offset + 1] & 255) << 8 | (data[offset] & 255));
                offset = (short) (offset + 2);

                for (int kIndex = 0; kIndex < keyCount; ++kIndex)
                {

                    // Each keyframe opens with two bytes not read here, then a one-byte event
                    // count.
                    offset = (short) (offset + 2);
                    byte countByte = data[offset++];

                    for (int eIndex = 0; eIndex < countByte; ++eIndex)
                    {

                        // Each event is an opcode byte followed by a fixed number of operand bytes
                        // that depends on the opcode. These sizes must match the format exactly,
                        // since one wrong size shifts every later track offset. An opcode not
                        // listed consumes no operand bytes, so the scan resumes at the very next
                        // byte.
                        byte opcode = data[offset++];
                        switch (opcode)
                        {
                            case 31:

                                offset = (short) (offset + 4);
                                break;

                            case 21:

                                offset = (short) (offset + 4);
                                break;

                            case 11:

                                offset = (short) (offset + 4);
                                break;

                            case 41:

                                offset = (short) (offset + 4);
                                break;

                            case 53:

                                offset = (short) (offset + 2);
                                break;

                            case 58:

                                offset = (short) (offset + 4);
                                break;

                            case 23:

                                offset = (short) (offset + 4);
                                break;

                            case 61:

                                offset = (short) (offset + 6);
                                break;

                            case 13:

                                offset = (short) (offset + 5);
                                break;

                            case 42:

                                offset = (short) (offset + 1);
                                break;

                            case 22:

                                offset = (short) (offset + 1);
                                break;

                            case 32:

                                offset = (short) (offset + 2);
                                break;

                            case 34:

                                offset = (short) (offset + 4);
                                break;

                            case 12:

                                offset = (short) (offset + 4);
                                break;

                            case 24:

                                offset = (short) (offset + 4);
                                break;

                            case 60:

                                offset = (short) (offset + 6);
                                break;

                            case 69:

                                offset = (short) (offset + 2);
                                break;

                            case 52:

                                offset = (short) (offset + 4);
                                break;

                            case 59:

                                offset = (short) (offset + 8);
                                break;

                            case 35:

                                offset = (short) (offset + 6);
                                break;

                            case 36:

                                offset = (short) (offset + 8);
                                break;

                            case 37:

                                offset = (short) (offset + 2);
                                break;

                            case 38:

                                offset = (short) (offset + 4);
                                break;

                            case 39:

                                offset = (short) (offset + 6);
                                break;

                            case 43:

                                offset = (short) (offset + 4);
                                break;

                            case 44:

                                offset = (short) (offset + 4);
                                break;

                            case 50:

                                offset = (short) (offset + 6);
                                break;

                            case 51:

                                offset = (short) (offset + 4);
                                break;

                            case 54:

                                offset = (short) (offset + 2);
                                break;

                            case 55:

                                offset = (short) (offset + 10);
                                break;

                            case 56:

                                offset = (short) (offset + 4);
                                break;

                            case 57:

                                offset = (short) (offset + 8);
                                break;

                            case 62:

                                offset = (short) (offset + 2);
                                break;

                            case 63:

                                offset = (short) (offset + 8);
                                break;

                            case 64:

                                offset = (short) (offset + 4);
                                break;

                            case 65:

                                offset = (short) (offset + 6);
                                break;

                            case 66:

                                offset = (short) (offset + 6);
                                break;

                            case 67:

                                offset = (short) (offset + 4);
                                break;

                            case 68:

                                offset = (short) (offset + 6);
                                break;

                            case 70:

                                offset = (short) (offset + 2);
                                break;

                            case 71:

                                offset = (short) (offset + 2);
                                break;

                            case 72:

                                offset = (short) (offset + 6);
                                break;

                            case 73:

                                offset = (short) (offset + 2);
                                break;

                            case 74:

                                offset = (short) (offset + 4);
                                break;

                            default:
                                break;
                        }
                    }
                }
                ++track;
            }
        }

        // trackOffsets has trackCount+1 entries, and this last one marks the end of the final
        // track, so startTrack can always read trackOffsets[index + 1].
        GameCanvas.trackOffsets[GameCanvas.trackCount] = offset;

    }

    
    /**
     * Finds the cinematic by id with a linear scan and records it as current, together with its
     * first global track index and its track count. Mode 0 stops each of its tracks and releases
     * bound actors. Mode 1 only clears trackActive, keeping bindings and positions, and mode 2
     * sets trackActive again without resetting anything; any other mode only selects the
     * cinematic. Returns false, with no state changed, when no id matches.
     */
    static boolean stopCinematic(int cinematicID, int mode)
    {

        for (int i = 0; i < GameCanvas.cinematicCount; ++i)
        {

            if (GameCanvas.cinematicIds[i] == cinematicID)
            {

                GameCanvas.currentCinematic = i;
                GameCanvas.cinematicTrackStart = 0;

                // The first track index is the sum of the earlier cinematics' counts: with counts
                // 3, 1 and 2, the cinematic at index 2 covers tracks 4 and 5.
                for (int j = 0; j < i; ++j)
                {

                    GameCanvas.cinematicTrackStart += GameCanvas.cinematicTrackCounts[j];
                }

                GameCanvas.cinematicTrackCount = GameCanvas.cinematicTrackCounts[i];

                for (int index = 0; index < GameCanvas.cinematicTrackCount; ++index)
                {

                    switch (mode)
                    {
                        case 0:

                            stopTrack(GameCanvas.cinematicTrackStart + index);
                            break;
                        case 1:

                            GameCanvas.trackActive[GameCanvas.cinematicTrackStart + index] = false;
                            break;
                        case 2:

                            GameCanvas.trackActive[GameCanvas.cinematicTrackStart + index] = true;
                            break;
                            
                    }
                }

                StringBuffer logCat2;
                (logCat2 = new StringBuffer()).append("Stop Cinematic Track ");
                logCat2.append(i);

                GameCanvas.traceEvent();

                return true;
            }
        }

        GameCanvas.traceEvent();
        return false;
    }

    /**
     * Three outcomes. Outside layer 1's bounds the result is true exactly when flags contains bit
     * 4 or bit 8, so off the map isFree returns false and isWalkable returns false. Tile values of
     * 255 or more match only a zero mask. Any other tile value indexes GameCanvas.tileFlags, whose
     * entries are the 4-bit values from ScriptLoader.expandNibbles.
     */
    private static boolean checkTileFlags(int tileX, int tileY, int flags)
    {

        int tile;

        if (tileX < 0 || tileY < 0 || tileX >= TileMap.getLayerWidth(1) || tileY >= TileMap.getLayerHeight(1))
        {
            return (0xC & flags) != 0;
        }
        else if ((tile = TileMap.getTileAt(1, tileX, tileY)) >= 255)
        {
            return flags == 0;
        }
        else
        {
            return (GameCanvas.tileFlags[tile] & flags) != 0;
        }

    }

    /**
     * True when the tile lacks bit 8, and also for tile values of 255 or more; false off the map.
     */
    public static boolean isFree(int x, int y)
    {
        return !checkTileFlags(x / TileMap.TILE, y / TileMap.TILE, 8);
    }

    static void reset()
    {
        GameCanvas.resetGame();
    }

    /**
     * Clears the track's active flag and both object bindings. A bound actor receives event 23
     * (startTrack sends 22 when binding), except a type 6 actor whose data[29] is 1, which is only
     * traced. Because the references are cleared, stopping the same index again sends nothing.
     */
    static void stopTrack(int index)
    {

        GameCanvas.trackActive[index] = false;

        GameObject actor;

        if ((actor = GameCanvas.objectTracks[index]) != null)
        {
            if (actor.type == 6 && actor.data[29] == 1)
            {
                GameCanvas.traceEvent();
            }
            else
            {
                actor.sendEvent(23, -1);
            }
        }

        GameCanvas.objectTracks[index] = null;
        GameCanvas.secondaryObjects[index] = null;
    }

}
