/*
 * A window is driven by the game. open adds it to game.windows only when it was closed, takes one
 * input lock if its kind takes keys, and lays out its box. tick closes timed windows, and only the
 * topmost key-taking window reads canvas.keys to move, choose or go back. paint draws the box by
 * kind. close undoes the list entry and the lock, and it can reopen a callback window. Lists
 * scroll a window of rows from first, and text kinds are word-wrapped into lines in layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every window over the game. Kinds: 0 list, 1 message, 2 buy, 3 player panel, 4 unit info,
 * 5 terrain and unit panel, 6 hint, 7 overview map. A shown window is in game.windows; all but the
 * two panels take the keys and hold game.inputLocks while open. State 2 is shown, 3 closed.
 */
public class Menu {
    public Menu(GameScreen game, byte kind, int openKind) {
        this.game = game;
        this.kind = kind;
        this.openKind = openKind;
        this.panelHeight = GameText.font.getHeight() + 6;
    }

    /**
     * A message; duration in game ms, or -1 until a key. While shown it is game.messageMenu.
     */
    public static Menu show(GameScreen game, String title, String text, int duration, boolean openNow) {
        Menu menu = new Menu(game, (byte) 1, 0);
        menu.title = title;
        menu.text = text;
        menu.duration = duration;
        // Without openNow the message stays closed until open is called on it.
        if (openNow) {
            menu.open(0, 0, 0, null, 0);
        }

        return menu;
    }

    /**
     * A hint beside frame portrait of game.portraitSprite (-1: none) that closes on a key. openKind
     * places it: 4 at the bottom, 8 at the top, anything else in the middle.
     */
    public static Menu showHint(GameScreen game, String text, byte portrait, byte openKind) {
        Menu menu = new Menu(game, (byte) 6, openKind);
        menu.text = text;
        menu.portrait = portrait;
        // -1 never times out, because tick only times out positive durations.
        menu.duration = -1;
        menu.open(openKind, 0, 0, null, 0);
        return menu;
    }

    public void setItems(String[] items) {
        // New items restart the selection and the scroll at the top.
        this.items = items;
        this.selected = 0;
        this.first = 0;
    }

    /**
     * openKind 1 centres a list on x, y and 8 puts its top left corner there; parent is where the
     * back key returns to.
     */
    public void open(int openKind, int x, int y, Menu parent, int minWidth) {
        this.openKind = openKind;
        this.x = x;
        this.y = y;
        this.parent = parent;
        this.minWidth = minWidth;
        // openTime feeds both the timeout and the rule that a window ignores keys in the tick it
        // opens.
        this.openTime = this.game.gameTicks;
        if (this.kind == 1) {
            this.game.messageMenu = this;
        } else if (this.kind == 2) {
            // kinds runs parallel to the labels, so selected indexes both. Each label is the unit
            // name, a space, then its cost.
            this.kinds = Unit.getPurchasableTypes();
            String[] labels = new String[this.kinds.length];

            for (int index = 0; index < labels.length; ++index) {
                labels[index] = GameText.text(63 + this.kinds[index]) + " " + Unit.unitCosts[this.kinds[index]];
            }

            this.setItems(labels);
        } else if (this.kind == 5) {
            this.refresh();
        }

        // Only a closed window is added and locks input. Reopening a shown window just lays it out
        // again, so neither windows nor inputLocks counts it twice.
        if (this.state == 3) {
            this.game.windows.addElement(this);
            if (this.takesKeys()) {
                ++this.game.inputLocks;
            }
        }

        this.state = 2;
        this.layout();
    }

    /**
     * Both ways close at once; a message with a callback then opens the callback again.
     */
    public void close(boolean outright) {
        // A second close does nothing, so the input lock is never released twice and the callback
        // never reopens twice.
        if (this.state == 3) {
            return;
        }

        this.state = 3;
        this.game.windows.removeElement(this);
        if (this.takesKeys()) {
            --this.game.inputLocks;
        }

        if (this.game.messageMenu == this) {
            this.game.messageMenu = null;
        }

        if (this.callback != null) {
            this.callback.reopen();
        }
    }

    /**
     * The terrain and unit panel follows the cursor.
     */
    public void refresh() {
        Unit unit = this.game.findUnitAt(this.game.cursorCol, this.game.cursorRow, (byte) 0);
        // cachedUnits holds one unit, or none when the cell has no unit, so paint only tests its
        // length.
        this.cachedUnits = unit == null ? new Unit[0] : new Unit[]{unit};
    }

