package ui;

public class ColorScheme {
    public static final int[] DEFAULT_COLORS = {0xFF000000, 0xFFFFFFFF};
}
