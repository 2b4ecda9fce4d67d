/*
 * Finds the object's image by brute force: both images are read into ARGB int arrays once, then
 * every top-left position in the searched area is compared pixel by pixel. Only non-overlapping
 * matches are counted, in row order, and the search stops at the match numbered by index, so index
 * 0 is the first.
 */
package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks for the complex object's image in the screenshot, inside the target region: a template
 * match where each colour channel of each pixel may differ by a little. The index picks among
 * several matches, counted row by row from the top left.
 */
public class ImageSearchThread extends IdentifyThread {
    /** The largest difference of a colour channel (0-255) that still counts as the same pixel. */
    private static final int TOLERANCE = 16;

    public ImageSearchThread(UiHandler uiHandler, ComplexObject complexObject, BufferedImage screenShot, Rectangle targetRegion,
                             int index, boolean collectDebugInfo, IdentifyResult result,
                             boolean forceIdentification, Rectangle zoomRegion) {
        super(uiHandler, complexObject, screenShot, targetRegion, index, collectDebugInfo, result, forceIdentification,
                zoomRegion, null, null);
    }

    @Override
    public void run() {
        runSearch(this::find);
    }

    private ElementPosition find() {
        BufferedImage image = complexObject.getImage();
        int width = image.getWidth();
        int height = image.getHeight();
        int screenWidth = screenShot.getWidth();
        // The area is the screenshot clipped to the target region; a region outside the screenshot
        // leaves an empty area and no candidates.
        Rectangle area = new Rectangle(0, 0, screenWidth, screenShot.getHeight());
        if (targetRegion != null) {
            area = area.intersection(targetRegion);
        }
        int[] screen = screenShot.getRGB(0, 0, screenWidth, screenShot.getHeight(), null, 0, screenWidth);
        int[] template = image.getRGB(0, 0, width, height, null, 0, width);
        List<Rectangle> found = new ArrayList<>();
        // The bounds keep the whole template inside the area: a 10x10 template in a 100x50 area
        // gives y 0 to 40 and x 0 to 90; a template larger than the area yields null.
        for (int y = area.y; y + height <= area.y + area.height; y++) {
            for (int x = area.x; x + width <= area.x + area.width; x++) {
                Rectangle candidate = new Rectangle(x, y, width, height);
                // With index 1, a match at (5, 5) is counted first, one at (7, 5) overlaps it and
                // is skipped, and one at (20, 5) is returned.
                if (matches(screen, screenWidth, template, width, x, y) && found.stream().noneMatch(candidate::intersects)) {
                    if (found.size() == index) {
                        return new ElementPosition(candidate);
                    }
                    found.add(candidate);
                }
            }
        }
        return null;
    }

    private static boolean matches(int[] screen, int screenWidth, int[] template, int width, int x, int y) {
        for (int i = 0; i < template.length; i++) {
            // Row and column come from the template index: with width 4, i = 6 is row 1, column 2,
            // read at screen position (x + 2, y + 1).
            int a = screen[(y + i / width) * screenWidth + x + i % width];
            int b = template[i];
            // Shifts 0, 8 and 16 test blue, green and red; alpha is not compared.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > TOLERANCE) {
                    return false;
                }
            }
        }
        return true;
    }
}
