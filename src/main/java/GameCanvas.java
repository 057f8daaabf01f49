/*
 * Runs the game on its own thread and draws each frame with plain shapes. run() calls
 * GameContext.tick unless the state is paused, then requests a repaint and sleeps 80 ms, and stops
 * once running is cleared or GameState.mode reaches 5. A key press turns the page of an open
 * dialog or goes to the player as a code from code(); a release always goes to the player. paint()
 * draws tiles, then the enabled pools by priority, then the facing mark, overlays, HUD text,
 * dialog box and game-over text, so each later layer covers the earlier ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import engine.world.Actor;
import engine.world.TileMap;

/**
 * The full-screen canvas: runs the tick about every 80 ms, passes keys on and paints the game.
 * Art is missing: tiles are plain colours and sprites plain rectangles.
 */
public class GameCanvas extends Canvas implements Runnable {
    GameContext game;
    boolean running = true;

    public GameCanvas() {
        // The size is stored before GameContext is built, because its constructor centres the
        // camera with screenWidth and screenHeight.
        setFullScreenMode(true);
        GameContext.screenWidth = getWidth();
        GameContext.screenHeight = getHeight();
        game = new GameContext();
    }

    public void run() {
        // Game over also ends the loop, and the repaint after it draws the GAME OVER text.
        while (running && GameState.mode != 5) {
            // While paused the loop still repaints and sleeps, so the last frame stays on screen
            // without advancing.
            if (!game.state.paused) {
                game.tick();
            }
            repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
        repaint();
    }

    /** Digits, * and # as their codes; other keys as their game action. */
    int code(int keyCode) {
        // 48 to 57 are the codes of keys 0 to 9, 42 is * and 35 is #, which are passed on
        // unchanged; every other key becomes its game action, such as UP or FIRE.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        return getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        // While the dialog is open a press only turns its page and never reaches the player;
        // releases still reach the player.
        if (game.dialog.active) {
            game.dialog.next();
        } else {
            game.player.mapKeyDown(code(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        game.player.mapKeyUp(code(keyCode));
    }

    static int tileColor(int tile) {
        if (tile == 1) {
            return 0x606060;
        } else if (tile == 2) {
            return 0x2050c0;
        } else if (tile == 20) {
            return 0xc0a040;
        }
        return 0x306030;
    }

    void paintPool(Graphics g, Actor pool) {
        for (int i = 0; i < pool.getCount(); i++) {
            if (pool.isRemoved(i) || pool.isDisabled(i)) {
                continue;
            }
            // Width and height are at least 4 pixels, so an entry with an empty or tiny box stays
            // visible.
            int w = Math.max(4, pool.getBoxWidth(i));
            int h = Math.max(4, pool.getBoxHeight(i));
            int sx = TileMap.toScreenX(pool.getX(i) + pool.getBoxX(i));
            int sy = TileMap.toScreenY(pool.getY(i) + pool.getBoxY(i));
            // For example, type 1 gives 0x3b5d1f + 0x404040 = 0x7b9d5f, and the mask keeps larger
            // products within 24 bits of colour.
            g.setColor(pool == game.player && i == 0 ? 0xffffff : (pool.getType(i) * 0x3b5d1f + 0x404040) & 0xffffff);
            g.fillRect(sx, sy, w, h);
            // A frame with no attack box has width 0, so it draws no outline.
            if (pool.getAttackWidth(i) > 3) {
                g.setColor(0xff0000);
                g.drawRect(TileMap.toScreenX(pool.getX(i) + pool.getAttackX(i)), TileMap.toScreenY(pool.getY(i) + pool.getAttackY(i)), pool.getAttackWidth(i), pool.getAttackHeight(i));
            }
        }
    }

    protected void paint(Graphics g) {
        int sw = GameContext.screenWidth;
        int sh = GameContext.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, sw, sh);
        // getWidth and getHeight are columns and rows times the tile size, so these bounds visit
        // each tile of the map once.
        for (int ty = 0; ty < TileMap.getHeight() / CollisionHelper.tileSize; ty++) {
            for (int tx = 0; tx < TileMap.getWidth() / CollisionHelper.tileSize; tx++) {
                g.setColor(tileColor(TileMap.getTileAt(tx * CollisionHelper.tileSize, ty * CollisionHelper.tileSize)));
                g.fillRect(TileMap.toScreenX(tx * CollisionHelper.tileSize), TileMap.toScreenY(ty * CollisionHelper.tileSize), CollisionHelper.tileSize, CollisionHelper.tileSize);
            }
        }
        // Enabled pools, a higher priority drawn first, further back (a stable insertion sort keeps this order on ties).
        Actor[] pools = { game.npcs, game.player, game.enemies, game.state.attackEffects, game.effects, game.state.projectiles };
        // With priorities npcs 0, player 2 and enemies 1, and 0 for the rest, the order becomes
        // player, enemies, npcs, then the other three as listed.
        for (int k = 1; k < pools.length; k++) {
            for (int j = k; j > 0 && pools[j - 1].priority < pools[j].priority; j--) {
                Actor swap = pools[j];
                pools[j] = pools[j - 1];
                pools[j - 1] = swap;
            }
        }
        for (int k = 0; k < pools.length; k++) {
            if (pools[k].enabled) {
                paintPool(g, pools[k]);
            }
        }
        // A dark mark on the side the player faces.
        PlayerController p = game.player;
        g.setColor(0);
        // Direction 2 moves the mark 5 pixels sideways, to the left when flipped, 0 moves it down
        // and 1 up; any other direction leaves the 4-pixel square centred on the player's point.
        g.fillRect(TileMap.toScreenX(p.getX(0)) - 2 + (p.direction == 2 ? (p.isFlipped(0) ? -5 : 5) : 0), TileMap.toScreenY(p.getY(0)) - 2 + (p.direction == 0 ? 5 : p.direction == 1 ? -5 : 0), 4, 4);
        game.player.paintEffect(g, sw);
        // The flash covers the scene and the player effect, but the text drawn after it stays
        // visible.
        if (game.effects.flashTicks > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, sw, sh);
        }
        g.setColor(0xffff00);
        if (game.state.hitTicks > 0) {
            // hitX and hitY are drawn as screen coordinates without camera conversion; the number
            // shows while tick() counts hitTicks down.
            g.drawString("" + game.state.hitValue, game.state.hitX, game.state.hitY - 20, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("HP " + game.player.stats[PlayerController.statHitPoints] + "  $" + game.player.stats[PlayerController.statMoney], 2, 2, Graphics.TOP | Graphics.LEFT);
        if (game.dialog.hintVisible) {
            g.drawString(game.dialog.hintText, sw / 2, 20, Graphics.TOP | Graphics.HCENTER);
        }
        if (game.dialog.active) {
            g.setColor(0x000040);
            // The box is 46 pixels tall and 4 pixels from the sides and bottom; the page is one
            // drawString call, so long text is not wrapped.
            g.fillRect(4, sh - 50, sw - 8, 46);
            g.setColor(0xffffff);
            g.drawRect(4, sh - 50, sw - 8, 46);
            g.drawString(game.dialog.getPage(), 8, sh - 46, Graphics.TOP | Graphics.LEFT);
        }
        if (GameState.mode == 5) {
            g.setColor(0xff4040);
            g.drawString("GAME OVER", sw / 2, sh / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
