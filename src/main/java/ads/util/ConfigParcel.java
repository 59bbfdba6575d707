/*
 * Immutable carrier of one label, two integer codes and two flags. Every field is public and
 * final, set once by the constructor and read directly by callers.
 */
package ads.util;

/**
 * The five fields that ConfigParcelCreator reads, by field id 2 to 6.
 */
public final class ConfigParcel {
    public final String label;
    public final int primaryCode;
    public final int secondaryCode;
    public final boolean firstFlag;
    public final boolean secondFlag;

    public ConfigParcel(String label, int primaryCode, int secondaryCode, boolean firstFlag, boolean secondFlag) {
        this.label = label;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }
}
