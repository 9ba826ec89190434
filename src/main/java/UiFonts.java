import javax.microedition.lcdui.Font;

/** The fonts and text metrics the UI draws with. */
public final class UiFonts {
    /**
     * Both fonts are fetched once, when the class loads.
     */
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Measured on the default font, not on titleFont or textFont.
     */
    public static final int lineHeight = Font.getDefaultFont().getHeight();
    // from a box's vertical centre to the baseline of a line centred in it
    public static final int baselineOffset = Font.getDefaultFont().getBaselinePosition() - lineHeight / 2;
    public static int scrollDelay;
}