    public void tick() throws Exception {
        if (this.state != 2) {
            return;
        }

        // A timed window closes at the first tick at least duration ms after opening. For example,
        // a window opened at 1000 with duration 1500 closes once gameTicks reaches 2500.
        if (this.duration > 0 && this.game.gameTicks - this.openTime >= this.duration) {
            this.close(false);
            return;
        }

        GameText canvas = GameScreen.canvas;
        int keys = canvas.keys;
        // A window takes no key in the tick it opens: that key was meant for what was shown before.
        if (keys == 0 || !this.takesKeys() || this.duration > 0 || this.top() != this || this.game.gameTicks == this.openTime) {
            return;
        }

        // Messages, hints, unit info and the overview map close on any key and clear all keys, so
        // the key does not also reach what lies underneath. The back key also reopens the parent.
        if (this.kind != 0 && this.kind != 2) {
            canvas.keys = 0;
            this.close(false);
            if ((keys & 2048) != 0 && this.parent != null) {
                this.parent.reopen();
            }
        } else if ((keys & 1) != 0) {
            canvas.consumeKey(1);
            // Adding the length before subtracting wraps from the first item to the last: with 5
            // items, 0 becomes 4.
            this.selected = (this.selected + this.items.length - 1) % this.items.length;
        } else if ((keys & 2) != 0) {
            canvas.consumeKey(2);
            // The remainder wraps from the last item back to 0.
            this.selected = (this.selected + 1) % this.items.length;
        } else if ((keys & 1040) != 0) {
            canvas.consumeKey(1040);
            if (this.kind == 0) {
                this.game.onMenuChoice(this.selected, this.items[this.selected], this);
            } else if (this.game.canBuy(this.kinds[this.selected])) {
                this.game.onMenuChoice(this.kinds[this.selected], this.items[this.selected], this);
            }
        } else if ((keys & 2048) != 0) {
            canvas.consumeKey(2048);
            // The main menu of the ending has nothing behind it, so back leaves it open.
            if (this.closeOnBack) {
                this.close(false);
                if (this.parent != null) {
                    this.parent.reopen();
                } else {
                    // When there is no parent, backing out of the window calls game.undoMove.
                    this.game.undoMove();
                }
            }
        }

        if (this.items != null) {
            // After any move this keeps the selection among the visible rows.
            this.scroll();
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
        g.setFont(GameText.font);
        int line = GameText.font.getHeight();
        if (this.kind == 3) {
            this.box(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            g.setColor(GameScreen.playerColors[this.game.currentOwner]);
            g.fillRect(this.boxX + 4, this.boxY + 4, 6, line - 2);
            g.setColor(16777215);
            // currentOwner counts from 0, so owner 0 shows as player 1. The gold comes from the
            // current turn index, not from the owner.
            g.drawString(GameText.text(47) + " " + (this.game.currentOwner + 1), this.boxX + 14, this.boxY + 3, Graphics.TOP | Graphics.LEFT);
            this.game.goldFrame.draw(g, this.boxX + this.boxWidth / 2, this.boxY + 3);
            g.drawString("" + this.game.gold[this.game.currentTurnIndex], this.boxX + this.boxWidth / 2 + this.game.goldFrame.width + 4, this.boxY + 3, Graphics.TOP | Graphics.LEFT);
            return;
        }

        this.box(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        int left = this.boxX + 4;
        int top = this.boxY + 4;
        if (this.kind == 0 || this.kind == 2) {
            for (int row = 0; row < this.rows; ++row) {
                int index = this.first + row;
                // Kinds the game cannot afford are drawn in grey and cannot be chosen.
                g.setColor(this.kind == 2 && !this.game.canBuy(this.kinds[index]) ? 8421504 : 16777215);
                g.drawString(this.items[index], left + 12, top + row * line, Graphics.TOP | Graphics.LEFT);
                // The pointer blinks with blinkOn but stays lit while screenMode is 0.
                if (index == this.selected && (this.game.blinkOn || this.game.screenMode == 0)) {
                    // The pointer is centred vertically on its row.
                    this.game.pointerFrame.draw(g, left, top + row * line + (line - this.game.pointerFrame.height) / 2);
                }
            }

            // The arrows mark rows hidden above or below the visible window.
            if (this.first > 0) {
                this.game.arrowSprite.setFrame(0);
                this.game.arrowSprite.draw(g, this.boxX + this.boxWidth - this.game.arrowSprite.width() - 2, this.boxY + 2);
            }

            if (this.first + this.rows < this.items.length) {
                this.game.arrowSprite.setFrame(1);
                this.game.arrowSprite.draw(g, this.boxX + this.boxWidth - this.game.arrowSprite.width() - 2, this.boxY + this.boxHeight - this.game.arrowSprite.height() - 2);
            }
        } else if (this.kind == 5) {
            byte terrain = this.game.terrainAt(this.game.cursorCol, this.game.cursorRow);
            // The terrain index goes through terrainTiles to pick its tile frame. The defence
            // bonus appears under the terrain name.
            this.game.tileFrames[GameScreen.terrainTiles[terrain]].draw(g, left, top);
            g.setColor(16777215);
            g.drawString(GameScreen.terrainNames[terrain], left + 28, top, Graphics.TOP | Graphics.LEFT);
            g.drawString("+" + GameScreen.terrainDefense[terrain], left + 28, top + line, Graphics.TOP | Graphics.LEFT);
            if (this.cachedUnits.length > 0) {
                Unit unit = this.cachedUnits[0];
                g.setColor(16777215);
                g.drawString(this.nameOf(unit), this.boxX + this.boxWidth - 4, top, Graphics.TOP | Graphics.RIGHT);
                g.drawString(GameText.text(21) + " " + unit.hp + "/10", this.boxX + this.boxWidth - 4, top + line, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (this.kind == 7) {
            // The width of the first small tile is used as the cell size on both axes.
            int size = this.game.smallTileFrames[0].width;

            for (int col = 0; col < this.game.mapWidth; ++col) {
                for (int row = 0; row < this.game.mapHeight; ++row) {
                    this.game.smallTileFrames[this.game.mapTiles[col][row]].draw(g, left + col * size, top + row * size);
                }
            }

            for (int index = 0; index < this.game.units.size(); ++index) {
                Unit unit = (Unit) this.game.units.elementAt(index);
                // Units in mode 3 are left out. The current owner's units blink with blinkOn,
                // while all other units stay visible.
                if (unit.mode != 3 && (this.game.blinkOn || unit.owner != this.game.currentOwner)) {
                    g.setColor(GameScreen.playerColors[unit.owner]);
                    g.fillRect(left + unit.col * size, top + unit.row * size, size, size);
                }
            }
        } else {
            if (this.kind == 6 && this.portrait >= 0) {
                // The text is shifted right past the portrait and a 4-pixel gap.
                this.game.portraitSprite.frames[this.portrait].draw(g, left, top);
                left += this.game.portraitSprite.width() + 4;
            }

            for (int row = 0; row < this.lines.size(); ++row) {
                // Row 0 is yellow when there is a title, because layout put the title first.
                g.setColor(row == 0 && this.title != null ? 16776960 : 16777215);
                g.drawString((String) this.lines.elementAt(row), left, top + row * line, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private boolean takesKeys() {
        // The player panel and the terrain panel never take keys or hold an input lock.
        return this.kind != 3 && this.kind != 5;
    }

    private Menu top() {
        // The scan runs from the end, because windows added later lie on top.
        for (int index = this.game.windows.size() - 1; index >= 0; --index) {
            Menu menu = (Menu) this.game.windows.elementAt(index);
            if (menu.takesKeys()) {
                return menu;
            }
        }

        return null;
    }

    private void reopen() {
        // The stored arguments bring the window back in the same place with the same parent.
        this.open(this.openKind, this.x, this.y, this.parent, this.minWidth);
    }

    private String nameOf(Unit unit) {
        return unit.label != null ? unit.label : GameText.text(63 + unit.kind);
    }

    private void layout() {
        int width = GameText.screenWidth;
        int height = GameText.screenHeight;
        int line = GameText.font.getHeight();
        // This default width leaves 4 pixels on each side.
        this.boxWidth = width - 8;
        if (this.kind == 3) {
            this.boxX = 0;
            this.boxY = 0;
            this.boxWidth = width;
            this.boxHeight = this.panelHeight;
            return;
        } else if (this.kind == 5) {
            this.boxHeight = 32;
            this.boxX = 0;
            this.boxY = height - this.boxHeight;
            this.boxWidth = width;
            return;
        } else if (this.kind == 0 || this.kind == 2) {
            // A list is as wide as its widest item plus 24 for the pointer column and margins, and
            // never narrower than minWidth.
            this.boxWidth = this.minWidth;

            for (int index = 0; index < this.items.length; ++index) {
                this.boxWidth = Math.max(this.boxWidth, GameText.font.stringWidth(this.items[index]) + 24);
            }

            // top is the upper edge the box would have with all items, and rows is capped to what
            // fits below it. For example, with height 208, top 20 and a 16-pixel line, (208 - 20 -
            // 8) / 16 gives 11 rows. A negative top counts as 0.
            int top = this.openKind == 1 ? this.y - (this.items.length * line + 8) / 2 : this.y;
            this.rows = Math.min(this.items.length, (height - Math.max(top, 0) - 8) / line);
            this.boxHeight = this.rows * line + 8;
            this.boxX = this.openKind == 1 ? this.x - this.boxWidth / 2 : this.x;
            // A centred list uses the capped height, so its visible rows are centred on y.
            this.boxY = this.openKind == 1 ? this.y - this.boxHeight / 2 : this.y;
            // rows may have shrunk, so the selection is checked against the new row count.
            this.scroll();
            return;
        } else if (this.kind == 7) {
            int size = this.game.smallTileFrames[0].width;
            // The map gets a 4-pixel border on each side.
            this.boxWidth = this.game.mapWidth * size + 8;
            this.boxHeight = this.game.mapHeight * size + 8;
        } else {
            this.lines = new Vector();
            if (this.kind == 4) {
                Unit unit = this.game.selectedUnit;
                byte kind = unit.kind;
                this.lines.addElement(this.nameOf(unit));
                this.lines.addElement(GameText.text(11) + " " + unit.rank + "   " + GameText.text(21) + " " + unit.hp + "/10");
                this.lines.addElement(GameText.text(31) + " " + Unit.attackPower[kind] + "/" + Unit.defensePower[kind]);
                this.lines.addElement(GameText.text(46) + " " + Unit.moveRanges[kind] + "/" + Unit.minRange[kind] + "-" + Unit.maxRange[kind]);
                // The unit's description is text 74 plus its kind, wrapped under the stat lines.
                this.wrap(GameText.text(74 + kind), this.boxWidth - 8);
            } else {
                if (this.title != null) {
                    this.lines.addElement(this.title);
                }

                int textWidth = this.boxWidth - 8;
                if (this.kind == 6 && this.portrait >= 0) {
                    // The text column narrows by the portrait width and its 4-pixel gap.
                    textWidth -= this.game.portraitSprite.width() + 4;
                }

                this.wrap(this.text, textWidth);
            }

            this.boxHeight = this.lines.size() * line + 8;
            if (this.kind == 6 && this.portrait >= 0) {
                // The box is never shorter than the portrait.
                this.boxHeight = Math.max(this.boxHeight, this.game.portraitSprite.height() + 8);
            }
        }

        this.boxX = (width - this.boxWidth) / 2;
        // Hints go to the bottom for openKind 4 and to the top for 8; every other window is
        // centred on both axes.
        if (this.kind == 6 && this.openKind == 4) {
            this.boxY = height - this.boxHeight - 4;
        } else if (this.kind == 6 && this.openKind == 8) {
            this.boxY = 4;
        } else {
            this.boxY = (height - this.boxHeight) / 2;
        }
    }

    /**
     * Keeps the chosen item among the rows shown.
     */
    private void scroll() {
        // For example, with 5 rows, first 0 and selected 7, first becomes 3, so rows 3 to 7 are
        // shown.
        if (this.selected < this.first) {
            this.first = this.selected;
        } else if (this.selected >= this.first + this.rows) {
            this.first = this.selected - this.rows + 1;
        }
    }

    /**
     * This is a greedy wrap on single spaces: words join the current line while it fits the width.
     * Empty text still adds one empty line.
     */
    private void wrap(String text, int width) {
        String line = "";
        int start = 0;

        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }

            String word = text.substring(start, end);
            // The first word of a line is always placed, so a word wider than the width gets a
            // line of its own.
            if (line.length() > 0 && GameText.font.stringWidth(line + " " + word) > width) {
                this.lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }

            start = end + 1;
        }

        // The last, partly filled line is always kept.
        this.lines.addElement(line);
    }

    private void box(Graphics g, int x, int y, int width, int height) {
        g.setColor(1056832);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width - 1, height - 1);
        Sprite corner = this.game.menuSprite;
        // menuSprite's frame is drawn at all four corners over the filled and outlined box.
        corner.draw(g, x, y);
        corner.draw(g, x + width - corner.width(), y);
        corner.draw(g, x, y + height - corner.height());
        corner.draw(g, x + width - corner.width(), y + height - corner.height());
    }

    /**
     * A window starts closed, so its first open adds it to game.windows.
     */
    public int state = 3;
    public int openKind;
    public int panelHeight;
    public Menu callback;
    /**
     * When false, the back key leaves the list open.
     */
    public boolean closeOnBack = true;
    public Unit[] cachedUnits;
    private GameScreen game;
    byte kind;
    String[] items;
    private byte[] kinds;
    int selected;
    private int first;
    private int rows;
    private String title;
    private String text;
    private byte portrait = -1;
    /**
     * A positive duration makes a window timed and deaf to keys; 0 or -1 keeps it open until a
     * key.
     */
    int duration;
    private long openTime;
    private Menu parent;
    private int x;
    private int y;
    private int minWidth;
    private Vector lines;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
}
