/**
 * Turns queued key bitmasks into per-poll edge state. pollKeys takes the next mask from a six-slot
 * ring, or lastKey when the ring is empty. It records which bits were newly pressed and marks a
 * repeat of the same press within four polls in pendingKeys. isHeld, hasKeyChange and checkKey
 * answer from the last poll, so pollKeys must run once per tick before they are read.
 * keyCodeToMask maps key codes to the bits these masks use.
 */
public final class KeyState {
    private static int prevKeys;
    private static int changedKeys;
    private static int pendingKeys;
    private static int candidateKeys;
    private static int repeatCount;
    public static int lastKey;

    private static int[] keyQueue = new int[6];
    private static int queueWrite;
    private static int queueRead;

    public KeyState() {
    }

    public static final void resetKeys() {
        prevKeys = 0;
        changedKeys = 0;
        pendingKeys = 0;
        candidateKeys = 0;
        repeatCount = 0;
        lastKey = 0;
        for (int k = 0; k < 6; k++) {
            keyQueue[k] = 0;
        }
        queueWrite = queueRead = 0;
    }

    /**
     * When the read index has caught up, lastKey is repeated, so a held key keeps its bits between
     * queued events.
     */
    private static int nextKey() {
        if (queueWrite == queueRead) {
            return lastKey;
        }
        int key = keyQueue[queueRead];
        queueRead = (queueRead + 1) % 6;
        return key;
    }

    public static final void pollKeys() {
        int k = nextKey();
        // Only bits that were off last poll and are on now survive: going from 5 to 7 gives
        // changedKeys 2.
        changedKeys = ~prevKeys & k;
        prevKeys = k;
        repeatCount++;
        if (changedKeys != 0) {
            // The same new press seen again fewer than 4 polls after the first becomes pendingKeys
            // for one poll; any other press starts a new candidate and resets the count.
            if (candidateKeys != 0 && repeatCount < 4 && candidateKeys == changedKeys) {
                pendingKeys = changedKeys;
                candidateKeys = 0;
            } else {
                repeatCount = 0;
                pendingKeys = 0;
                candidateKeys = changedKeys;
            }
        } else if (pendingKeys != 0) {
            pendingKeys = 0;
        }
    }

    public static final boolean isHeld(int mask) {
        return (prevKeys & mask) != 0;
    }

    public static final boolean hasKeyChange() {
        return changedKeys != 0;
    }


    public static final boolean checkKey(int mask) {
        if (mask == 0 && changedKeys == 0) {
            return true;
        }
        if ((changedKeys & mask) != 0) {
            // Mask 327680 (bits 262144 and 65536) also sends keyReleased(-6) to the game screen,
            // and 131072 sends keyReleased(-7), each only on a newly pressed bit.
            if (mask == 327680) {
                CMIDlet.gameScreen.keyReleased(-6);
            }
            if (mask == 131072) {
                CMIDlet.gameScreen.keyReleased(-7);
            }
        }
        if ((changedKeys & mask) != 0) return true;
        return false;
    }

    public static final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            // Codes 1 to 4 share bits with keypad 2, 8, 4 and 6; unlisted codes map to 0.
            case 1:
            case 50:   // '2'
                return 1;
            case 2:
            case 56:   // '8'
                return 2;
            case 3:
            case 52:   // '4'
                return 4;
            case 4:
            case 54:   // '6'
                return 8;
            case 5:
            case 53:   // '5'
                return 262144;
            case 6:
                return 65536;
            case 7:
                return 131072;
            case 11:
                return 524288;
            case 35:   // '#'
                return 32768;
            case 42:   // '*'
                return 16384;
            case 48:   // '0'
                return 16;
            case 49:   // '1'
                return 32;
            case 51:   // '3'
                return 128;
            case 55:   // '7'
                return 2048;
            case 57:   // '9'
                return 8192;
            default:
                return 0;
        }
    }

}
