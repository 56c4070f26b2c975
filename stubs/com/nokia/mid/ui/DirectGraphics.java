// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
// rotated counter-clockwise and then flipped, through MIDP's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only drawImage and the flip flags exist here; Nokia's interface also has pixel and polygon
 * methods.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    // MIDP transform per rotation (rows: 0, 90, 180, 270) and flip (none, H, V, H|V).
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180},
        {Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90},
        {Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE},
        {Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270},
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int rotation = (manipulation & 0x1ff) / 90 % 4;
        int flip = ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0) | ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[rotation][flip], x, y, anchor);
    }
}
