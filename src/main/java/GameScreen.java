/*
 * Runs the map screen of a two-player, turn-based tile-map game on a MIDP canvas, together with
 * its intro screens, menus, computer opponent, per-level scripts and a separate battle view. The
 * shared GameText in the static canvas field drives it through tick and paint: tick adds 50 to
 * gameTicks and branches on screenMode (0 intro, 1 map, 2 battle) and on the byte state, and most
 * timed effects compare gameTicks with a stored start time. startGame must run before loadLevel,
 * because loadLevel relies on tileCount, the two panels and the cursor sprite that startGame
 * creates; loadLevel then fills mapTiles, moveMap, buildingCells and kings from a map stream.
 * Player input arrives through tick's key checks, handleKey, onMenuChoice and commandAction, while
 * saveState and loadState turn a running match into a byte record and back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements CommandListener {
    /**
     * Mode 0 prepares the title screen: it loads the intro and menu graphics, resets introPhase
     * and reads the "levels" record into levelData. Any other mode loads nothing here, so every
     * sprite field stays null until startGame fills it.
     */
    public GameScreen(byte mode) throws Exception {
        this.screenMode = mode;
        if (mode == 0) {
            this.arrowSprite = new Sprite("arrow");
            this.buttonSprite = new Sprite("buttons");
            this.menuSprite = new Sprite("menu");
            this.logoFrame = new Frame("ms_logo.png");
            this.pointerFrame = new Frame("pointer.png");
            this.splashFrame = new Frame("splash.png");
            this.introPhase = 0;

            // A missing or unreadable "levels" record is ignored and levelData keeps its initial
            // one-byte array holding 0, so the load menu then names only level 0 and refuses the
            // rest.
            try {
                this.levelData = canvas.loadRecord("levels");
            } catch (Exception e) {
            }

        }
    }

    /**
     * Both calls above the screenMode check run on every call, so starting, loading or replaying
     * silences sound and clears held keys even when the map resources are already loaded and the
     * method returns early.
     */
    public void startGame() throws Exception {
        GameText.stopSound();
        GameText.setKeys(0);
        if (this.screenMode == 1) {
            return;
        }

        this.screenMode = 1;
        // Unit.game is set before any resources load, so it already points at this screen when
        // loadLevel or loadState calls Unit.create.
        Unit.game = this;
        GameText.loadPak("/1.pak");
        this.cursorSprite = new Sprite("cursor");
        this.goldFrame = new Frame("gold.png");
        this.portraitSprite = new Sprite("portrait");
        this.redSparkSprite = new Sprite("redspark");
        this.smokeSprite = new Sprite("smoke");
        this.sparkSprite = new Sprite("spark");
        this.statusSprite = new Sprite("status");
        this.tombstoneFrame = new Frame("tombstone.png");
        // cursorFrameIndexes rows 0 and 2 hold the same two frames, row 1 a different pair and row
        // 3 the single frame 4; attackSprite is a copy of the cursor fixed on row 3 and is drawn
        // at the end of a move path in paint.
        this.cursorSprite.setSequence(cursorFrameIndexes[0]);
        this.attackSprite = new Sprite(this.cursorSprite);
        this.attackSprite.setSequence(cursorFrameIndexes[3]);
        this.unitSprites = new Sprite[2][11];
        // Unit icons come from one PNG; each owner index is applied to its own fresh copy of these
        // bytes, and iconData itself is never handed to Frame.load, so it reaches the second owner
        // as it was read.
        byte[] iconData = GameText.readBytes("unit_icons.png");

        for (byte owner = 0; owner < 2; ++owner) {
            byte[] iconCopy = new byte[iconData.length];
            System.arraycopy(iconData, 0, iconCopy, 0, iconData.length);
            Frame iconSheet = Frame.load(iconCopy, owner);

            for (byte kind = 0; kind < 11; ++kind) {
                // Eleven unit kinds per owner, kind 0 to 10, each a Frame 24 wide and the sheet's
                // full height wrapped in a 24x24 Sprite; getSprite indexes this 2x11 grid, so an
                // owner above 1 or a kind above 10 throws.
                this.unitSprites[owner][kind] = new Sprite(new Frame(iconSheet, kind, 0, 24, iconSheet.height), 24, 24);
            }
        }

        // tiles0.prop begins with a short count and a second short that is read and dropped, then
        // one terrain byte per tile; tileTerrain maps a tile index to the terrain index used by
        // terrainAt, terrainDefense, terrainMoveCosts and terrainNames.
        InputStream propStream = GameText.openStream("tiles0.prop");
        DataInputStream propData = new DataInputStream(propStream);
        short flagCount = propData.readShort();
        propData.readShort();
        this.tileTerrain = new byte[flagCount];

        for (byte tile = 0; tile < flagCount; ++tile) {
            this.tileTerrain[tile] = propData.readByte();
        }

        propData.close();

        // tileCount is the number of plain tiles; any mapTiles value at or above it is a building
        // tile, which is how loadLevel, saveState, cityOwnerAt and markCityOwner tell buildings
        // from terrain.
        Frame[] baseTiles = (new Sprite("tiles0")).frames;
        this.tileCount = baseTiles.length;
        byte[] buildingData = GameText.readBytes("buildings.png");
        // Nine building frames, three building types for each owner index 0, 1 and 2 passed to
        // Frame.load, stored at owner * 3 + building, so index 4 is owner 1, building 1.
        Frame[] buildingFrames = new Frame[9];

        for (byte owner = 0; owner <= 2; ++owner) {
            byte[] buildingCopy = new byte[buildingData.length];
            System.arraycopy(buildingData, 0, buildingCopy, 0, buildingData.length);
            Frame buildingSheet = Frame.load(buildingCopy, owner);

            for (byte building = 0; building < 3; ++building) {
                buildingFrames[owner * 3 + building] = new Frame(buildingSheet, building, 0, 24, 24);
            }
        }

        // The combined tile table is the plain tiles, then the three owner-2 building frames, then
        // the owner-0 and owner-1 frames. With T as tileCount, tiles T to T+2 use the owner-2
        // frames and are the neutral group for cityOwnerAt, T+3 to T+5 belong to owner 0 and T+6
        // to T+8 to owner 1.
        this.tileFrames = new Frame[baseTiles.length + buildingFrames.length];
        System.arraycopy(baseTiles, 0, this.tileFrames, 0, baseTiles.length);
        // buildingFrames indexes 6 to 8 (owner index 2) go first, right after the plain tiles.
        System.arraycopy(buildingFrames, buildingFrames.length - 3, this.tileFrames, baseTiles.length, 3);
        // Then indexes 0 to 5, owner 0 and owner 1, fill tiles T+3 to T+8.
        System.arraycopy(buildingFrames, 0, this.tileFrames, baseTiles.length + 3, buildingFrames.length - 3);
        this.smallTileFrames = (new Sprite("stiles0")).frames;
        this.cycleFrames = new Frame[2];
        // The tile slot at animatedTiles[0] is animated. tick swaps its frame between the tiles at
        // animatedTiles[0] and animatedTiles[1] every 300 ticks.
        this.cycleSlot = animatedTiles[0];
        this.cycleFrames[0] = this.tileFrames[animatedTiles[0]];
        this.cycleFrames[1] = this.tileFrames[animatedTiles[1]];
        GameText.loadFonts();
        // Both panels are built once per startGame; tick reopens and closes them by their Menu
        // state, and loadLevel clears terrainPanel.cachedUnits, so loadLevel cannot run before
        // this point.
        this.playerPanel = new Menu(this, (byte) 3, 9);
        this.terrainPanel = new Menu(this, (byte) 5, 10);
    }

    /**
     * Every key sets moveQueued, which lets tick step the cursor once for a single press even when
     * the key is not held.
     */
    public void handleKey(int key) {
        this.moveQueued = true;
        if (this.gameMode == 0 && this.screenMode == 1 && this.state == 0) {
            // Typed digit sequences: the first wins the level, the second adds gold
            boolean partial = false;
            // StringBuffer.append(int) adds the key value as decimal digits, so matching depends
            // on the exact values canvas passes in; a value of 4 appends "4", a value of 52
            // appends "52".
            this.cheatInput.append(key);
            String typed = this.cheatInput.toString();

            // A buffer equal to a code fires it; a buffer that is still a proper prefix of some
            // code sets partial and is kept for the next key.
            for (int code = 0; code < cheatCodes.length; ++code) {
                if (typed.equals(cheatCodes[code])) {
                    if (code == 0) {
                        this.gameWin();
                    } else if (code == 1) {
                        this.gold[this.currentOwner] += 1000;
                    }
                } else if (cheatCodes[code].startsWith(typed)) {
                    partial = true;
                }
            }

            // A full match is not counted as partial, so the buffer is emptied right after a code
            // fires, as it is after any key that leaves no code reachable.
            if (!partial) {
                this.cheatInput = new StringBuffer();
            }
        }

    }

    /**
     * paint normally skips the map while hiddenFlag is non-zero; this flag lets one frame through,
     * and paint clears it as soon as it draws.
     */
    public void requestRepaint() {
        this.repaintFlag = true;
    }

    public void onIdle() {
    }

    /**
     * Writes the match as a big-endian record: gameMode, level, playerCount and turn index, the
     * turn counter, unitLimit, per player a human flag and gold, one byte per building tile, the
     * unit list and the script position. loadState reads the same fields in the same order, so any
     * change here must be mirrored there.
     */
    public byte[] saveState() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(this.gameMode);
        out.writeByte(this.currentLevel);
        out.writeByte(this.playerCount);
        out.writeByte(this.currentTurnIndex);
        out.writeShort(this.turnCounter);
        out.writeByte(this.unitLimit);

        // Gold is written with writeShort, which keeps only the low 16 bits; a balance of 40000
        // would read back as -25536.
        for (int player = 0; player < this.playerCount; ++player) {
            out.writeByte(this.playerIsHuman[player]);
            out.writeShort(this.gold[player]);
        }

        // Only cells still holding a building tile are written. loadState first reloads the same
        // map, whose buildingCells all hold building tiles, and applies the same test, so both
        // sides agree on how many bytes follow.
        for (int building = 0; building < this.buildingCells.length; ++building) {
            if (this.mapTiles[this.buildingCells[building][0]][this.buildingCells[building][1]] >= this.tileCount) {
                out.writeByte(this.mapTiles[this.buildingCells[building][0]][this.buildingCells[building][1]]);
            }
        }

        // The count is one byte and loadState reads it as a signed byte, so the list round-trips
        // only while there are at most 127 units.
        out.writeByte(this.units.size());
        int count = this.units.size();

        // Ten fields per unit in a fixed order: six bytes then four shorts, 14 bytes in all;
        // loadState reads them in exactly this order.
        for (int index = 0; index < count; ++index) {
            Unit unit = (Unit) this.units.elementAt(index);
            out.writeByte(unit.kind);
            out.writeByte(unit.owner);
            out.writeByte(unit.mode);
            out.writeByte(unit.flags);
            out.writeByte(unit.hp);
            out.writeByte(unit.rank);
            out.writeShort(unit.xp);
            out.writeShort(unit.col);
            out.writeShort(unit.row);
            out.writeShort(unit.lastTurn);
        }

        // The script state is written last so that loadState can restore it after loadLevel has
        // reset scriptStep to 0.
        out.writeShort(this.scriptStep);
        // waitStart is a long but only its low 32 bits are stored.
        out.writeInt((int) this.waitStart);
        out.writeInt(this.waitTicks);
        out.writeByte(this.scriptWaiting ? 1 : 0);
        // DataOutputStream writes straight through to the ByteArrayOutputStream, so the bytes are
        // complete before close is called.
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    /**
     * Restores a saveState record: it reloads the saved level to rebuild the map, kings,
     * buildingCells and menus, then overwrites turn, gold, building tiles, units and script state
     * with the saved values.
     */
    public void loadState(byte[] data) throws Exception {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        this.gameMode = in.readByte();
        this.currentLevel = in.readByte();
        // playerCount must be read before loadLevel, which sizes gold and kings from it.
        this.playerCount = in.readByte();
        this.loadLevel(this.currentLevel);
        this.currentTurnIndex = in.readByte();
        // currentOwner is not stored; it is looked up from turnOwners, which is {0, 1}, so a saved
        // index of 1 gives owner 1.
        this.currentOwner = this.turnOwners[this.currentTurnIndex];
        this.turnCounter = in.readShort();
        this.unitLimit = in.readByte();

        // Gold is read back as a signed short, matching saveState's writeShort.
        for (int player = 0; player < this.playerCount; ++player) {
            this.playerIsHuman[player] = in.readByte();
            this.gold[player] = in.readShort();
        }

        // Walks buildingCells in the order loadLevel built it, the same order saveState wrote, so
        // each byte lands on the cell it came from, including its owner group.
        for (int building = 0; building < this.buildingCells.length; ++building) {
            if (this.mapTiles[this.buildingCells[building][0]][this.buildingCells[building][1]] >= this.tileCount) {
                this.mapTiles[this.buildingCells[building][0]][this.buildingCells[building][1]] = in.readByte();
            }
        }

        // The units made by loadLevel are thrown away and rebuilt from the saved list. kings
        // entries are reassigned in the loop below.
        this.units = new Vector();
        // A signed byte, so a count saved above 127 comes back negative and the loop below
        // restores no units.
        byte count = in.readByte();

        for (int index = 0; index < count; ++index) {
            byte kind = in.readByte();
            byte owner = in.readByte();
            byte mode = in.readByte();
            byte flags = in.readByte();
            byte hp = in.readByte();
            byte rank = in.readByte();
            short xp = in.readShort();
            short col = in.readShort();
            short row = in.readShort();
            short lastTurn = in.readShort();
            // The saved col and row go straight to Unit.create; the other fields are set on the
            // new unit afterwards.
            Unit unit = Unit.create(kind, owner, col, row);
            unit.mode = mode;
            unit.xp = xp;
            unit.rank = rank;
            unit.flags = flags;
            // applyStatus() runs after mode, xp, rank and flags are set but before hp and lastTurn.
            // The saved hp therefore replaces whatever applyStatus assigns.
            unit.applyStatus();
            unit.hp = hp;
            unit.lastTurn = lastTurn;
            // Each saved kind-9 unit replaces the kings entry for its owner that loadLevel created
            // from the map file.
            if (kind == 9) {
                this.kings[owner] = unit;
            }

            // Story labels are restored to match what runScript sets at level start: owner 0's
            // kind-9 unit gets text 43, owner 1's kind-9 unit text 44 unless its rank is 4, and in
            // level 2 owner 0's kind-2 unit text 45.
            if (this.gameMode == 0) {
                if (kind == 9) {
                    if (owner == 0) {
                        unit.label = GameText.text(43);
                    } else if (rank != 4) {
                        unit.label = GameText.text(44);
                    }
                } else if (this.currentLevel == 2 && owner == 0 && kind == 2) {
                    unit.label = GameText.text(45);
                }
            }
        }

        // Level 2's script turns row 12, columns 5 to 9, into the animated tile at its step 3. The
        // map file lacks that change, so it is reapplied on every load of level 2, whatever step
        // the save was made at.
        if (this.currentLevel == 2) {
            for (int col = 5; col < 10; ++col) {
                this.mapTiles[col][12] = animatedTiles[0];
            }
        }

        // Restoring scriptStep and the wait fields after loadLevel lets runScript continue from
        // the saved step rather than from step 0.
        this.scriptStep = in.readShort();
        this.waitStart = in.readInt();
        this.waitTicks = in.readInt();
        this.scriptWaiting = in.readByte() != 0;
        in.close();
        // After loading, the cursor and view are placed on the current player's kings entry.
        // The saved units must include one for that owner.
        this.setCursorCell(this.kings[this.currentOwner].col, this.kings[this.currentOwner].row);
        this.setViewAt(this.kings[this.currentOwner].x, this.kings[this.currentOwner].y);
    }

    /**
     * Bit n of the first record byte becomes GameText.settings[n]; a byte of 5 turns flags 0 and 2
     * on and 1 and 3 off. A missing record or any exception leaves the flags as they were. In this
     * class flag 0 keeps sound on, flag 2 allows script hints and flag 3 selects the full battle
     * view.
     */
    public static void loadSettings() {
        try {
            byte[] data = canvas.loadRecord("settings");

            for (int bit = 0; bit < 4; ++bit) {
                GameText.settings[bit] = (data[0] & 1 << bit) != 0;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Copies the four check boxes of settingChoices into GameText.settings and writes the record
     * only when something changed. It needs settingChoices from the settings form built in
     * onMenuChoice; any exception, including a null settingChoices, is swallowed and nothing is
     * saved.
     */
    public void saveSettings() {
        try {
            boolean changed = false;

            for (int bit = 0; bit < 4; ++bit) {
                boolean selected = this.settingChoices.isSelected(bit);
                if (selected != GameText.settings[bit]) {
                    GameText.settings[bit] = selected;
                    changed = true;
                }
            }

            // Packs settings[n] into bit n, the layout loadSettings reads; settings 0 and 3 on
            // gives the byte 9.
            if (changed) {
                byte[] data = new byte[1];

                for (int bit = 0; bit < 4; ++bit) {
                    if (GameText.settings[bit]) {
                        data[0] = (byte) (data[0] | 1 << bit);
                    }
                }

                canvas.saveRecord("settings", data);
            }
        } catch (Exception e) {
        }

    }

    /**
     * With settings[3] off, state 13 plays the short exchange on the map in tick; with it on, a
     * wipe starts and, once wipeTimer passes 15, tick calls startBattle. Either way attacker and
     * defender are stored for finishBattle, which reads them and clears them.
     */
    public void startAttack(Unit attacker, Unit defender) {
        if (!GameText.settings[3]) {
            this.state = 13;
            this.attackStep = 0;
            this.cursorSprite.setSequence(cursorFrameIndexes[0]);
        } else {
            this.wiping = true;
            this.wipeTimer = 0;
        }

        this.attacker = attacker;
        this.defender = defender;
    }

    /**
     * Settles a fight for both the on-map and the battle-view paths. A unit at 0 hp or below
     * becomes deadUnit, which tick turns into a tombstone or removes 300 gameTicks later; a
     * surviving attacker may rank up, and a surviving defender is poisoned by ability 128 or
     * otherwise may rank up.
     */
    public void finishBattle() {
        if (this.attacker.hp <= 0) {
            this.deadUnit = this.attacker;
            GameText.playSound(3, 1);
        } else if (this.attacker.rankUp()) {
            this.addSprite(this.statusSprite, this.attacker.x + 3, this.attacker.y + 3, 0, 0, 1, 800).setSequence(rankUpSequence);
            this.addSprite(this.sparkSprite, this.attacker.x, this.attacker.y, 0, 0, 1, 50);
        }

        if (this.defender.hp <= 0) {
            this.deadUnit = this.defender;
            GameText.playSound(3, 1);
        } else if (this.attacker.hasAbility((short) 128)) {
            this.addSprite(this.statusSprite, this.defender.x + 4, this.defender.y + 3, 0, 0, 1, 800).setSequence(poisonSequence);
            this.addSprite(this.sparkSprite, this.defender.x, this.defender.y, 0, 0, 1, 50);
            this.defender.addStatus((byte) 1);
        } else if (this.defender.rankUp()) {
            this.addSprite(this.statusSprite, this.defender.x + 3, this.defender.y + 3, 0, 0, 1, 800).setSequence(rankUpSequence);
            this.addSprite(this.sparkSprite, this.defender.x, this.defender.y, 0, 0, 1, 50);
            GameText.playSound(-1, 1);
        }

        if (this.deadUnit != null) {
            this.addSprite(this.sparkSprite, this.deadUnit.x, this.deadUnit.y, 0, 0, 1, 50);
        }

        // deadUnitTime starts the 300-gameTicks delay before the death effect; it is set even when
        // nobody died, since tick only looks at it while deadUnit is non-null.
        this.deadUnitTime = this.gameTicks;
        // For a computer player, pendingAction 6 makes aiStep wait 1000 gameTicks, 20 ticks,
        // before returning to state 0 and choosing its next unit.
        if (this.playerIsHuman[this.currentTurnIndex] == 0) {
            this.actionStartTime = this.gameTicks;
            this.pendingAction = 6;
        }

        this.cursorSprite.setSequence(cursorFrameIndexes[0]);
        this.state = 0;
        // finishTurn runs before the references are cleared, so it still sees both units in their
        // fields.
        this.attacker.finishTurn();
        this.defender = null;
        this.attacker = null;
    }

    /**
     * Serves the LCDUI forms opened from the main menu: Back returns to the canvas, Next pages
     * through the About text and the Save command stores the settings form.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            canvas.display.setCurrent(canvas);
        } else if (command == this.nextCommand) {
            // Page n shows text 85 + n; Next is added only while the page is below 17, so the last
            // page, 17, shows text 102 with Back alone. Page 0, text 13, is the form built in
            // onMenuChoice.
            ++this.aboutPage;
            Form form = new Form(GameText.text(7) + " - " + this.aboutPage);
            form.append(GameText.text(85 + this.aboutPage));
            if (this.aboutPage < 17) {
                form.addCommand(this.nextCommand);
            }

            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            canvas.display.setCurrent(form);
        } else if (command == this.saveCommand) {
            this.saveSettings();
            // Turning sound off in the form (settings[0] false) stops any playing sound at once
            // rather than at the next cue.
            if (!GameText.settings[0]) {
                GameText.stopSound();
            }

            canvas.display.setCurrent(canvas);
        }

    }

    /**
     * New effects go to pendingSprites, not overlaySprites; tick moves them over after it has
     * updated the existing ones, so a sprite added during an update is first updated on the next
     * tick. The remaining arguments go to Sprite.derive unchanged, and the returned sprite lets
     * callers set its sequence.
     */
    public Sprite addSprite(Sprite source, int x, int y, int dx, int dy, int count, int delay) {
        Sprite sprite = Sprite.derive(source, dx, dy, count, delay, (byte) 0);
        sprite.setPosition(x, y);
        this.pendingSprites.addElement(sprite);
        return sprite;
    }

    /**
     * Enters state 1, choosing a destination: moveMap is cleared, the unit marks the cells it can
     * reach with positive values, and the range is shown undimmed. The right soft key cancels this
     * state in tick, so hiding it after a purchase keeps a newly bought unit from backing out of
     * its move.
     */
    public void startMove(Unit unit) {
        this.leftButtonShown = true;
        this.rightButtonShown = !this.justBought;
        // Any start value at or above 0xFFFFFF is clamped to 0xFFFFFF on the next tick, and the
        // pulse then counts down from there.
        this.highlightColor = 268435455;
        this.state = 1;
        this.cursorMoved = true;
        this.fillMap(this.moveMap, 0);
        unit.markMoves(this.moveMap);
        this.showMoveRange = true;
        this.dimMap = false;
        this.cursorSprite.setSequence(cursorFrameIndexes[2]);
    }

    /**
     * Only acts in state 3, the action popup after a move: the unit goes back to the cell saved
     * when the move was confirmed, and the move choice reopens with the cursor on it.
     */
    public void undoMove() {
        if (this.state == 3) {
            this.selectedUnit.placeAt(this.originalCol, this.originalRow);
            this.selectedUnit.markMoves(this.moveMap);
            this.startMove(this.selectedUnit);
            this.cursorMoved = true;
        }

    }

    /**
     * Branches by comparing the chosen label with GameText texts rather than by index, so every
     * text tested here must differ from the others. The last else treats any unmatched label as a
     * purchase and uses choice as the unit kind.
     */
    public void onMenuChoice(int choice, String label, Menu menu) throws Exception {
        boolean closeMenu = true;
        // text 1, the first main-menu entry, and any pick from the load menu share the story-start
        // code at the end of this method.
        if (!label.equals(GameText.text(1)) && menu != this.loadMenu) {
            if (label.equals(GameText.text(2))) {
                this.loadMenu = new Menu(this, (byte) 0, 0);
                String[] items = new String[7];
                int count = items.length;

                // Entries up to levelData[0], the highest level reached, show their names (texts
                // 48 to 54); later ones show "???" and are refused at the end. With levelData[0] =
                // 2, levels 0 to 2 are named and choices 3 to 6 return without starting anything.
                for (int level = 0; level < count; ++level) {
                    if (level <= this.levelData[0]) {
                        items[level] = GameText.text(48 + level);
                    } else {
                        items[level] = "???";
                    }
                }

                this.loadMenu.setItems(items);
                this.loadMenu.open(1, GameText.centerX, GameText.centerY, menu, 48);
            } else if (label.equals(GameText.text(3))) {
                // Save stores the whole match under "save" and drops back to state 0 with a
                // one-second notice.
                canvas.saveRecord("save", this.saveState());
                Menu.show(this, null, GameText.text(40), 1000, true);
                this.state = 0;
            } else if (label.equals(GameText.text(4))) {
                // Load shows the loading screen first by setting loading and forcing a synchronous
                // repaint, then prepares the map screen and reads the record. A story save comes
                // back paused, because loadState calls loadLevel, which calls setRunning(false);
                // setRunning(true) balances that.
                try {
                    byte[] data = canvas.loadRecord("save");
                    this.loading = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                    this.startGame();
                    this.loadState(data);
                    if (this.gameMode == 0) {
                        this.setRunning(true);
                    }

                    Menu.show(this, null, GameText.text(41), 1000, true);
                    this.loading = false;
                } catch (Exception e) {
                    // On any failure, text 42 is shown and its callback returns the player to the
                    // menu that issued the load.
                    Menu errorMenu = Menu.show(this, null, GameText.text(42), 1000, true);
                    errorMenu.callback = menu;
                }

                this.state = 0;
            } else if (label.equals(GameText.text(5))) {
                // Skirmish starts with a map menu listing mapNames; its choice index becomes the
                // map number loaded as "s" + index.
                this.mapMenu = new Menu(this, (byte) 0, 0);
                this.mapMenu.setItems(mapNames);
                this.mapMenu.open(1, GameText.centerX, GameText.centerY, menu, 48);
            } else if (menu == this.mapMenu) {
                this.chosenMap = choice;
                this.playerCountMenu = new Menu(this, (byte) 0, 0);
                String[] items = new String[2];

                for (int players = 0; players < 2; ++players) {
                    items[players] = "" + (players + 1) + " " + GameText.text(16);
                }

                this.playerCountMenu.setItems(items);
                this.playerCountMenu.open(1, GameText.centerX, GameText.centerY, menu, 48);
            } else if (menu == this.playerCountMenu) {
                if (choice == 0) {
                    this.playerIsHuman[1] = 0;
                } else {
                    this.playerIsHuman[1] = 1;
                }

                // Skirmish setup: gameMode 1 makes loadLevel give both sides 1000 gold and open
                // the "s" map stream, and unitLimit is reset to 8.
                this.gameMode = 1;
                this.unitLimit = 8;
                this.loading = true;
                canvas.repaint();
                canvas.serviceRepaints();
                this.startGame();
                this.loadLevel(this.chosenMap);
                this.currentLevel = this.chosenMap;
                // loadLevel has just built objectiveMenu in its skirmish form, so it is opened
                // here to show that goal before play.
                this.objectiveMenu.open(0, 0, 0, null, 0);
                this.loading = false;
            } else if (label.equals(GameText.text(6))) {
                // A multiple-choice group with one check box per GameText.settingNames entry,
                // preset from the current flags; the Save command reads it back through
                // saveSettings.
                this.settingChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, GameText.settingNames, null);

                for (int bit = 0; bit < 4; ++bit) {
                    this.settingChoices.setSelectedIndex(bit, GameText.settings[bit]);
                }

                Form form = new Form(GameText.text(6));
                form.append(this.settingChoices);
                form.addCommand(this.saveCommand);
                form.setCommandListener(this);
                canvas.display.setCurrent(form);
                // Branches that put a Form on screen leave the menu open, so it is still there
                // when the form returns to the canvas.
                closeMenu = false;
            } else if (label.equals(GameText.text(7))) {
                // About restarts at page 0, text 13; the Next command in commandAction steps
                // through pages 1 to 17.
                this.aboutPage = 0;
                Form form = new Form(GameText.text(7));
                form.append(GameText.text(13));
                form.addCommand(this.backCommand);
                form.addCommand(this.nextCommand);
                form.setCommandListener(this);
                canvas.display.setCurrent(form);
                closeMenu = false;
            } else if (label.equals(GameText.text(8))) {
                // A single-page form built from two texts joined together, with only Back.
                Form form = new Form(GameText.text(8));
                form.append(GameText.text(0) + GameText.text(14));
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                canvas.display.setCurrent(form);
                closeMenu = false;
            } else if (label.equals(GameText.text(9))) {
                // Exit ends the application through the MIDlet held by AppHolder.
                AppHolder.midlet.notifyDestroyed();
            } else if (label.equals(GameText.text(26))) {
                // In-game menu: gameMenuItems puts Save (text 3) in front of the main-menu
                // entries, opened over the issuing menu.
                Menu gameMenu = new Menu(this, (byte) 0, 0);
                gameMenu.setItems(this.gameMenuItems);
                gameMenu.open(1, GameText.centerX, GameText.centerY, menu, 48);
            } else if (label.equals(GameText.text(27))) {
                // Move was picked from the pre-move popup, so the cancel key stays available.
                this.justBought = false;
                this.startMove(this.selectedUnit);
            } else if (label.equals(GameText.text(28))) {
                // Attack (text 28) enters state 6, choosing a target. previousState keeps the
                // state it came from, 0 before a move or 3 after one, so the right soft key can
                // restore it and reopen the popup.
                this.fillMap(this.moveMap, 0);
                this.previousState = this.state;
                this.state = 6;
                this.cursorMoved = true;
                // tick indexes targetUnits[selectedIndex] every tick in state 6, so an empty list
                // would throw; buildActionLabels offers this entry only when targetsAt at the
                // unit's cell returns at least one unit.
                this.targetUnits = this.selectedUnit.targetsAt(this.selectedUnit.col, this.selectedUnit.row, (byte) 0);
                this.selectedIndex = 0;
                this.showMoveRange = true;
                this.dimMap = true;
                this.selectedUnit.markRangeFrom(this.moveMap, this.selectedUnit.col, this.selectedUnit.row);
                this.cursorSprite.setSequence(cursorFrameIndexes[1]);
                this.rightButtonShown = true;
                this.leftButtonShown = true;
            } else if (label.equals(GameText.text(29))) {
                (new Menu(this, (byte) 2, 8)).open(8, 0, this.playerPanel.panelHeight, menu, 0);
            } else if (label.equals(GameText.text(30))) {
                // End (text 30) closes the unit's turn where it stands and clears the selection.
                this.selectedUnit.finishTurn();
                this.clearSelection();
                this.state = 0;
            } else if (label.equals(GameText.text(32))) {
                // End turn (text 32): state 8 makes tick call nextTurn once pendingFrames is 0 and
                // no message window is open.
                Menu.show(this, null, GameText.text(39), 1000, true);
                this.state = 8;
                this.messageStartTime = this.gameTicks;
            } else if (label.equals(GameText.text(33))) {
                // Occupy (text 33) rechecks canOccupy, recolours the building to the unit's owner
                // and waits in state 9 for the notice to close. finishTurn runs whether or not the
                // occupation happened.
                if (this.canOccupy(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit)) {
                    this.markCityOwner(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit.owner);
                    Menu.show(this, null, GameText.text(38), 1000, true);
                    this.state = 9;
                    GameText.playSound(-1, 1);
                    this.messageStartTime = this.gameTicks;
                }

                // The unit's turn ends even when canOccupy failed and nothing was taken.
                this.selectedUnit.finishTurn();
            } else if (label.equals(GameText.text(34))) {
                // Text 34 enters state 7, choosing among the units targetsAt returns with 1; fire
                // in tick passes the chosen one to startRaise and ends the selected unit's turn.
                this.state = 7;
                this.targetUnits = this.selectedUnit.targetsAt(this.selectedUnit.col, this.selectedUnit.row, (byte) 1);
                this.showMoveRange = true;
                this.dimMap = true;
                this.selectedUnit.markRangeFrom(this.moveMap, this.selectedUnit.col, this.selectedUnit.row);
                this.rightButtonShown = true;
            } else if (label.equals(GameText.text(35))) {
                (new Menu(this, (byte) 7, 0)).open(0, 0, 0, menu, 0);
            } else if (label.equals(GameText.text(36))) {
                // Text 36 reopens the objective window that loadLevel built for this level.
                this.objectiveMenu.open(0, 0, 0, menu, 0);
            } else {
                // Purchase: choice is used directly as the unit kind, so the purchase menu must
                // list kinds in kind order starting at 0. The unit appears on the buyer's cell and
                // goes straight into state 1 with justBought set, which hides the cancel key.
                this.selectedUnit = this.buyUnit(choice, this.selectedUnit.col, this.selectedUnit.row);
                this.justBought = true;
                this.startMove(this.selectedUnit);
            }
        } else {
            if (menu == this.loadMenu) {
                // A "???" entry, above levelData[0], returns before the shared close at the end,
                // so the load menu stays open.
                if (choice > this.levelData[0]) {
                    return;
                }

                this.currentLevel = choice;
                this.loadMenu = null;
            } else {
                // The first main-menu entry always starts story level 0.
                this.currentLevel = 0;
            }

            // Story setup: player 1 becomes computer-controlled, the intro frames are released,
            // and the level loads behind the loading screen.
            this.gameMode = 0;
            this.playerIsHuman[1] = 0;
            this.splashFrame = null;
            this.logoFrame = null;
            this.loading = true;
            canvas.repaint();
            canvas.serviceRepaints();
            this.startGame();
            this.loadLevel(this.currentLevel);
            this.loading = false;
            this.state = 0;
        }

        // Menus are closed only after their action ran, so actions that open a new menu over this
        // one pass it as the parent before it closes.
        if (closeMenu) {
            menu.close(true);
        }

    }

    /**
     * Charges the gold of currentTurnIndex and creates the unit for currentOwner; with turnOwners
     * {0, 1} both refer to the same player. No affordability check happens here; canBuy is that
     * check.
     */
    public Unit buyUnit(int kind, int col, int row) {
        this.gold[this.currentTurnIndex] -= Unit.unitCosts[kind];
        return Unit.create((byte) kind, this.currentOwner, col, row);
    }

    /**
     * Returns the shared per-owner, per-kind sprite built in startGame.
     */
    public Sprite getSprite(byte owner, byte kind) {
        return this.unitSprites[owner][kind];
    }

    /**
     * Resets the match and builds the map and units from a stream: "s" + level in skirmish, "m" +
     * level in story. The stream holds width and height ints, width * height tile bytes in
     * column-major order, a count of 4-byte records that are skipped, then a unit count and per
     * unit a code byte and x, y shorts.
     */
    public void loadLevel(int level) throws Exception {
        this.overlaySprites = new Vector();
        this.turnCounter = 0;
        this.currentOwner = 0;
        this.currentTurnIndex = 0;
        this.scriptStep = 0;
        this.kings = null;
        this.units = new Vector();
        this.selectedUnit = null;
        this.targetUnits = null;
        this.focusUnit = null;
        this.terrainPanel.cachedUnits = null;
        this.mapTiles = null;
        this.moveMap = null;
        // gold is sized by playerCount, but the starting amounts write indexes 0 and 1 directly,
        // so playerCount must be at least 2.
        this.gold = new int[this.playerCount];
        if (this.gameMode == 1) {
            this.gold[0] = 1000;
            this.gold[1] = 1000;
        } else {
            this.gold[0] = 300;
            this.gold[1] = 300;
        }

        this.cursorMoved = true;
        GameText.loadPak("/1.pak");
        int mapIndex = level;
        String mapName;
        // Story level 6 takes its grid from map 5; the stream swap further down then reads the
        // units from "m6".
        if (this.gameMode == 0) {
            if (level == 6) {
                mapIndex = 5;
            }

            mapName = "m" + mapIndex;
        } else {
            mapName = "s" + mapIndex;
        }

        DataInputStream in = new DataInputStream(GameText.openStream(mapName));
        this.mapWidth = (short) in.readInt();
        this.mapHeight = (short) in.readInt();
        this.mapTiles = new byte[this.mapWidth][this.mapHeight];
        this.moveMap = new byte[this.mapWidth][this.mapHeight];
        int buildingCount = 0;
        // Room for at most 30 buildings; a 31st building tile in a map would throw
        // ArrayIndexOutOfBoundsException.
        byte[][] buildings = new byte[30][3];

        for (short col = 0; col < this.mapWidth; ++col) {
            for (short row = 0; row < this.mapHeight; ++row) {
                this.mapTiles[col][row] = in.readByte();
                this.moveMap[col][row] = 0;
                // A tile at or above tileCount is a building, recorded with its column, row and
                // owner at load, where -1 means neutral.
                if (this.mapTiles[col][row] >= this.tileCount) {
                    buildings[buildingCount][0] = (byte) col;
                    buildings[buildingCount][1] = (byte) row;
                    buildings[buildingCount][2] = (byte) this.cityOwnerAt(col, row);
                    ++buildingCount;
                }
            }
        }

        // buildingCells lists each building as (col, row, owner at load). Its order is the scan
        // order (column by column), and saveState and loadState walk it in the same order.
        this.buildingCells = new byte[buildingCount][3];
        System.arraycopy(buildings, 0, this.buildingCells, 0, buildingCount);
        // Map size in pixels at 24 per cell, used by the view clamps and paint.
        this.mapPixelWidth = (short) (this.mapWidth * 24);
        this.mapPixelHeight = (short) (this.mapHeight * 24);
        // For level 6 the stream is reopened on "m6". Its two size ints are read and dropped, and
        // its tile grid is skipped, so the read position matches where the "m5" stream stood after
        // its grid. "m6" is assumed to have the same size as "m5".
        if (level == 6) {
            in.close();
            in = new DataInputStream(GameText.openStream("m" + level));
            in.readInt();
            in.readInt();
            in.skip(this.mapWidth * this.mapHeight);
        }

        // The count of 4-byte records is read and those bytes are skipped unread.
        in.skip(in.readInt() * 4);
        int unitCount = in.readInt();
        // kings has one slot per player; a slot stays null when the map holds no kind-9 unit for
        // that owner.
        this.kings = new Unit[this.playerCount];

        for (short index = 0; index < unitCount; ++index) {
            byte code = in.readByte();
            // Positions in the file are in 16-pixel units and are scaled to 24-pixel cells. An x
            // of 160 becomes 240 pixels, column 10; code packs owner * 11 + kind, so code 20 is
            // owner 1, kind 9.
            int x = in.readShort() * 24 / 16;
            int y = in.readShort() * 24 / 16;
            byte kind = (byte) (code % 11);
            byte owner = (byte) (code / 11);
            Unit unit = Unit.create(kind, owner, x / 24, y / 24);
            // Kind 9 is the king, kept in kings per owner. The cursor and view are placed on
            // kings[0] at the end, so every map must contain one for owner 0.
            if (kind == 9) {
                this.kings[owner] = unit;
            }
        }

        in.close();
        GameText.loadFonts();
        // Story levels build the objective window (title text 48 + level, body text 55 + level)
        // and the intro window (text 103 + level); runScript opens the intro at step 0. Input is
        // paused and the script waits 500 gameTicks, 10 ticks, before its first step.
        if (this.gameMode == 0) {
            this.objectiveMenu = Menu.show(this, GameText.text(48 + this.currentLevel), GameText.text(55 + this.currentLevel), -1, false);
            this.scriptMenu = Menu.show(this, null, GameText.text(103 + this.currentLevel), -1, false);
            this.setRunning(false);
            this.scriptWait(500);
            GameText.playSound(-1, 1);
        } else {
            this.objectiveMenu = Menu.show(this, GameText.text(36), GameText.text(62), -1, false);
        }

        // otherCursorCol and otherCursorRow hold the cursor cell of the player not on turn;
        // nextTurn swaps them with the live cursor, so each player finds the cursor where they
        // left it. Player 1 starts on its kind-9 unit, or on cell 0,0 without one.
        this.gameEnded = false;
        if (this.kings[1] != null) {
            this.otherCursorCol = this.kings[1].col;
            this.otherCursorRow = this.kings[1].row;
        } else {
            this.otherCursorCol = 0;
            this.otherCursorRow = 0;
        }

        this.setCursorCell(this.kings[0].col, this.kings[0].row);
        this.setViewAt(this.kings[0].x, this.kings[0].y);
    }

    /**
     * targetUnits becomes an empty array rather than null, and moveMap is cleared, so paint shows
     * no range afterwards.
     */
    public void clearSelection() {
        this.selectedIndex = 0;
        this.selectedUnit = null;
        this.targetUnits = new Unit[0];
        this.fillMap(this.moveMap, 0);
        this.showMoveRange = false;
        this.dimMap = false;
    }

    /**
     * Covers only mapWidth x mapHeight, the size loadLevel gives moveMap and mapTiles; a larger
     * array keeps its other cells.
     */
    public void fillMap(byte[][] map, int value) {
        for (int col = 0; col < this.mapWidth; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                map[col][row] = (byte) value;
            }
        }

    }

    /**
     * The setFocusUnit(null) here balances the setFocusUnit(unit) made when tick or aiStep sent
     * the unit moving, releasing the input lock. While a script has paused play it stops there, so
     * units the script moves open no popup and set no AI action.
     */
    public void onUnitDone(Unit unit) {
        this.setFocusUnit(null);
        this.fillMap(this.moveMap, 0);
        this.showMoveRange = false;
        if (this.paused) {
            return;
        }

        // A human gets state 3 and an after-move popup without the move entry; a computer gets
        // pendingAction 4, so aiStep decides next tick whether to occupy, attack or raise.
        if (this.playerIsHuman[this.currentTurnIndex] == 1) {
            this.cursorVisible = true;
            this.cursorSprite.setSequence(cursorFrameIndexes[0]);
            this.state = 3;
            this.popupMenu = new Menu(this, (byte) 0, 8);
            this.popupMenu.setItems(this.buildActionLabels(unit, (byte) 0));
            this.popupMenu.open(8, 0, this.playerPanel.panelHeight, null, 0);
            GameText.playSound(-1, 1);
        } else if (this.playerIsHuman[this.currentTurnIndex] == 0) {
            this.pendingAction = 4;
        }

    }

    /**
     * Builds the popup in a fixed order: text 29 (before a move, ability 4 on terrain 8), occupy
     * (33), attack (28), the ability-32 action (34), then move (27) before a move or end (30)
     * after. The ability-4 test reads selectedUnit rather than unit, so it relies on both being
     * the same unit when beforeMove is 1.
     */
    public String[] buildActionLabels(Unit unit, byte beforeMove) {
        Vector labels = new Vector();
        if (beforeMove == 1 && this.selectedUnit.hasAbility((short) 4) && this.terrainAt(this.selectedUnit.col, this.selectedUnit.row) == 8) {
            labels.addElement(GameText.text(29));
        }

        if (this.canOccupy(unit.col, unit.row, unit)) {
            labels.addElement(GameText.text(33));
        }

        // A kind-7 unit is offered an attack only before moving; other kinds also after.
        if ((beforeMove == 1 || unit.kind != 7) && unit.targetsAt(unit.col, unit.row, (byte) 0).length > 0) {
            labels.addElement(GameText.text(28));
        }

        if (unit.hasAbility((short) 32) && unit.targetsAt(unit.col, unit.row, (byte) 1).length > 0) {
            labels.addElement(GameText.text(34));
        }

        // The last entry is always move or end, so the list is never empty; tick opens the popup
        // only when more entries precede it.
        if (beforeMove == 1) {
            labels.addElement(GameText.text(27));
        } else {
            labels.addElement(GameText.text(30));
        }

        String[] result = new String[labels.size()];
        labels.copyInto(result);
        return result;
    }

    /**
     * Three intro phases, each timed by wipeTimer counting to 15: the logo grows in, then a white
     * wipe covers it, then the splash grows in and the prompt waits for a key.
     */
    public void updateIntro() {
        switch (this.introPhase) {
            case 0: {
                if (this.wipeTimer < 15) {
                    ++this.wipeTimer;
                }

                // Phase 0 lasts until gameTicks reaches 1500, 30 ticks of 50, however soon its
                // wipe completes; introReady becomes true here and gates the key check in phase 2.
                if (this.gameTicks >= 1500L) {
                    this.introPhase = 1;
                    this.introReady = true;
                    this.wipeTimer = 0;
                }
                break;
            }
            // Phase 1 plays sound 0 and drops logoFrame when its wipe ends; the phase 1 painting
            // reads logoFrame's size, so paint must not run in phase 1 after this.
            case 1: {
                if (this.wipeTimer >= 15) {
                    GameText.playSound(0, 1);
                    this.logoFrame = null;
                    this.wipeTimer = 0;
                    ++this.introPhase;
                    break;
                }

                ++this.wipeTimer;
                break;
            }
            // Phase 2 also counts fadeStep up with the wipe, which paintIntro uses to darken the
            // white background in steps.
            case 2: {
                if (this.wipeTimer < 15) {
                    ++this.wipeTimer;
                    ++this.fadeStep;
                    break;
                }

                // gameTicks moves in steps of 50, so the prompt toggles every other tick, every
                // 100 gameTicks.
                if (this.gameTicks % 100L == 0L) {
                    this.promptBlink = !this.promptBlink;
                }

                // Any key opens the main menu once introReady is set and no input lock is held.
                if (canvas.keys != 0 && this.introReady && this.inputLocks == 0) {
                    Menu mainMenu = new Menu(this, (byte) 0, 0);
                    mainMenu.setItems(this.mainMenuItems);
                    mainMenu.open(1, GameText.centerX, GameText.centerY, null, 48);
                    // keys is cleared so the same press is not seen again on the next tick.
                    canvas.keys = 0;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * One step of 50 gameTicks. The battle view bypasses everything else. Otherwise the script
     * runs first, then, unless hiddenFlag is set, the intro or the map update, the right soft key
     * and the effect sprites; the open windows and a synchronous repaint come last.
     */
    public void tick() throws Exception {
        this.gameTicks += 50L;
        if (this.screenMode == 2) {
            this.updateBattle();
            return;
        }

        this.runScript();
        // scriptEvent n shows text 85 + n as a hint, the same text the About form shows as page n;
        // with settings[2] off the event is dropped without a hint.
        if (this.scriptEvent != -1) {
            if (GameText.settings[2]) {
                this.scriptMenu = Menu.showHint(this, GameText.text(85 + this.scriptEvent), (byte) -1, (byte) 2);
            }

            this.scriptEvent = -1;
        }

        if (this.hiddenFlag == 0) {
            if (this.screenMode == 0) {
                this.updateIntro();
            } else {
                // blinkOn flips every 300 gameTicks, six ticks.
                if (this.gameTicks - this.lastBlinkTime >= 300L) {
                    this.blinkOn = !this.blinkOn;
                    this.lastBlinkTime = this.gameTicks;
                }

                // While a wipe runs the rest of the map update is skipped. The early return also
                // skips the window ticks and the repaint at the end of tick, which is why an
                // unfinished wipe repaints here.
                if (this.wiping) {
                    ++this.wipeTimer;
                    // wipeTimer passes 15 on the 16th tick. State 10 then moves to the next level,
                    // state 11 starts the ending count, and any other state opens the battle view
                    // for the stored attacker and defender.
                    if (this.wipeTimer > 15) {
                        if (this.state == 10) {
                            ++this.currentLevel;
                            // levelData[0] only grows, so finishing level 3 while it already holds
                            // 5 goes on to level 4 without writing the record.
                            if (this.currentLevel > this.levelData[0]) {
                                this.levelData[0] = (byte) this.currentLevel;
                                canvas.saveRecord("levels", this.levelData);
                            }

                            this.loadLevel(this.currentLevel);
                            this.state = 0;
                        } else if (this.state == 11) {
                            this.endingStep = 0;
                            this.messageStartTime = this.gameTicks;
                        } else {
                            this.startBattle(this.attacker, this.defender);
                            this.unitToAttack = null;
                            this.clearSelection();
                        }

                        this.wiping = false;
                    } else {
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }

                    return;
                }

                // animFrame cycles 0 to 11 while a path is shown and sets the dash offset in
                // drawArrowPiece.
                if (this.movePath != null) {
                    this.animFrame = (this.animFrame + 1) % 12;
                }

                // The pulse adds or subtracts 0x0F0F0F, 15 per channel, between 0x9F9F9F and
                // 0xFFFFFF: from 255 seven steps reach 150, which is clamped to 159, and seven
                // steps back up are clamped to 255. The clamps also undo the carry between
                // channels on the last step up.
                if (this.showMoveRange) {
                    this.highlightColor += this.highlightStep;
                    if (this.highlightColor >= 16777215) {
                        this.highlightColor = 16777215;
                        this.highlightStep = -986895;
                    } else if (this.highlightColor <= 10461087) {
                        this.highlightColor = 10461087;
                        this.highlightStep = 986895;
                    }
                }

                // The cursor animates every 200 gameTicks, four ticks.
                if (this.cursorVisible && this.gameTicks - this.lastAnimTime >= 200L) {
                    this.cursorSprite.advance();
                    this.lastAnimTime = this.gameTicks;
                }

                // The cursor sprite slides toward its cell 8 pixels per tick
                int targetX = this.cursorCol * 24;
                int targetY = this.cursorRow * 24;
                int cursorX = this.cursorSprite.x;
                int cursorY = this.cursorSprite.y;
                // Eight-pixel steps divide the 24-pixel cell evenly, so the sprite reaches each
                // cell's corner exactly; key handling below waits until both coordinates are
                // multiples of 24.
                if (targetX > cursorX) {
                    cursorX += 8;
                } else if (targetX < cursorX) {
                    cursorX -= 8;
                }

                if (targetY > cursorY) {
                    cursorY += 8;
                } else if (targetY < cursorY) {
                    cursorY -= 8;
                }

                this.cursorSprite.setPosition(cursorX, cursorY);
                // State 8 waits for any remaining pendingFrames and for the message window to
                // close before passing the turn.
                if (this.state == 8) {
                    if (this.pendingFrames == 0 && this.messageMenu == null) {
                        this.nextTurn();
                        this.state = 0;
                    }
                } else if (this.state == 9) {
                    if (this.messageMenu == null) {
                        this.state = 0;
                    }
                } else if (this.state == 11) {
                    if (!this.wiping && this.endingStep == 0 && this.gameTicks - this.messageStartTime >= 1000L) {
                        Menu mainMenu = new Menu(this, (byte) 0, 0);
                        mainMenu.setItems(this.mainMenuItems);
                        mainMenu.open(1, GameText.centerX, GameText.centerY, null, 48);
                        mainMenu.closeOnBack = false;
                        this.endingStep = 1;
                    }
                } else if (this.state == 10) {
                    if (this.messageMenu == null) {
                        this.wiping = true;
                        this.wipeTimer = 0;
                    }
                } else if (this.state == 13) {
                    if (this.attackStep == 0) {
                        this.attacker.engage(this.defender);
                        this.defender.shake(400);
                        this.addSprite(this.redSparkSprite, this.defender.x, this.defender.y, 0, 0, 2, 50);
                        this.blowTime = this.gameTicks;
                        ++this.attackStep;
                    } else if (this.attackStep == 1) {
                        if (this.gameTicks - this.blowTime >= 800L) {
                            this.setCursorCell(this.attacker.col, this.attacker.row);
                            if (this.defender.canStrikeBack(this.attacker, this.attacker.col, this.attacker.row)) {
                                this.defender.engage(this.attacker);
                                this.attacker.shake(400);
                                this.addSprite(this.redSparkSprite, this.attacker.x, this.attacker.y, 0, 0, 2, 50);
                                this.blowTime = this.gameTicks;
                                ++this.attackStep;
                            } else {
                                this.finishBattle();
                            }
                        }
                    } else if (this.gameTicks - this.blowTime >= 800L) {
                        this.finishBattle();
                    }
                } else if (this.deadUnit != null) {
                    if (this.gameTicks - this.deadUnitTime >= 300L) {
                        this.addSprite(this.smokeSprite, this.deadUnit.x, this.deadUnit.y, 0, -3, 1, 100);
                        // When owner 1's kind-9 unit dies in a story level, it is removed outright
                        // and its kings slot is cleared, which the scripts wait for. Levels 4
                        // and 6 keep it; level 4 goes to a tombstone and level 6 keeps it as it
                        // is. Kind 10 units vanish. All other units become tombstones that
                        // nextTurn removes three turns later.
                        if (this.gameMode == 0 && this.kings[1] != null && this.deadUnit == this.kings[1] && this.currentLevel != 4) {
                            if (this.currentLevel != 6) {
                                this.units.removeElement(this.deadUnit);
                                this.kings[1] = null;
                            }
                        } else if (this.deadUnit.kind == 10) {
                            this.units.removeElement(this.deadUnit);
                        } else {
                            this.deadUnit.mode = 3;
                            this.deadUnit.lastTurn = this.turnCounter;
                        }

                        this.deadUnit = null;
                        this.terrainPanel.refresh();
                    }
                } else if (this.raisedUnit != null) {
                    // After 400 ticks the converted unit is replaced by a new kind 10 unit for the
                    // owner in raiseOwner. It starts with its turn already finished.
                    if (this.gameTicks - this.raiseStartTime >= 400L) {
                        this.units.removeElement(this.raisedUnit);
                        Unit.create((byte) 10, this.raiseOwner, this.raisedUnit.col, this.raisedUnit.row).finishTurn();
                        this.raisedUnit = null;
                    }
                } else if (this.playerIsHuman[this.currentTurnIndex] == 0) {
                    this.aiStep();
                } else if (canvas.activeScreen == this && this.inputLocks == 0) {
                    // The left soft key is translated into the fire key for this tick: bit 16 is
                    // set and bit 1024 is consumed.
                    if (this.leftButtonShown && canvas.keyPressed(1024)) {
                        canvas.pressKey(16);
                        canvas.consumeKey(1024);
                    }

                    // States 6 (choose attack target) and 7 (choose second target) cycle through
                    // targetUnits instead of moving freely. In those states the cursor jumps to
                    // the chosen unit.
                    if (this.state != 6 && this.state != 7) {
                        // Cursor steps must be 150 gameTicks apart and wait until the sliding
                        // sprite sits on a cell boundary. moveQueued lets a single press move one
                        // cell, otherwise the key must be held, and a horizontal and a vertical
                        // step can both happen in the same tick.
                        if (this.gameTicks - this.lastMoveTime >= 150L && this.cursorSprite.x % 24 == 0 && this.cursorSprite.y % 24 == 0) {
                            if (canvas.keyPressed(4)) {
                                if (this.moveQueued || canvas.keyHeld(4)) {
                                    if (this.cursorCol > 0) {
                                        --this.cursorCol;
                                    }

                                    this.moveQueued = false;
                                    this.cursorMoved = true;
                                    this.lastMoveTime = this.gameTicks;
                                }
                            } else if (canvas.keyPressed(8) && (this.moveQueued || canvas.keyHeld(8))) {
                                if (this.cursorCol < this.mapWidth - 1) {
                                    ++this.cursorCol;
                                }

                                this.moveQueued = false;
                                this.cursorMoved = true;
                                this.lastMoveTime = this.gameTicks;
                            }

                            if (canvas.keyPressed(1)) {
                                if (this.moveQueued || canvas.keyHeld(1)) {
                                    if (this.cursorRow > 0) {
                                        --this.cursorRow;
                                    }

                                    this.moveQueued = false;
                                    this.cursorMoved = true;
                                    this.lastMoveTime = this.gameTicks;
                                }
                            } else if (canvas.keyPressed(2) && (this.moveQueued || canvas.keyHeld(2))) {
                                if (this.cursorRow < this.mapHeight - 1) {
                                    ++this.cursorRow;
                                }

                                this.moveQueued = false;
                                this.cursorMoved = true;
                                this.lastMoveTime = this.gameTicks;
                            }

                            // In state 1 the path is recomputed only when the cursor lands on a
                            // reachable cell, so an unreachable cell keeps the previous path on
                            // screen.
                            if (this.cursorMoved) {
                                if (this.state == 1) {
                                    if (this.moveMap[this.cursorCol][this.cursorRow] > 0) {
                                        this.movePath = this.selectedUnit.pathTo(this.selectedUnit.col, this.selectedUnit.row, this.cursorCol, this.cursorRow);
                                    }
                                } else {
                                    this.terrainPanel.refresh();
                                }
                            }

                            this.cursorMoved = false;
                        }

                        // Fire confirms the destination only on a reachable cell that is empty or
                        // holds the moving unit itself; the key is consumed either way, so a
                        // refused press does not repeat.
                        if (this.state == 1) {
                            if ((canvas.keys & 16) != 0 && this.selectedUnit != null) {
                                Unit occupant = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
                                if (this.moveMap[this.cursorCol][this.cursorRow] > 0 && (occupant == null || occupant == this.selectedUnit)) {
                                    // The starting cell is saved in these two fields so that
                                    // undoMove can return the unit to it through placeAt.
                                    this.originalCol = this.selectedUnit.col;
                                    this.originalRow = this.selectedUnit.row;
                                    this.selectedUnit.moveTo(this.cursorCol, this.cursorRow);
                                    this.setFocusUnit(this.selectedUnit);
                                    this.cursorVisible = false;
                                    this.showMoveRange = false;
                                    this.movePath = null;
                                    this.rightButtonShown = false;
                                    this.leftButtonShown = false;
                                    this.state = 2;
                                    GameText.playSound(-1, 1);
                                }

                                canvas.consumeKey(16);
                            }
                        } else if (this.state == 0) {
                            // Key bit 256 opens a kind-4 Menu about the live unit under the
                            // cursor.
                            if ((canvas.keys & 256) != 0) {
                                this.selectedUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
                                if (this.selectedUnit != null) {
                                    (new Menu(this, (byte) 4, 0)).open(0, 0, 0, null, 0);
                                }

                                canvas.consumeKey(256);
                            } else if (canvas.keyPressed(512)) {
                                if (this.kings[this.currentOwner] != null) {
                                    this.setCursorCell(this.kings[this.currentOwner].col, this.kings[this.currentOwner].row);
                                    this.setViewAt(this.kings[this.currentOwner].x + 12, this.kings[this.currentOwner].y + 12);
                                }
                            } else if ((canvas.keys & 32) != 0) {
                                this.selectedUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
                                if (this.selectedUnit != null) {
                                    this.fillMap(this.moveMap, 0);
                                    this.selectedUnit.markRange(this.moveMap);
                                    this.dimMap = true;
                                    this.showMoveRange = true;
                                }

                                canvas.consumeKey(32);
                            } else if (!canvas.keyPressed(128) && !canvas.keyPressed(64) && (canvas.keyPressed(16) || canvas.keyPressed(1024))) {
                                this.selectedUnit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
                                if (this.selectedUnit != null && this.selectedUnit.mode == 0 && this.selectedUnit.owner == this.currentOwner) {
                                    String[] items = this.buildActionLabels(this.selectedUnit, (byte) 1);
                                    // When only the move entry exists the move starts directly,
                                    // without a one-item popup.
                                    if (items.length > 1) {
                                        this.popupMenu = new Menu(this, (byte) 0, 8);
                                        this.popupMenu.setItems(items);
                                        this.popupMenu.open(8, 0, 40, null, 0);
                                        GameText.playSound(-1, 1);
                                    } else {
                                        this.justBought = false;
                                        this.startMove(this.selectedUnit);
                                    }
                                } else {
                                    this.selectedUnit = null;
                                    String[] items = new String[]{GameText.text(32), GameText.text(35), GameText.text(36), GameText.text(26)};
                                    this.popupMenu = new Menu(this, (byte) 0, 8);
                                    this.popupMenu.setItems(items);
                                    this.popupMenu.open(8, 0, 40, null, 0);
                                    GameText.playSound(-1, 1);
                                }

                                canvas.consumeKey(16);
                                canvas.consumeKey(1024);
                            }
                        }
                    } else {
                        // Left and up step back through targetUnits, right and down step forward,
                        // and both ends wrap; each press is consumed so one press moves one
                        // target.
                        if (canvas.keyPressed(4)) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                // The selection wraps in both directions. targetUnits must not
                                // be empty here, or the index becomes -1.
                                this.selectedIndex = this.targetUnits.length - 1;
                            }

                            canvas.consumeKey(4);
                            this.cursorMoved = true;
                        } else if (canvas.keyPressed(8)) {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= this.targetUnits.length) {
                                this.selectedIndex = 0;
                            }

                            canvas.consumeKey(8);
                            this.cursorMoved = true;
                        } else if (canvas.keyPressed(1)) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = this.targetUnits.length - 1;
                            }

                            canvas.consumeKey(1);
                            this.cursorMoved = true;
                        } else if (canvas.keyPressed(2)) {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= this.targetUnits.length) {
                                this.selectedIndex = 0;
                            }

                            canvas.consumeKey(2);
                            this.cursorMoved = true;
                        }

                        // The cursor is put on the chosen target every tick in these states, which
                        // also refreshes the terrain panel through setCursorCell.
                        this.setCursorCell(this.targetUnits[this.selectedIndex].col, this.targetUnits[this.selectedIndex].row);
                        if (this.cursorMoved) {
                            this.terrainPanel.refresh();
                        }

                        // State 6 starts the fight with the chosen target; state 7 raises it for
                        // the current owner and ends the selected unit's turn at once.
                        if (canvas.keyPressed(16)) {
                            if (this.state == 6) {
                                this.startAttack(this.selectedUnit, this.targetUnits[this.selectedIndex]);
                            } else if (this.state == 7) {
                                this.startRaise(this.targetUnits[this.selectedIndex], this.currentOwner);
                                this.selectedUnit.finishTurn();
                                this.state = 0;
                            }

                            this.clearSelection();
                            this.rightButtonShown = false;
                            this.leftButtonShown = false;
                        }

                        this.cursorMoved = false;
                    }
                }

                // Panels follow the state: in state 0 with nothing paused, a panel in Menu state 3
                // is reopened. Otherwise, unless the ending is showing, the player panel in state
                // 2 is closed and the terrain panel is kept in state 6 so the target's details
                // show; while paused both close with true.
                if (this.state == 0 && this.pauseDepth == 0) {
                    if (this.playerPanel.state == 3) {
                        this.playerPanel.open(this.playerPanel.openKind, 0, 0, null, 0);
                    }

                    if (this.terrainPanel.state == 3) {
                        this.terrainPanel.open(this.terrainPanel.openKind, 0, 0, null, 0);
                    }
                } else if (this.pauseDepth <= 0 && this.state != 11) {
                    if (this.playerPanel.state == 2) {
                        this.playerPanel.close(false);
                    }

                    if (this.state == 6) {
                        if (this.terrainPanel.state == 3) {
                            this.terrainPanel.open(this.terrainPanel.openKind, 0, 0, null, 0);
                        }
                    } else if (this.terrainPanel.state == 2) {
                        this.terrainPanel.close(false);
                    }
                } else {
                    this.playerPanel.close(true);
                    this.terrainPanel.close(true);
                }

                // The count is read before the loop, so a unit created during an update is first
                // updated next tick.
                int unitCount = this.units.size();

                for (int index = 0; index < unitCount; ++index) {
                    ((Unit) this.units.elementAt(index)).update();
                }

                // Rewriting the shared slot in tileFrames makes every map cell using that tile
                // change at once, with no per-cell bookkeeping.
                if (this.gameTicks - this.lastCycleTime >= 300L) {
                    this.cycleIndex = (this.cycleIndex + 1) % this.cycleFrames.length;
                    this.tileFrames[this.cycleSlot] = this.cycleFrames[this.cycleIndex];
                    this.lastCycleTime = this.gameTicks;
                }

                this.centerView();
            }

            // The right soft key backs out: state 1 cancels the move choice and puts the cursor
            // back on the unit, and state 6 returns to the previous state and reopens the action
            // popup.
            if (this.rightButtonShown && canvas.keyPressed(2048)) {
                if (this.state == 1) {
                    this.state = 0;
                    this.fillMap(this.moveMap, 0);
                    this.showMoveRange = false;
                    this.dimMap = false;
                    this.movePath = null;
                    this.cursorSprite.setSequence(cursorFrameIndexes[0]);
                    this.setCursorCell(this.selectedUnit.col, this.selectedUnit.row);
                    this.selectedUnit = null;
                } else if (this.state == 6) {
                    this.state = this.previousState;
                    this.showMoveRange = false;
                    this.popupMenu.open(8, 0, 40, null, 0);
                    this.cursorSprite.setSequence(cursorFrameIndexes[0]);
                    this.setCursorCell(this.selectedUnit.col, this.selectedUnit.row);
                }

                canvas.consumeKey(2048);
                this.rightButtonShown = false;
                this.leftButtonShown = false;
            }

            // Walking backwards lets dead sprites be removed without skipping the next one.
            for (int index = this.overlaySprites.size() - 1; index >= 0; --index) {
                Sprite sprite = (Sprite) this.overlaySprites.elementAt(index);
                sprite.update();
                if (!sprite.alive) {
                    this.overlaySprites.removeElement(sprite);
                }
            }

            // Effects queued by addSprite during this tick join the list only now, after the
            // update loop.
            int pendingCount = this.pendingSprites.size();

            for (int index = 0; index < pendingCount; ++index) {
                this.overlaySprites.addElement(this.pendingSprites.elementAt(index));
            }

            this.pendingSprites.removeAllElements();
        }

        // Windows tick last to first, the reverse of the order paint draws them, even when
        // hiddenFlag suppresses the map.
        for (int index = this.windows.size() - 1; index >= 0; --index) {
            ((Menu) this.windows.elementAt(index)).tick();
        }

        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Shows four sparks around the target and records it; 400 gameTicks later tick removes it and
     * creates a kind-10 unit for raiseOwner on its cell.
     */
    public void startRaise(Unit unit, byte owner) {
        this.raisedUnit = unit;
        this.raiseOwner = owner;
        // Sparks start 8 pixels out at each corner, with dx and dy signs pointing back toward the
        // unit; the top-left spark gets 1, 1.
        this.addSprite(this.sparkSprite, unit.x - 8, unit.y - 8, 1, 1, 3, 50);
        this.addSprite(this.sparkSprite, unit.x + 8, unit.y - 8, -1, 1, 3, 50);
        this.addSprite(this.sparkSprite, unit.x - 8, unit.y + 8, 1, -1, 3, 50);
        this.addSprite(this.sparkSprite, unit.x + 8, unit.y + 8, -1, -1, 3, 50);
        this.raiseStartTime = this.gameTicks;
    }

    /**
     * The view follows focusUnit while one is set, otherwise the cursor; the +12 aims at the
     * centre of the 24-pixel cell.
     */
    private void centerView() {
        if (this.focusUnit == null) {
            this.moveViewToward(this.cursorSprite.x + 12, this.cursorSprite.y + 12);
        } else {
            this.moveViewToward(this.focusUnit.x + 12, this.focusUnit.y + 12);
        }

    }

    /**
     * Also counts input locks: a unit adds one and null removes one, so calls must pair. A second
     * null in a row leaves inputLocks below zero, and the checks for inputLocks == 0 then keep
     * input and soft-key icons off.
     */
    public void setFocusUnit(Unit unit) {
        this.focusUnit = unit;
        if (unit == null) {
            --this.inputLocks;
        } else {
            ++this.inputLocks;
        }

    }

    /**
     * Compares clamped offsets, so a point near a map edge counts as reached once the view stops
     * at that edge.
     */
    public boolean isViewAt(int x, int y) {
        return this.viewX == this.clampViewX(x) && this.viewY == this.clampViewY(y);
    }

    public boolean isViewAtCell(int col, int row) {
        return this.isViewAt(col * 24 + 12, row * 24 + 12);
    }

    /**
     * Returns the offset added to map x when drawing so that x sits at the screen centre, limited
     * so no space shows past a map edge; a map narrower than the screen is centred. With
     * screenWidth 176, centerX 88 and a 480-pixel map, x 60 gives 28, clamped to 0, and x 470
     * gives -382, clamped to -304.
     */
    public int clampViewX(int x) {
        int offset;
        if (this.mapPixelWidth > GameText.screenWidth) {
            offset = (short) (GameText.centerX - x);
            if (offset > 0) {
                offset = 0;
            } else if (offset < GameText.screenWidth - this.mapPixelWidth) {
                offset = (short) (GameText.screenWidth - this.mapPixelWidth);
            }
        } else {
            offset = (GameText.screenWidth - this.mapPixelWidth) / 2;
        }

        return offset;
    }

    /**
     * The vertical counterpart of clampViewX, using screenHeight, centerY and mapPixelHeight.
     */
    public int clampViewY(int y) {
        int offset;
        if (this.mapPixelHeight > GameText.screenHeight) {
            offset = (short) (GameText.centerY - y);
            if (offset > 0) {
                offset = 0;
            } else if (offset < GameText.screenHeight - this.mapPixelHeight) {
                offset = (short) (GameText.screenHeight - this.mapPixelHeight);
            }
        } else {
            offset = (GameText.screenHeight - this.mapPixelHeight) / 2;
        }

        return offset;
    }

    /**
     * Jumps the view at once, where moveViewToward glides.
     */
    public void setViewAt(int x, int y) {
        this.viewX = (short) this.clampViewX(x);
        this.viewY = (short) this.clampViewY(y);
    }

    /**
     * Moves each axis a quarter of the remaining distance per tick, at least 1 and at most 8
     * pixels. A gap of -100 gives -25, limited to -8; a gap of -3 gives 0 by truncation, raised in
     * size to -1.
     */
    public void moveViewToward(int x, int y) {
        int targetX = this.clampViewX(x);
        int targetY = this.clampViewY(y);
        int deltaX = targetX - this.viewX;
        int deltaY = targetY - this.viewY;
        int step;
        if (deltaX != 0) {
            step = deltaX / 4;
            if (deltaX < 0) {
                if (step > -1) {
                    step = -1;
                } else if (step < -8) {
                    step = -8;
                }
            } else if (step < 1) {
                step = 1;
            } else if (step > 8) {
                step = 8;
            }

            this.viewX += step;
        }

        if (deltaY != 0) {
            step = deltaY / 4;
            if (deltaY < 0) {
                if (step > -1) {
                    step = -1;
                } else if (step < -8) {
                    step = -8;
                }
            } else if (step < 1) {
                step = 1;
            } else if (step > 8) {
                step = 8;
            }

            this.viewY += step;
        }

    }

    /**
     * Jumps the cursor sprite with no slide and refreshes the terrain panel; the view is not moved
     * and cursorMoved is not set.
     */
    public void setCursorCell(int col, int row) {
        this.cursorCol = (short) col;
        this.cursorRow = (short) row;
        this.cursorSprite.setPosition(col * 24, row * 24);
        this.terrainPanel.refresh();
    }

    /**
     * Draws only the visible cells. With viewX at -50, drawing starts at column 2, placed at x =
     * -2, because column 2 begins at pixel 48.
     */
    public void paintMap(Graphics g) {
        short firstCol = (short) (-this.viewX / 24);
        short firstRow = (short) (-this.viewY / 24);
        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        // One extra column or row is added when the screen size is not a multiple of 24, so a
        // partly visible cell at the far edge is drawn; both ends are then capped at the map's
        // last index.
        short lastCol = (short) (firstCol + GameText.screenWidth / 24);
        short lastRow = (short) (firstRow + GameText.screenHeight / 24);
        if (GameText.screenWidth % 24 != 0) {
            ++lastCol;
        }

        if (GameText.screenHeight % 24 != 0) {
            ++lastRow;
        }

        if (lastCol >= this.mapWidth) {
            lastCol = (short) (this.mapWidth - 1);
        }

        if (lastRow >= this.mapHeight) {
            lastRow = (short) (this.mapHeight - 1);
        }

        // A non-negative offset is a small centred map, drawn from column 0 at that offset; a
        // negative one leaves only the remainder within the first cell.
        int startX;
        if (this.viewX < 0) {
            startX = this.viewX % 24;
        } else {
            startX = this.viewX;
        }

        int y;
        if (this.viewY < 0) {
            y = this.viewY % 24;
        } else {
            y = this.viewY;
        }

        // When dimmed, the mask keeps only the red channel of the pulse colour for the range
        // borders.
        if (this.dimMap) {
            g.setColor(this.highlightColor & 16711680);
        } else {
            g.setColor(this.highlightColor);
        }

        for (short row = firstRow; row <= lastRow; ++row) {
            int x = startX;

            for (short col = firstCol; col <= lastCol; ++col) {
                byte tile = this.mapTiles[col][row];
                this.tileFrames[tile].draw(g, x, y);
                // Tiles of terrain 8 draw the next frame one cell higher. Rows are drawn top to
                // bottom, so that frame covers the row above rather than being painted over by it,
                // and any terrain-8 tile needs a following frame in tileFrames.
                if (this.tileTerrain[tile] == 8) {
                    this.tileFrames[tile + 1].draw(g, x, y - 24);
                }

                // Reachable cells get a 2-pixel edge on each side that faces an unreachable cell;
                // no edge is drawn along the map border.
                if (this.showMoveRange && this.moveMap[col][row] > 0) {
                    if (col > 0 && this.moveMap[col - 1][row] <= 0) {
                        g.fillRect(x, y, 2, 24);
                    }

                    if (col < this.mapWidth - 1 && this.moveMap[col + 1][row] <= 0) {
                        g.fillRect(x + 24 - 2, y, 2, 24);
                    }

                    if (row > 0 && this.moveMap[col][row - 1] <= 0) {
                        g.fillRect(x, y, 24, 2);
                    }

                    if (row < this.mapHeight - 1 && this.moveMap[col][row + 1] <= 0) {
                        g.fillRect(x, y + 24 - 2, 24, 2);
                    }
                }

                x += 24;
            }

            y += 24;
        }

    }

    /**
     * Black screen with text 24 centred, shown while a level or battle loads.
     */
    public void paintLoading(Graphics g) {
        g.setFont(GameText.font);
        g.setColor(0);
        g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
        g.setColor(16777215);
        g.drawString(GameText.text(24), GameText.screenWidth / 2, (GameText.screenHeight - GameText.font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * paintWipe grows the logo in phase 0, phase 1 covers it with white blocks, and phase 2 grows
     * the splash over a darkening background before drawing the prompt.
     */
    public void paintIntro(Graphics g) {
        if (this.introPhase == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, canvas.width, canvas.height);
            paintWipe(g, 0, this.wipeTimer, 15, 0, this.logoFrame, (canvas.width - this.logoFrame.width) / 2, (canvas.height - this.logoFrame.height) / 2, 0, 0);
        } else if (this.introPhase == 1) {
            paintWipe(g, 16777215, this.wipeTimer, 15, 0, null, (canvas.width - this.logoFrame.width) / 2, (canvas.height - this.logoFrame.height) / 2, this.logoFrame.width, this.logoFrame.height);
        } else if (this.introPhase == 2) {
            g.setColor(-16777216);
            g.fillRect(0, 0, canvas.width, canvas.height);
            if (this.wipeTimer >= 15) {
                // Minus binds tighter than the shift, so the free width is halved; vertically the
                // splash sits a third of the free space from the top.
                this.splashFrame.draw(g, canvas.width - this.splashFrame.width >> 1, (canvas.height - this.splashFrame.height) / 3);
                g.setColor(16777215);
                g.setFont(GameText.font);
                if (this.promptBlink && this.inputLocks == 0) {
                    g.drawString(GameText.text(25), GameText.centerX, GameText.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.TOP);
                }

                g.drawString(GameText.text(15), GameText.centerX, GameText.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                // The background loses 0x20 per channel for each fadeStep while 32 * fadeStep
                // stays within 255; fadeStep 7 gives 0x1F1F1F, and later steps skip the fill and
                // leave the black from above.
                if (32 * this.fadeStep <= 255) {
                    g.setColor(16777215 - 2105376 * this.fadeStep);
                    g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                } else {
                    g.setColor(16777215);
                }

                paintWipe(g, 16777215, this.wipeTimer, 15, 0, this.splashFrame, canvas.width - this.splashFrame.width >> 1, (canvas.height - this.splashFrame.height) / 3, 0, 0);
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
            }
        }

    }

    /**
     * Draws the battle view, the loading screen or the intro or map, then the windows and the
     * soft-key icons on top. The map is drawn only when hiddenFlag is 0 or a repaint was
     * requested.
     */
    public void paint(Graphics g) {
        if (this.screenMode == 2) {
            this.paintBattle(g);
            return;
        }

        if (this.loading) {
            this.paintLoading(g);
            return;
        }

        if (this.hiddenFlag == 0 || this.repaintFlag) {
            this.repaintFlag = false;
            if (this.wiping) {
                // A finished wipe shows the loading screen while the next level or the battle
                // loads, except in the ending, where the ending text replaces it.
                if (this.wipeTimer >= 15 && this.state != 11) {
                    this.paintLoading(g);
                } else {
                    paintWipe(g, 0, this.wipeTimer, 15, this.wipeDirection, null, 0, 0, GameText.screenWidth, GameText.screenHeight);
                }

                return;
            }

            if (this.screenMode == 0) {
                this.paintIntro(g);
            } else {
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                // A map smaller than the screen leaves margins, which are filled with black first.
                if (this.mapPixelWidth < GameText.screenWidth || this.mapPixelHeight < GameText.screenHeight) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                }

                this.paintMap(g);
                int unitCount = this.units.size();

                // Tombstones and all units except the selected one are drawn first; the selected
                // unit is drawn later, above the path, so it is not covered while it moves.
                for (int index = 0; index < unitCount; ++index) {
                    Unit unit = (Unit) this.units.elementAt(index);
                    if (unit.mode == 3) {
                        this.tombstoneFrame.draw(g, this.viewX + unit.x, this.viewY + unit.y);
                    } else if (unit != this.selectedUnit) {
                        unit.draw(g, this.viewX, this.viewY);
                    }
                }

                // Unit overlays are drawn in a second pass, so no unit image covers another unit's
                // overlay.
                unitCount = this.units.size();

                for (int index = 0; index < unitCount; ++index) {
                    ((Unit) this.units.elementAt(index)).drawOverlay(g, this.viewX, this.viewY);
                }

                // Each path cell gets a half-segment toward the previous cell and one toward the
                // next. reverse is true on the half toward the previous cell and false on the half
                // toward the next, so the dash phase runs the same way along the whole path.
                if (this.movePath != null) {
                    g.setColor(16777215);
                    short[][] path = new short[this.movePath.size()][];
                    this.movePath.copyInto(path);
                    int length = path.length;

                    for (int step = 0; step < length; ++step) {
                        int cellX = path[step][0] * 24 + this.viewX;
                        int cellY = path[step][1] * 24 + this.viewY;
                        int midX = cellX + 12;
                        int midY = cellY + 12;
                        short[] current = path[step];
                        short[] neighbour;
                        if (step != 0) {
                            neighbour = path[step - 1];
                            if (neighbour[0] == current[0] + 1) {
                                this.drawArrowPiece(g, midX, midY - this.pathHalfWidth, 12, 0, true);
                            } else if (neighbour[0] == current[0] - 1) {
                                this.drawArrowPiece(g, cellX, midY - this.pathHalfWidth, 12, 0, false);
                            } else if (neighbour[1] == current[1] + 1) {
                                this.drawArrowPiece(g, midX - this.pathHalfWidth, midY, 0, 12, true);
                            } else if (neighbour[1] == current[1] - 1) {
                                this.drawArrowPiece(g, midX - this.pathHalfWidth, cellY, 0, 12, false);
                            }
                        }

                        // The last cell gets the marker sprite instead of an outgoing half; the
                        // clip is reset first because drawArrowPiece leaves a narrow clip.
                        if (step == length - 1) {
                            g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                            this.attackSprite.draw(g, cellX - 1, cellY - 4);
                        } else {
                            neighbour = path[step + 1];
                            if (neighbour[0] == current[0] + 1) {
                                this.drawArrowPiece(g, midX, midY - this.pathHalfWidth, 12, 0, false);
                            } else if (neighbour[0] == current[0] - 1) {
                                this.drawArrowPiece(g, cellX, midY - this.pathHalfWidth, 12, 0, true);
                            } else if (neighbour[1] == current[1] + 1) {
                                this.drawArrowPiece(g, midX - this.pathHalfWidth, midY, 0, 12, false);
                            } else if (neighbour[1] == current[1] - 1) {
                                this.drawArrowPiece(g, midX - this.pathHalfWidth, cellY, 0, 12, true);
                            }
                        }
                    }
                }

                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                if (this.selectedUnit != null) {
                    this.selectedUnit.draw(g, this.viewX, this.viewY);
                    this.selectedUnit.drawOverlay(g, this.viewX, this.viewY);
                }

                if (this.cursorVisible) {
                    this.cursorSprite.draw(g, this.viewX - 1, this.viewY - 1);
                }

                // The ending screen covers the whole map with black and text 23; setColor uses
                // only the low 24 bits, so -16777216 is black and -1 is white.
                if (this.state == 11 && !this.wiping) {
                    String message = GameText.text(23);
                    g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                    g.setFont(GameText.font);
                    g.setColor(-16777216);
                    g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                    int textY = GameText.centerY - GameText.font.getHeight() / 2;
                    g.setColor(-1);
                    g.drawString(message, GameText.centerX, textY, Graphics.HCENTER | Graphics.TOP);
                }

                for (int index = 0; index < this.overlaySprites.size(); ++index) {
                    ((Sprite) this.overlaySprites.elementAt(index)).draw(g, this.viewX, this.viewY);
                }
            }
        }

        for (int index = 0; index < this.windows.size(); ++index) {
            ((Menu) this.windows.elementAt(index)).paint(g);
        }

        // The soft-key icons are hidden while any input lock is held; frame 1 is the right key and
        // frame 0 the left.
        if (this.inputLocks == 0) {
            if (this.rightButtonShown) {
                this.buttonSprite.setFrame(1);
                this.buttonSprite.draw(g, GameText.screenWidth - this.buttonSprite.width(), GameText.screenHeight - this.buttonSprite.height());
            }

            if (this.leftButtonShown) {
                this.buttonSprite.setFrame(0);
                this.buttonSprite.draw(g, 0, GameText.screenHeight - this.buttonSprite.height());
            }
        }

    }

    /**
     * Draws a dashed half-segment of the path, clipped to its rectangle: dashes of 10 pixels with
     * 2-pixel gaps. With animFrame 3 and no reverse the first dash spans -9 to 1 and the second 3
     * to 13, both clipped to 0 to 12.
     */
    public void drawArrowPiece(Graphics g, int x, int y, int width, int height, boolean reverse) {
        int gap = 2;
        int dash = 12 - gap;
        int phase = this.animFrame;
        if (reverse) {
            phase = 12 - phase;
        }

        // A 12-pixel segment gives 1 + 12 / 12 = 2 pieces, enough with the phase offset to cover
        // it.
        int pieces = 1;
        if (width != 0) {
            pieces += width / (dash + gap);
            g.setClip(x, y, width, this.pathWidth);
        } else if (height != 0) {
            pieces += height / (dash + gap);
            g.setClip(x, y, this.pathWidth, height);
        }

        // Starting one period back lets the first dash enter from outside the clip, so the dashes
        // slide as the phase advances.
        int offset = phase - dash - gap;

        for (int piece = 0; piece < pieces; ++piece) {
            if (width != 0) {
                g.fillRect(x + offset, y, dash, this.pathWidth);
            } else if (height != 0) {
                g.fillRect(x, y + offset, this.pathWidth, dash);
            }

            offset += dash + gap;
            if (width != 0) {
                if (offset >= width) {
                    break;
                }
            } else if (height != 0 && offset >= height) {
                break;
            }
        }

    }

    /**
     * which 0 finds a live unit and which 1 a tombstone (mode 3) on the cell; the first match in
     * list order wins, and any other value of which returns null.
     */
    public Unit findUnitAt(int col, int row, byte which) {
        int count = this.units.size();

        for (int index = 0; index < count; ++index) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (col == unit.col && row == unit.row) {
                if (which == 0) {
                    if (unit.mode != 3) {
                        return unit;
                    }
                } else if (which == 1 && unit.mode == 3) {
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * Looks up the terrain index of the tile on the cell; the cell must lie inside the map.
     */
    public byte terrainAt(int col, int row) {
        return this.tileTerrain[this.mapTiles[col][row]];
    }

    /**
     * The terrain defence bonus from terrainDefense. Units with ability 2 get +2 on terrain 5.
     */
    public int defenseBonus(byte terrain, Unit unit) {
        // The terrain index must be 0 to 8, the length of terrainDefense.
        int bonus = terrainDefense[terrain];
        if (unit.hasAbility((short) 2) && terrain == 5) {
            bonus += 2;
        }

        return bonus;
    }

    /**
     * Advances the turn: tombstones three turns old are removed, other units return to mode 0, the
     * new owner's units on its own buildings heal, its buildings pay income, and the cursors swap.
     * A player left without live units is skipped by calling nextTurn again, which counts one more
     * turn.
     */
    public void nextTurn() {
        ++this.turnCounter;
        this.currentTurnIndex = (byte) ((this.currentTurnIndex + 1) % this.turnOwners.length);
        this.currentOwner = this.turnOwners[this.currentTurnIndex];

        // The list is walked backwards so removing a tombstone does not skip the next unit.
        for (int index = this.units.size() - 1; index >= 0; --index) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit.mode == 3) {
                // lastTurn is set to turnCounter when the unit dies, so a unit that died on turn 5
                // is removed when the counter reaches 8.
                if (this.turnCounter - unit.lastTurn >= 3) {
                    this.units.removeElement(unit);
                }
            } else {
                // Every live unit of both owners is reset to mode 0 at each turn change, which is
                // why countUnits with mode 0 at the end counts all live units of the new owner.
                unit.mode = 0;
                if (this.currentOwner == unit.owner && this.isCityOf(unit.col, unit.row, unit.owner)) {
                    unit.hp += 2;
                    if (unit.hp > 10) {
                        unit.hp = 10;
                    }
                }

                // Status 1 is lifted from the units of the owner who is not about to play.
                if (this.currentOwner != unit.owner) {
                    unit.removeStatus((byte) 1);
                }
            }
        }

        // Income scans every cell: 30 per owned terrain-7 building and 50 per owned terrain-8
        // building; three and one of them give 140.
        for (int col = 0; col < this.mapTiles.length; ++col) {
            for (int row = 0; row < this.mapTiles[col].length; ++row) {
                if (this.isCityOf(col, row, this.currentOwner)) {
                    if (this.terrainAt(col, row) == 7) {
                        this.gold[this.currentTurnIndex] += 30;
                    } else if (this.terrainAt(col, row) == 8) {
                        this.gold[this.currentTurnIndex] += 50;
                    }
                }
            }
        }

        // The live cursor goes to the player who just finished, and the new player's saved cell
        // becomes the cursor.
        short col = this.cursorCol;
        short row = this.cursorRow;
        this.setCursorCell(this.otherCursorCol, this.otherCursorRow);
        this.otherCursorCol = col;
        this.otherCursorRow = row;
        this.cursorMoved = true;
        if (this.countUnits(-1, 0, this.currentOwner) <= 0) {
            this.nextTurn();
        }

    }

    /**
     * True for a unit with ability 8 on a terrain-7 building, or ability 16 on a terrain-8
     * building, that its owner does not hold; neutral and enemy buildings both qualify. The checks
     * read the cell under the unit.
     */
    public boolean canOccupy(int col, int row, Unit unit) {
        if (unit.hasAbility((short) 8) && this.terrainAt(unit.col, unit.row) == 7 && !this.isCityOf(unit.col, unit.row, unit.owner)) {
            return true;
        } else {
            return unit.hasAbility((short) 16) && this.terrainAt(unit.col, unit.row) == 8 && !this.isCityOf(unit.col, unit.row, unit.owner);
        }
    }

    // Building tiles come in groups of three per owner, neutral ones first
    public void markCityOwner(int col, int row, int owner) {
        // With T as tileCount, a building of type 1 in the neutral group is tile T+1; owner 0
        // makes it T+3+1 = T+4 and owner 1 makes it T+7. Plain tiles are left as they are.
        if (this.mapTiles[col][row] >= this.tileCount) {
            this.mapTiles[col][row] = (byte) (this.tileCount + (owner + 1) * 3 + (this.mapTiles[col][row] - this.tileCount) % 3);
        }

    }

    /**
     * Tiles T to T+2 give -1 (neutral), T+3 to T+5 give 0 and T+6 to T+8 give 1. Plain tiles also
     * give -1, so -1 alone does not show whether a cell is a building.
     */
    public int cityOwnerAt(int col, int row) {
        return this.mapTiles[col][row] >= this.tileCount ? (this.mapTiles[col][row] - this.tileCount) / 3 - 1 : -1;
    }

    /**
     * Because plain tiles report -1, asking about owner -1 is true for neutral buildings and for
     * every plain cell.
     */
    public boolean isCityOf(int col, int row, int owner) {
        return this.cityOwnerAt(col, row) == owner;
    }

    /**
     * kind and mode take -1 as "any"; owner must match exactly, and tombstones count unless mode
     * excludes them.
     */
    public int countUnits(int kind, int mode, byte owner) {
        return this.unitsOf(kind, mode, owner).length;
    }

    /**
     * Collects matching units in list order into a new array, empty when none match.
     */
    public Unit[] unitsOf(int kind, int mode, byte owner) {
        Vector found = new Vector();
        int count = this.units.size();

        for (int index = 0; index < count; ++index) {
            Unit unit = (Unit) this.units.elementAt(index);
            if ((kind == -1 || unit.kind == kind) && (mode == -1 || mode == unit.mode) && unit.owner == owner) {
                found.addElement(unit);
            }
        }

        Unit[] result = new Unit[found.size()];
        found.copyInto(result);
        return result;
    }

    // Screen transition: a 4x4 grid of blocks that grow (or shrink) in staggered columns
    public static void paintWipe(Graphics g, int color, int step, int steps, int direction, Frame frame, int x, int y, int width, int height) {
        int blockWidth;
        int blockHeight;
        if (frame != null) {
            blockWidth = frame.width / 4 + 1;
            blockHeight = frame.height / 4 + 1;
        } else {
            blockWidth = width / 4 + 1;
            blockHeight = height / 4 + 1;
        }

        // Columns start two steps apart and each takes steps - 6 steps to complete; with 15 steps
        // the last column starts at step 6 and completes at step 15. At step 5, column 1 has
        // progress 3 of 9, a third of a block.
        int span = steps - 6;
        g.setColor(color);

        for (int column = 0; column < 4; ++column) {
            // A column that has not started yet has zero progress and draws blocks of zero size.
            int progress = step - column * 2;
            if (progress < 0) {
                progress = 0;
            }

            int partHeight;
            int partWidth;
            if (progress >= span) {
                partHeight = blockHeight;
                partWidth = blockWidth;
            } else {
                partWidth = blockWidth * progress / span;
                partHeight = blockHeight * progress / span;
            }

            // Direction 1 shrinks the blocks instead, as in the opening of the battle view.
            if (direction == 1) {
                partWidth = blockWidth - partWidth;
                partHeight = blockHeight - partHeight;
            }

            int insetX = (blockWidth - partWidth) / 2;
            int insetY = (blockHeight - partHeight) / 2;
            int blockX = column * blockWidth + insetX + x;

            for (int line = 0; line < 4; ++line) {
                int blockY = line * blockHeight + insetY + y;
                // Without a frame each block is filled with color; with a frame the block becomes
                // a clip window and the frame is drawn through it, so the picture appears block by
                // block.
                if (frame == null) {
                    g.fillRect(blockX, blockY, partWidth, partHeight);
                } else {
                    g.setClip(blockX, blockY, partWidth, partHeight);
                    frame.draw(g, x, y);
                }
            }
        }

    }

    /**
     * A unit can be bought when its cost is positive and affordable, and at least one of the four
     * cells next to the current owner's kind-9 unit is free. This needs kings[currentOwner] to
     * be set.
     */
    public boolean canBuy(int kind) {
        // The free-cell check looks at the four cells next to the kind-9 unit of currentOwner, the
        // player whose gold the cost is compared with.
        short col = this.kings[this.currentOwner].col;
        short row = this.kings[this.currentOwner].row;
        return Unit.unitCosts[kind] <= this.gold[this.currentTurnIndex] && Unit.unitCosts[kind] > 0 && (col > 0 && this.findUnitAt(col - 1, row, (byte) 0) == null || col < this.mapWidth - 1 && this.findUnitAt(col + 1, row, (byte) 0) == null || row > 0 && this.findUnitAt(col, row - 1, (byte) 0) == null || row < this.mapHeight - 1 && this.findUnitAt(col, row + 1, (byte) 0) == null);
    }

    /**
     * A small state machine in pendingAction: 0 picks the next unit and its best move, 3 plays the
     * move in moveStage steps, 2 waits for the move to end, 4 acts after it, 5 waits 500 gameTicks
     * before an attack or raise, 6 waits after a fight and 7 waits for a raise to finish.
     */
    public void aiStep() throws Exception {
        if (this.pendingAction == 4) {
            // With nothing chosen to attack or raise, the unit occupies if it can, then its turn
            // ends and the next tick picks another unit.
            if (this.unitToAttack == null && this.unitToRaise == null) {
                if (this.canOccupy(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit)) {
                    this.markCityOwner(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit.owner);
                    Menu.show(this, null, GameText.text(38), 1000, true);
                    GameText.playSound(-1, 1);
                    this.state = 9;
                    this.messageStartTime = this.gameTicks;
                } else {
                    this.state = 0;
                }

                this.selectedUnit.finishTurn();
                this.selectedUnit = null;
                this.pendingAction = 0;
            } else {
                this.pendingAction = 5;
                this.selectedUnit.markRangeFrom(this.moveMap, this.selectedUnit.col, this.selectedUnit.row);
                this.dimMap = true;
                this.showMoveRange = true;
                this.actionStartTime = this.gameTicks;
                if (this.unitToAttack != null) {
                    this.cursorSprite.setSequence(cursorFrameIndexes[1]);
                    this.setCursorCell(this.unitToAttack.col, this.unitToAttack.row);
                } else if (this.unitToRaise != null) {
                    this.setCursorCell(this.unitToRaise.col, this.unitToRaise.row);
                }
            }

            this.cursorVisible = true;
        } else if (this.pendingAction == 5) {
            if (this.gameTicks - this.actionStartTime >= 500L) {
                if (this.unitToAttack != null) {
                    // pendingAction stays 5 here; startAttack changes state or starts a wipe, so
                    // aiStep is not reached again until finishBattle sets pendingAction 6.
                    this.startAttack(this.selectedUnit, this.unitToAttack);
                } else if (this.unitToRaise != null) {
                    this.startRaise(this.unitToRaise, this.currentOwner);
                    this.unitToRaise = null;
                    this.pendingAction = 7;
                    this.selectedUnit.finishTurn();
                }

                this.showMoveRange = false;
                this.dimMap = false;
            }
        } else if (this.pendingAction == 7) {
            if (this.raisedUnit == null) {
                this.pendingAction = 0;
                this.state = 0;
            }
        } else if (this.pendingAction == 6) {
            if (this.gameTicks - this.actionStartTime >= 1000L) {
                this.unitToAttack = null;
                this.pendingAction = 0;
                this.state = 0;
            }
        } else {
            // pendingAction 2 waits for onUnitDone, which sets 4 when the moved unit finishes.
            if (this.pendingAction == 2) {
                return;
            }

            if (this.pendingAction == 3) {
                // The move plays in stages: wait until the view is centred on the unit, 400
                // gameTicks later show its range, 300 later jump the cursor to the destination and
                // draw the path, and 300 later start the move.
                if (this.moveStage == 0) {
                    if (this.isViewAt(this.selectedUnit.x + 12, this.selectedUnit.y + 12)) {
                        this.moveStage = 1;
                        this.actionStartTime = this.gameTicks;
                    }
                } else if (this.moveStage == 1) {
                    if (this.gameTicks - this.actionStartTime >= 400L) {
                        this.showMoveRange = true;
                        this.moveStage = 2;
                        this.state = 1;
                        this.actionStartTime = this.gameTicks;
                    }
                } else if (this.moveStage == 2) {
                    if (this.gameTicks - this.actionStartTime >= 300L) {
                        this.cursorCol = (short) this.destinationCol;
                        this.cursorRow = (short) this.destinationRow;
                        this.cursorSprite.setPosition(this.destinationCol * 24, this.destinationRow * 24);
                        this.movePath = this.selectedUnit.pathTo(this.selectedUnit.col, this.selectedUnit.row, this.cursorCol, this.cursorRow);
                        this.moveStage = 3;
                        this.actionStartTime = this.gameTicks;
                    }
                } else if (this.moveStage == 3 && this.gameTicks - this.actionStartTime >= 300L) {
                    this.movePath = null;
                    this.selectedUnit.moveTo(this.destinationCol, this.destinationRow);
                    this.pendingAction = 2;
                    this.moveStage = 0;
                    this.state = 2;
                }

                return;
            }

            // Picks the first unit in list order that belongs to the current owner and is neither
            // in mode 2 nor a tombstone; when none is left the turn ends below.
            int count = this.units.size();

            for (int index = 0; index < count; ++index) {
                Unit unit = (Unit) this.units.elementAt(index);
                if (unit.owner == this.currentOwner && unit.mode != 2 && unit.mode != 3) {
                    // The kind-9 unit is skipped while its owner has any other unit in mode 0, so
                    // it acts last.
                    if (unit.kind == 9) {
                        if (this.countUnits(-1, 0, this.currentOwner) != 1) {
                            continue;
                        }

                        // Standing on its own terrain-8 building, it buys first: a kind-0 unit
                        // while fewer than two exist, otherwise a random kind from 1 to 10 that it
                        // has none of, or that costs 600 or more, and can afford. The bought unit
                        // takes this pass, and the kind-9 unit is met again on a later one.
                        if (this.terrainAt(unit.col, unit.row) == 8 && this.isCityOf(unit.col, unit.row, this.currentOwner)) {
                            if (this.countUnits(0, -1, this.currentOwner) < 2 && this.canBuy(0)) {
                                unit = this.buyUnit(0, unit.col, unit.row);
                            } else {
                                int options = 0;
                                byte[] kinds = new byte[11];

                                for (byte kind = 1; kind < 11; ++kind) {
                                    if ((this.countUnits(kind, -1, this.currentOwner) < 1 || Unit.unitCosts[kind] >= 600) && this.canBuy(kind)) {
                                        kinds[options] = kind;
                                        ++options;
                                    }
                                }

                                if (options > 0) {
                                    unit = this.buyUnit(kinds[Math.abs(GameText.random.nextInt()) % options], unit.col, unit.row);
                                }
                            }
                        }
                    }

                    // The focus lock taken here is released by onUnitDone when the move ends.
                    this.setCursorCell(unit.col, unit.row);
                    this.setFocusUnit(unit);
                    this.selectedUnit = unit;
                    this.cursorVisible = true;
                    this.fillMap(this.moveMap, 0);
                    this.selectedUnit.markMoves(this.moveMap);
                    this.showMoveRange = false;
                    // ownSoldiers holds the owner's kind-0 units for the spacing term in
                    // scoreMove.
                    this.ownSoldiers = this.unitsOf(0, -1, this.currentOwner);
                    // targetCol and targetRow become the nearest qualifying terrain-7 building by
                    // Manhattan distance; targetCol stays -1 when none qualifies, and scoreMove
                    // then skips its distance terms.
                    int nearest = 666;
                    this.targetCol = -1;

                    for (int building = 0; building < this.buildingCells.length; ++building) {
                        byte buildingCol = this.buildingCells[building][0];
                        byte buildingRow = this.buildingCells[building][1];
                        if (this.terrainAt(buildingCol, buildingRow) == 7) {
                            boolean owned = this.isCityOf(buildingCol, buildingRow, unit.owner);
                            // Kind 0 heads for buildings it does not hold, other kinds for ones it
                            // holds; in level 2 any terrain-7 building counts.
                            if (this.currentLevel == 2 || unit.kind == 0 && !owned || unit.kind != 0 && owned) {
                                int distance = Math.abs(buildingCol - unit.col) + Math.abs(buildingRow - unit.row);
                                if (distance < nearest) {
                                    nearest = distance;
                                    this.targetCol = buildingCol;
                                    this.targetRow = buildingRow;
                                }
                            }
                        }
                    }

                    // Set before scoring, so the next tick starts the move through moveStage 0.
                    this.pendingAction = 3;
                    // Every reachable cell that is empty or holds the unit is scored three ways:
                    // attacking each target from there, raising each raise target (ability 32) and
                    // simply ending there. Only a score above the best so far wins, so ties keep
                    // the earlier cell in column-major order and a cell scoring 0 or less is never
                    // chosen.
                    int bestScore = 0;
                    int width = this.moveMap.length;

                    for (int col = 0; col < width; ++col) {
                        int height = this.moveMap[col].length;

                        for (int row = 0; row < height; ++row) {
                            Unit occupant = this.findUnitAt(col, row, (byte) 0);
                            if (this.moveMap[col][row] > 0 && (occupant == null || occupant == unit)) {
                                // A unit with ability 512 considers attacks only from its own
                                // cell, without moving.
                                if (!unit.hasAbility((short) 512) || occupant == unit) {
                                    Unit[] targets = unit.targetsAt(col, row, (byte) 0);

                                    for (int target = 0; target < targets.length; ++target) {
                                        int score = this.scoreMove(unit, col, row, targets[target], null);
                                        if (score > bestScore) {
                                            this.unitToAttack = targets[target];
                                            this.unitToRaise = null;
                                            bestScore = score;
                                            this.destinationCol = col;
                                            this.destinationRow = row;
                                        }
                                    }
                                }

                                if (unit.hasAbility((short) 32)) {
                                    this.targetUnits = unit.targetsAt(col, row, (byte) 1);

                                    for (int target = 0; target < this.targetUnits.length; ++target) {
                                        int score = this.scoreMove(unit, col, row, null, this.targetUnits[target]);
                                        if (score > bestScore) {
                                            this.unitToRaise = this.targetUnits[target];
                                            this.unitToAttack = null;
                                            bestScore = score;
                                            this.destinationCol = col;
                                            this.destinationRow = row;
                                        }
                                    }
                                }

                                int score = this.scoreMove(unit, col, row, null, null);
                                if (score > bestScore) {
                                    this.unitToAttack = null;
                                    this.unitToRaise = null;
                                    bestScore = score;
                                    this.destinationCol = col;
                                    this.destinationRow = row;
                                }
                            }
                        }
                    }

                    return;
                }
            }

            this.ownSoldiers = null;
            Menu.show(this, null, GameText.text(39), 1000, true);
            this.state = 8;
            this.messageStartTime = this.gameTicks;
        }

    }

    // Heuristic value of ending the computer player's move on the given cell
    public int scoreMove(Unit unit, int col, int row, Unit attackTarget, Unit raiseTarget) {
        // Scores are summed: a kind-specific part, the attack outcome, terrain defence, nearness
        // to the enemy kind-9 unit, healing, the way back to a building when weak, the level 2
        // goal and a bonus for distance covered.
        int score = 0;
        switch (unit.kind) {
            // Kind 0 is drawn toward its target building by the square of closeness, gets 5 for
            // cheap terrain, is pushed apart from other soldiers and gets 200 for ending on an
            // enemy or neutral terrain-7 building without attacking.
            case 0: {
                if (this.kings[unit.owner] != null && this.targetCol != -1) {
                    int closeness = this.mapWidth - Math.abs(this.targetCol - col) + this.mapHeight - Math.abs(this.targetRow - row);
                    score += closeness * closeness;
                }

                if (terrainMoveCosts[this.terrainAt(col, row)] <= 1) {
                    score += 5;
                }

                // spread is the signed sum of the column and row differences, squared, so offsets
                // of 3 and -3 cancel to 0.
                for (int index = 0; index < this.ownSoldiers.length; ++index) {
                    if (this.ownSoldiers[index] != unit) {
                        int spread = this.ownSoldiers[index].col - col + (this.ownSoldiers[index].row - row);
                        score += spread * spread;
                    }
                }

                if (this.terrainAt(col, row) == 7 && !this.isCityOf(col, row, unit.owner) && attackTarget == null) {
                    score += 200;
                }
                break;
            }
            case 3: {
                if (raiseTarget != null) {
                    score += 100;
                }
                break;
            }
            case 9: {
                if (col == unit.col && row == unit.row) {
                    score += 200;
                }
                break;
            }
            default:
                break;
        }

        // An attack the target cannot answer is worth twice the damage; otherwise damage minus the
        // counter-damage plus 10 minus the target's hp, so weaker targets score higher. A kind-9
        // target adds 10 more.
        if (attackTarget != null) {
            if (!attackTarget.canStrikeBack(unit, col, row)) {
                score += unit.damageAt(col, row) * 2;
            } else {
                score += unit.damageAt(col, row) - attackTarget.damageAt(col, row) + 10 - attackTarget.hp;
            }

            if (attackTarget.kind == 9) {
                score += 10;
            }
        }

        // Terrain defence counts double, including the +2 that defenseBonus gives ability 2 on
        // terrain 5.
        int total = score + this.defenseBonus(this.terrainAt(col, row), unit) * 2;

        // Only the first other player with a kind-9 unit counts. On a 15x15 map, a cell 2 columns
        // and 2 rows from it adds (13 + 13) * 2 = 52.
        for (int player = 0; player < this.kings.length; ++player) {
            if (player != this.currentTurnIndex && this.kings[player] != null) {
                total += (this.mapWidth - Math.abs(col - this.kings[player].col) + this.mapHeight - Math.abs(row - this.kings[player].row)) * 2;
                break;
            }
        }

        // An owned terrain-7 building adds twice the missing hp, so a unit at 4 hp gets 12.
        if (this.terrainAt(col, row) == 7 && this.isCityOf(col, row, unit.owner)) {
            total += (10 - unit.hp) * 2;
        }

        // Below 5 hp, units other than kind 0 also weigh nearness to the target building.
        if (unit.hp < 5 && unit.kind != 0 && this.targetCol != -1) {
            int closeness = this.mapWidth - Math.abs(this.targetCol - col) + this.mapHeight - Math.abs(this.targetRow - row);
            total += closeness * closeness;
        }

        // Level 2 rewards getting within 1 column and 3 rows of the target building; inside that
        // box both distances count as 0.
        if (this.currentLevel == 2 && this.targetCol != -1) {
            int distanceX = Math.abs(this.targetCol - col) - 1;
            int distanceY = Math.abs(this.targetRow - row) - 3;
            if (distanceX < 0) {
                distanceX = 0;
            }

            if (distanceY < 0) {
                distanceY = 0;
            }

            int closeness = this.mapWidth - distanceX * 2 + this.mapHeight - distanceY * 2;
            total += closeness * closeness;
        }

        // Distance moved adds 10 * distance / (moveRanges[kind] - 1); moving 4 cells with a range
        // of 5 adds 10.
        return total + 10 * (Math.abs(col - unit.col) + Math.abs(row - unit.row)) / (Unit.moveRanges[unit.kind] - 1);
    }

    /**
     * Waits are measured in gameTicks, so 500 is ten ticks.
     */
    public void scriptWait(int ticks) {
        this.scriptWaiting = true;
        this.waitTicks = ticks;
        this.waitStart = this.gameTicks;
    }

    /**
     * true unpauses and false pauses. Each pause must be matched by a resume, because pauseDepth
     * and inputLocks count them.
     */
    public void setRunning(boolean running) {
        if (running) {
            this.paused = false;
            this.pauseDepth--;
            --this.inputLocks;
        } else {
            // While paused, onUnitDone returns early, so units the script moves open no popup and
            // set no AI action.
            this.paused = true;
            this.pauseDepth++;
            ++this.inputLocks;
        }

    }

    /**
     * Runs once per tick before the map update. A pending wait, an open script window or a camera
     * target queued by scriptMoveTo holds the script; otherwise the level's switch acts on
     * scriptStep, and most cases advance it by one. gameWin sets scriptStep to -1, which matches
     * no case.
     */
    public void runScript() {
        // The wait is a gameTicks interval; nothing else in the script runs until it has passed.
        if (this.scriptWaiting) {
            if (this.gameTicks - this.waitStart < this.waitTicks) {
                return;
            }

            this.scriptWaiting = false;
        }

        // Once gameOver has run, the only thing left is to start the ending fade (state 11) on
        // the first step.
        if (this.gameEnded) {
            // gameOver resets scriptStep to 0 and waits 800 gameTicks, so this fires once, 16
            // ticks after the loss or final scene.
            if (this.scriptStep == 0) {
                this.wiping = true;
                this.wipeTimer = 0;
                this.state = 11;
                this.scriptStep = 1;
            }

            return;
        }

        // Skirmish has no script: the match ends as soon as either kind-9 unit becomes a
        // tombstone, so both kings entries must exist.
        if (this.gameMode == 1) {
            if (this.kings[0].mode == 3 || this.kings[1].mode == 3) {
                this.gameOver();
            }

            return;
        }

        // Story levels open the intro window built by loadLevel at step 0, then run their own
        // steps.
        if (this.screenMode == 1 && this.gameMode == 0) {
            if (this.scriptStep == 0) {
                this.kings[0].label = GameText.text(43);
                this.scriptMenu.open(0, 0, 0, null, 0);
                ++this.scriptStep;
            }

            // Steps resume only when the script window reports Menu state 3; the window is then
            // dropped and its sound stopped.
            if (this.scriptMenu != null) {
                if (this.scriptMenu.state != 3) {
                    return;
                }

                this.scriptMenu = null;
                GameText.stopSound();
            } else if (this.queuedCol != -1) {
                if (!this.isViewAtCell(this.queuedCol, this.queuedRow)) {
                    return;
                }

                this.queuedCol = -1;
                this.queuedRow = -1;
            }

            // Losing owner 0's kind-9 unit ends any story level.
            if (this.state != 11 && this.kings[0].mode == 3) {
                this.gameOver();
                return;
            }

            // Level 0 is a guided tutorial: it shows hints, then waits for the player to move,
            // attack and end turns before an enemy appears and the goal is to hold cell 8,9.
            if (this.currentLevel == 0) {
                switch (this.scriptStep) {
                    // The tutorial starts with no gold, and the camera goes to cell 8,9.
                    case 1:
                        this.gold[0] = 0;
                        this.scriptMoveTo(8, 9);
                        ++this.scriptStep;
                        break;
                    case 2:
                        this.scriptWait(500);
                        ++this.scriptStep;
                        break;
                    case 3:
                        this.scriptMenu = Menu.showHint(this, GameText.text(111), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 4:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 5:
                        this.scriptWait(500);
                        ++this.scriptStep;
                        break;
                    case 6:
                        this.scriptMenu = Menu.showHint(this, GameText.text(112), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 7:
                        this.scriptMenu = Menu.showHint(this, GameText.text(113), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 8:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        ++this.scriptStep;
                        break;
                    // Play resumes only after the objective window has closed; event 0 then shows
                    // its hint.
                    case 9:
                        if (this.messageMenu == null) {
                            this.setRunning(true);
                            this.scriptEvent = 0;
                            ++this.scriptStep;
                        }
                        break;
                    case 10:
                        if (this.state == 1) {
                            this.scriptEvent = 1;
                            ++this.scriptStep;
                        }
                        break;
                    // lastMovedUnit is cleared at the end of every story pass, so one move can
                    // advance only one of these steps.
                    case 11:
                        if (this.lastMovedUnit != null) {
                            this.scriptEvent = 2;
                            ++this.scriptStep;
                        }
                        break;
                    case 12:
                        if (this.lastMovedUnit != null) {
                            this.scriptEvent = 3;
                            ++this.scriptStep;
                        }
                        break;
                    // Three owner-0 units in mode 2 fire event 4; otherwise reaching turn 1 skips
                    // the step without a hint.
                    case 13:
                        if (this.countUnits(-1, 2, (byte) 0) >= 3) {
                            this.scriptEvent = 4;
                            ++this.scriptStep;
                            break;
                        }

                        if (this.turnCounter >= 1) {
                            ++this.scriptStep;
                        }
                        break;
                    case 14:
                        if (this.turnCounter >= 2) {
                            this.scriptEvent = 5;
                            ++this.scriptStep;
                        }
                        break;
                    // Once a moved unit reaches column 4 and row 7 or beyond, an enemy kind-0 unit
                    // appears on cell 5,8; the spark at pixel 120,192 is that cell times 24.
                    case 15:
                        if (this.lastMovedUnit != null && this.lastMovedUnit.col >= 4 && this.lastMovedUnit.row >= 7) {
                            Unit.create((byte) 0, (byte) 1, 5, 8);
                            this.addSprite(this.sparkSprite, 120, 192, 0, 0, 2, 50);
                            this.setRunning(false);
                            this.scriptWait(1000);
                            ++this.scriptStep;
                        }
                        break;
                    case 16:
                        this.scriptMenu = Menu.showHint(this, GameText.text(114), (byte) 2, (byte) 4);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    case 17:
                        this.scriptEvent = 6;
                        ++this.scriptStep;
                        break;
                    case 18:
                        if (this.state == 1 && this.currentOwner == 0) {
                            this.scriptEvent = 7;
                            ++this.scriptStep;
                        }
                        break;
                    // Win once cell 8,9 belongs to owner 0 and play is back in state 0.
                    case 19:
                        if (this.isCityOf(8, 9, 0) && this.state == 0) {
                            this.scriptWait(500);
                            ++this.scriptStep;
                        }
                        break;
                    case 20:
                        this.gameWin();
                        break;
                    default:
                        break;
                }

                // A single owner-0 tombstone ends the tutorial as a loss, checked on every pass.
                if (this.countUnits(-1, 3, (byte) 0) == 1) {
                    this.gameOver();
                }
            } else if (this.currentLevel == 1) {
                switch (this.scriptStep) {
                    case 1:
                        this.gold[0] = 0;
                        this.unitLimit = 2;
                        this.scriptMoveTo(9, 12);
                        break;
                    case 2:
                        this.scriptMenu = Menu.showHint(this, GameText.text(115), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 3:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 4:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    case 5:
                        if (this.messageMenu == null) {
                            this.scriptEvent = 9;
                            ++this.scriptStep;
                        }
                        break;
                    // Event 10 fires when either building is held, event 11 when both are.
                    case 6:
                        if (!this.isCityOf(9, 12, 0) && !this.isCityOf(11, 13, 0)) {
                            break;
                        }

                        this.scriptEvent = 10;
                        ++this.scriptStep;
                        break;
                    case 7:
                        if (this.isCityOf(9, 12, 0) && this.isCityOf(11, 13, 0)) {
                            this.scriptEvent = 11;
                            this.setRunning(false);
                            ++this.scriptStep;
                        }
                        break;
                    case 8:
                        this.scriptMoveTo(12, 1);
                        break;
                    case 9:
                        this.scriptMenu = Menu.showHint(this, GameText.text(116), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 10:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 11:
                        this.scriptMenu = Menu.showHint(this, GameText.text(117), (byte) 0, (byte) 4);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    // Once the kind-9 unit reaches column 11 or more and row 4 or less while in
                    // mode 2, the camera goes to 12,1 and play pauses for the scene.
                    case 12:
                        if (this.kings[0].col >= 11 && this.kings[0].row <= 4 && this.kings[0].mode == 2) {
                            this.scriptMoveTo(12, 1);
                            this.setRunning(false);
                        }
                        break;
                    // Three enemy kind-5 units appear and an owner-0 kind-2 unit walks in;
                    // markMoves fills moveMap first because moveTo follows it.
                    case 13: {
                        Unit.create((byte) 5, (byte) 1, 4, 0);
                        Unit.create((byte) 5, (byte) 1, 1, 1);
                        Unit.create((byte) 5, (byte) 1, 1, 5);
                        Unit ally = Unit.create((byte) 2, (byte) 0, 12, 1);
                        this.setFocusUnit(ally);
                        ally.markMoves(this.moveMap);
                        ally.moveTo(9, 2);
                        this.scriptWait(1000);
                        ++this.scriptStep;
                        break;
                    }
                    case 14:
                        if (this.state != 1) {
                            Unit ally = Unit.create((byte) 2, (byte) 0, 12, 1);
                            this.setFocusUnit(ally);
                            ally.markMoves(this.moveMap);
                            ally.moveTo(10, 1);
                            this.scriptWait(1000);
                            ++this.scriptStep;
                        }
                        break;
                    case 15:
                        if (this.state != 1) {
                            this.scriptMenu = Menu.showHint(this, GameText.text(118), (byte) 2, (byte) 4);
                            ++this.scriptStep;
                        }
                        break;
                    case 16:
                        this.scriptMoveTo(1, 1);
                        break;
                    case 17:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 18:
                        this.scriptMenu = Menu.showHint(this, GameText.text(119), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 19:
                        this.scriptMenu = Menu.showHint(this, GameText.text(120), (byte) 2, (byte) 4);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    case 20:
                        this.scriptEvent = 12;
                        ++this.scriptStep;
                        break;
                    case 21:
                        this.scriptEvent = 13;
                        ++this.scriptStep;
                        break;
                    // Win when the owner-1 unit count equals its tombstone count, including when
                    // no owner-1 unit is left.
                    case 22:
                        if (this.countUnits(-1, -1, (byte) 1) == this.countUnits(-1, 3, (byte) 1)) {
                            this.scriptWait(500);
                            ++this.scriptStep;
                        }
                        break;
                    case 23:
                        this.gameWin();
                        break;
                    default:
                        break;
                }
            } else if (this.currentLevel == 2) {
                switch (this.scriptStep) {
                    // findUnitAt must find a unit on cell 14,12, or this throws
                    // NullPointerException.
                    case 1:
                        this.gold[0] = 0;
                        this.findUnitAt(14, 12, (byte) 0).label = GameText.text(45);
                        this.scriptMoveTo(7, 12);
                        break;
                    // Sparks run along row 12, y = 12 * 24 = 288, columns 5 to 9.
                    case 2:
                        for (int col = 5; col < 10; ++col) {
                            this.addSprite(this.redSparkSprite, col * 24, 288, 0, 0, 4, 50);
                        }

                        GameText.playSound(1, 3);
                        this.scriptWait(200);
                        ++this.scriptStep;
                        break;
                    case 3:
                        for (int col = 5; col < 10; ++col) {
                            this.mapTiles[col][12] = animatedTiles[0];
                        }

                        this.scriptWait(300);
                        ++this.scriptStep;
                        break;
                    case 4:
                        this.scriptMenu = Menu.showHint(this, GameText.text(121), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 5:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 6:
                        this.scriptMenu = Menu.showHint(this, GameText.text(122), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 7:
                        this.scriptMenu = Menu.showHint(this, GameText.text(123), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 8:
                        this.setRunning(true);
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        ++this.scriptStep;
                        break;
                    default:
                        break;
                }

                // Once gameWin has set scriptStep to -1, the win and loss checks stop.
                if (this.scriptStep != -1) {
                    if (this.kings[0].col == 1 && this.kings[0].row == 13 && this.kings[0].mode == 2) {
                        this.gameWin();
                    }

                    if (this.countUnits(2, 3, (byte) 0) == 1) {
                        this.gameOver();
                    }
                }
            } else if (this.currentLevel == 3) {
                // The first time a kind-3 or kind-4 unit enters state 1 on owner 0's turn, its
                // hint fires once.
                if (this.state == 1 && this.currentOwner == 0) {
                    if (this.firstWizardHint && this.selectedUnit.kind == 3) {
                        this.scriptEvent = 15;
                        this.firstWizardHint = false;
                    }

                    if (this.firstPriestHint && this.selectedUnit.kind == 4) {
                        this.scriptEvent = 16;
                        this.firstPriestHint = false;
                    }
                }

                switch (this.scriptStep) {
                    case 1:
                        this.firstWizardHint = true;
                        this.firstPriestHint = true;
                        this.unitLimit = 5;
                        this.scriptMoveTo(2, 0);
                        break;
                    case 2:
                        this.scriptMoveTo(2, 12);
                        break;
                    case 3:
                        this.scriptMenu = Menu.showHint(this, GameText.text(124), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 4:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 5:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    // At turn 10 the camera moves to 2,0 and play pauses for the enemy's arrival.
                    case 6:
                        if (this.turnCounter == 10) {
                            this.scriptMoveTo(2, 0);
                            this.setRunning(false);
                        }
                        break;
                    // The enemy kind-9 unit and a kind-5 unit appear and both buildings turn to
                    // owner 1; the sparks at 48,0 and 0,0 are cells 2,0 and 0,0 times 24.
                    case 7: {
                        this.kings[1] = Unit.create((byte) 9, (byte) 1, 2, 0);
                        this.kings[1].label = GameText.text(44);
                        Unit.create((byte) 5, (byte) 1, 0, 0);
                        this.addSprite(this.sparkSprite, 48, 0, 0, 0, 4, 50);
                        this.addSprite(this.sparkSprite, 0, 0, 0, 0, 4, 50);
                        this.markCityOwner(2, 0, 1);
                        this.markCityOwner(0, 0, 1);
                        this.scriptWait(1000);
                        ++this.scriptStep;
                        break;
                    }
                    case 8:
                        this.scriptMenu = Menu.showHint(this, GameText.text(125), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 9:
                        this.scriptMenu = Menu.showHint(this, GameText.text(126), (byte) 1, (byte) 8);
                        ++this.scriptStep;
                        break;
                    case 10:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 11:
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    // kings[1] becomes null when tick removes that unit after its death, which it
                    // does in every level but 4 and 6.
                    case 12:
                        if (this.kings[1] == null) {
                            this.scriptMenu = Menu.showHint(this, GameText.text(127), (byte) 1, (byte) 8);
                            this.setRunning(false);
                            ++this.scriptStep;
                        }
                        break;
                    case 13:
                        this.scriptWait(600);
                        ++this.scriptStep;
                        break;
                    case 14:
                        this.setRunning(true);
                        this.gameWin();
                        break;
                    default:
                        break;
                }
            } else if (this.currentLevel == 4) {
                switch (this.scriptStep) {
                    case 1:
                        this.unitLimit = 7;
                        this.scriptMoveTo(2, 2);
                        break;
                    case 2:
                        this.scriptMenu = Menu.showHint(this, GameText.text(128), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 3:
                        this.scriptMenu = Menu.showHint(this, GameText.text(129), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 4:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 5:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    case 6:
                        if (this.kings[1].mode == 3) {
                            this.scriptMoveTo(2, 2);
                            this.setRunning(false);
                        }
                        break;
                    // scriptMoveTo advances the step and the line after advances it again, so step
                    // 8 is skipped straight to 9.
                    case 7: {
                        Unit.create((byte) 8, (byte) 0, 2, 2);
                        this.scriptMoveTo(2, 2);
                        this.scriptWait(1000);
                        ++this.scriptStep;
                        break;
                    }
                    // scriptMoveTo moves on to step 9 with a 750 wait.
                    case 8:
                        this.scriptMoveTo(2, 2);
                        this.scriptWait(750);
                        break;
                    case 9:
                        this.scriptMenu = Menu.showHint(this, GameText.text(130), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 10:
                        this.scriptWait(500);
                        ++this.scriptStep;
                        break;
                    case 11:
                        this.setRunning(true);
                        this.gameWin();
                        break;
                    default:
                        break;
                }
            } else if (this.currentLevel == 5) {
                switch (this.scriptStep) {
                    case 1:
                        this.kings[1].label = GameText.text(44);
                        this.unitLimit = 8;
                        this.scriptMoveTo(this.kings[1].col, this.kings[1].row);
                        break;
                    case 2:
                        this.scriptWait(500);
                        ++this.scriptStep;
                        break;
                    case 3:
                        this.scriptMenu = Menu.showHint(this, GameText.text(131), (byte) 2, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 4:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 5:
                        this.scriptMenu = Menu.showHint(this, GameText.text(132), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 6:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        ++this.scriptStep;
                        break;
                    case 7:
                        if (this.messageMenu == null) {
                            this.scriptEvent = 17;
                            this.setRunning(true);
                            ++this.scriptStep;
                        }
                        break;
                    case 8:
                        if (this.kings[1] == null) {
                            this.setRunning(false);
                            ++this.scriptStep;
                        }
                        break;
                    case 9:
                        this.scriptWait(800);
                        ++this.scriptStep;
                        break;
                    case 10:
                        this.setRunning(true);
                        this.gameWin();
                        break;
                    default:
                        break;
                }
            } else if (this.currentLevel == 6) {
                switch (this.scriptStep) {
                    case 1:
                        this.unitLimit = 8;
                        this.scriptMoveTo(13, 0);
                        break;
                    // Each spawn adds units, sparks on their cells and the building for owner 1;
                    // 312,0 and 288,0 are cells 13,0 and 12,0 times 24.
                    case 2: {
                        Unit.create((byte) 7, (byte) 1, 12, 0);
                        Unit.create((byte) 0, (byte) 1, 13, 0);
                        this.addSprite(this.sparkSprite, 312, 0, 0, 0, 4, 50);
                        this.addSprite(this.sparkSprite, 288, 0, 0, 0, 4, 50);
                        this.markCityOwner(13, 0, 1);
                        this.scriptWait(800);
                        ++this.scriptStep;
                        break;
                    }
                    case 3:
                        this.scriptMoveTo(1, 12);
                        break;
                    case 4: {
                        Unit.create((byte) 6, (byte) 1, 1, 11);
                        Unit.create((byte) 0, (byte) 1, 1, 12);
                        this.addSprite(this.sparkSprite, 24, 288, 0, 0, 4, 50);
                        this.addSprite(this.sparkSprite, 24, 264, 0, 0, 4, 50);
                        this.markCityOwner(1, 12, 1);
                        this.scriptWait(800);
                        ++this.scriptStep;
                        break;
                    }
                    case 5:
                        this.scriptMoveTo(1, 1);
                        break;
                    case 6: {
                        this.kings[1] = Unit.create((byte) 9, (byte) 1, 1, 1);
                        this.kings[1].label = GameText.text(44);
                        Unit.create((byte) 8, (byte) 1, 0, 1);
                        Unit.create((byte) 0, (byte) 1, 1, 2);
                        this.addSprite(this.sparkSprite, 24, 24, 0, 0, 4, 50);
                        this.addSprite(this.sparkSprite, 0, 24, 0, 0, 4, 50);
                        this.addSprite(this.sparkSprite, 24, 48, 0, 0, 4, 50);
                        this.markCityOwner(1, 1, 1);
                        this.markCityOwner(1, 2, 1);
                        this.scriptWait(1000);
                        ++this.scriptStep;
                        break;
                    }
                    case 7:
                        this.scriptMenu = Menu.showHint(this, GameText.text(133), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 8:
                        this.scriptMenu = Menu.showHint(this, GameText.text(134), (byte) 1, (byte) 8);
                        ++this.scriptStep;
                        break;
                    case 9:
                        this.scriptMoveTo(this.kings[0].col, this.kings[0].row);
                        break;
                    case 10:
                        this.scriptMenu = Menu.showHint(this, GameText.text(135), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 11:
                        this.objectiveMenu.open(0, 0, 0, null, 0);
                        this.setRunning(true);
                        ++this.scriptStep;
                        break;
                    // In level 6 tick keeps the dead kind-9 unit as it is, so kings[1] stays set
                    // and its hp is tested instead.
                    case 12:
                        if (this.kings[1].hp <= 0) {
                            this.setRunning(false);
                            ++this.scriptStep;
                        }
                        break;
                    case 13:
                        this.scriptWait(1000);
                        ++this.scriptStep;
                        break;
                    case 14:
                        this.scriptMoveTo(this.kings[1].col, this.kings[1].row);
                        break;
                    case 15:
                        this.scriptMenu = Menu.showHint(this, GameText.text(136), (byte) 1, (byte) 8);
                        ++this.scriptStep;
                        break;
                    case 16:
                        this.scriptMenu = Menu.showHint(this, GameText.text(137), (byte) 0, (byte) 4);
                        ++this.scriptStep;
                        break;
                    case 17:
                        this.scriptWait(500);
                        ++this.scriptStep;
                        break;
                    // The final message has no timeout; the script waits for it to close like any
                    // script window.
                    case 18:
                        this.scriptMenu = Menu.show(this, null, GameText.text(110), -1, true);
                        ++this.scriptStep;
                        break;
                    // Level 6 ends through gameOver, so it reaches the same ending screen a loss
                    // does.
                    case 19:
                        this.setRunning(true);
                        this.gameOver();
                        break;
                    default:
                        break;
                }
            }

            // Cleared after every story pass so a single move is seen for one pass only.
            this.lastMovedUnit = null;
        }
    }

    /**
     * Sets the camera target, jumps the cursor there and advances scriptStep; runScript then waits
     * until the view has reached the cell.
     */
    public void scriptMoveTo(int col, int row) {
        this.queuedCol = col;
        this.queuedRow = row;
        this.setCursorCell(col, row);
        ++this.scriptStep;
    }

    /**
     * State 10 makes tick wait for the win notice, then wipe to the next level; scriptStep -1
     * stops the level script.
     */
    public void gameWin() {
        GameText.playSound(2, 1);
        this.state = 10;
        Menu.show(this, null, GameText.text(37), 1000, true);
        this.messageStartTime = this.gameTicks;
        this.scriptStep = -1;
    }

    /**
     * runScript starts the ending wipe 800 gameTicks later through gameEnded.
     */
    public void gameOver() {
        this.gameEnded = true;
        this.scriptStep = 0;
        this.scriptWait(800);
    }

    /**
     * Switches to the battle view: the second pak's graphics load and two panels are linked to
     * each other. Both strikes are resolved here before any animation, and updateBattle only plays
     * them back.
     */
    public void startBattle(Unit attacker, Unit defender)
            throws Exception {
        this.screenMode = 2;
        this.battleOpening = true;
        this.wipeTimer = 0;
        this.battleEnding = false;
        this.attacker = attacker;
        this.defender = defender;
        GameText.loadPak("/2.pak");
        this.battleBackground = new Frame("defpanel.png");
        this.soulSprite = new Sprite("soul");
        this.attackerPanel = new BattlePanel(this, attacker, true);
        this.defenderPanel = new BattlePanel(this, defender, false);
        GameText.loadFonts();
        this.attackerPanel.other = this.defenderPanel;
        this.defenderPanel.other = this.attackerPanel;
        // The counter-strike is resolved at once when allowed, and counterAttack tells
        // updateBattle whether the defender's panel should strike.
        attacker.engage(defender);
        if (defender.canStrikeBack(attacker, attacker.col, attacker.row)) {
            defender.engage(attacker);
            this.counterAttack = true;
        } else {
            this.counterAttack = false;
        }

        // hp and figure counts are read after both engage calls, so the panels hold the values
        // after the exchange.
        this.attackerPanel.hp = (byte) attacker.hp;
        this.attackerPanel.figureCount = (byte) attacker.figureCount();
        this.defenderPanel.hp = (byte) defender.hp;
        this.defenderPanel.figureCount = (byte) defender.figureCount();
    }

    /**
     * Plays the battle view: a 15-step opening wipe, then the attacker's strike, the defender's
     * answer when counterAttack is set and it still has hp, and 300 gameTicks after the last
     * strike the view closes and finishBattle settles the result on the map.
     */
    public void updateBattle() throws Exception {
        if (this.battleOpening) {
            ++this.wipeTimer;
            canvas.repaint();
            canvas.serviceRepaints();
            if (this.wipeTimer >= 15) {
                this.battleOpening = false;
            }

            return;
        }

        // Shaking ends after shakeDuration gameTicks from startShake.
        if (this.shaking && this.gameTicks - this.shakeStart >= this.shakeDuration) {
            this.shaking = false;
        }

        for (int index = this.overlaySprites.size() - 1; index >= 0; --index) {
            Sprite sprite = (Sprite) this.overlaySprites.elementAt(index);
            sprite.update();
            if (!sprite.alive) {
                this.overlaySprites.removeElement(sprite);
            }
        }

        this.attackerPanel.update();
        this.defenderPanel.update();
        // Battle resources are dropped before finishBattle, and screenMode returns to the map only
        // afterwards.
        if (this.battleEnding) {
            if (this.gameTicks - this.battleEndTime >= 300L) {
                this.defenderPanel = null;
                this.attackerPanel = null;
                this.soulSprite = null;
                this.battleBackground = null;
                this.battleSprite1 = null;
                this.battleSprite2 = null;
                this.battleSprite3 = null;
                this.battleSprite4 = null;
                this.battleSprite5 = null;
                this.battleSprite6 = null;
                this.finishBattle();
                this.screenMode = 1;
                return;
            }
        } else if (this.attackerPanel.struck) {
            // startStrike is called once, guarded by striking, and the end waits until the
            // defender's panel reports struck.
            if (this.counterAttack && this.defenderPanel.hp > 0) {
                if (!this.defenderPanel.striking) {
                    this.defenderPanel.startStrike();
                }

                if (this.defenderPanel.struck) {
                    this.battleEnding = true;
                    this.battleEndTime = this.gameTicks;
                }
            } else {
                this.battleEnding = true;
                this.battleEndTime = this.gameTicks;
            }
        }

        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Draws both halves with a common shake offset, a 2-pixel divider, then the fighters, the
     * effects and, while opening, the shrinking wipe.
     */
    public void paintBattle(Graphics g) {
        g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
        int shakeX = 0;
        int shakeY = 0;
        // nextInt() % 5 ranges from -4 to 4 and % 3 from -2 to 2, so the picture jitters in both
        // directions.
        if (this.shaking) {
            shakeX = GameText.random.nextInt() % 5;
            shakeY = GameText.random.nextInt() % 3;
        }

        this.attackerPanel.drawAt(g, shakeX, shakeY);
        this.defenderPanel.drawAt(g, shakeX + GameText.centerX, shakeY);
        g.setColor(0);
        g.fillRect(GameText.centerX - 1 + shakeX, shakeY, 2, GameText.screenHeight);
        this.attackerPanel.drawInfo(g);
        this.defenderPanel.drawInfo(g);
        // Whichever panel is drawn second appears on top: the defender after the attacker's
        // strike, the attacker before it.
        if (this.attackerPanel.struck) {
            this.attackerPanel.draw(g);
            this.defenderPanel.draw(g);
        } else {
            this.defenderPanel.draw(g);
            this.attackerPanel.draw(g);
        }

        // Mirrored effects are clipped to the right half once the attacker has struck and to the
        // left half before; other effects use the full screen.
        for (int index = 0; index < this.overlaySprites.size(); ++index) {
            Sprite sprite = (Sprite) this.overlaySprites.elementAt(index);
            if (sprite.mirrored) {
                if (this.attackerPanel.struck) {
                    g.setClip(GameText.centerX, 0, GameText.centerX, GameText.screenHeight);
                } else {
                    g.setClip(0, 0, GameText.centerX, GameText.screenHeight);
                }
            } else {
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
            }

            sprite.draw(g, 0, 0);
        }

        if (this.battleOpening) {
            paintWipe(g, 0, this.wipeTimer, 15, 1, null, 0, 0, GameText.screenWidth, GameText.screenHeight);
        }

    }

    /**
     * duration is in gameTicks; updateBattle ends the shake when it has passed.
     */
    public void startShake(int duration) {
        this.shaking = true;
        this.shakeDuration = duration;
        this.shakeStart = this.gameTicks;
    }

    /**
     * levelData[0] is the highest story level unlocked; it is read from and saved to the "levels"
     * record.
     */
    public byte[] levelData = new byte[1];
    /**
     * The shared GameText used for records, key state, repaints and the display.
     */
    public static GameText canvas;
    public static String[] mapNames = {"Island Cross", "Rocky Bay"};
    public byte gameMode;
    /**
     * Built from GameText texts when the screen is created, so the texts must already be loaded by
     * then.
     */
    public String[] mainMenuItems = {GameText.text(1), GameText.text(2), GameText.text(4), GameText.text(5), GameText.text(6), GameText.text(7), GameText.text(8), GameText.text(9)};
    /**
     * Save first, then the eight main-menu entries, for the in-game menu.
     */
    public String[] gameMenuItems = {GameText.text(3), mainMenuItems[0], mainMenuItems[1], mainMenuItems[2], mainMenuItems[3], mainMenuItems[4], mainMenuItems[5], mainMenuItems[6], mainMenuItems[7]};
    public static final byte[][] cursorFrameIndexes = {{0, 1}, {2, 3}, {0, 1}, {4}};
    public static final byte[] poisonSequence = {0};
    public static final byte[] rankUpSequence = {2};
    public long lastAnimTime = 0L;
    public long lastMoveTime;
    public boolean moveQueued = false;
    public static final int[] playerColors = {-16776961, -65536, -16711936};
    public Sprite[][] unitSprites;
    /**
     * The two tiles that alternate in the animated tile slot; level 2's barrier uses the first.
     */
    public static final byte[] animatedTiles = {21, 22};
    /**
     * terrainDefense, terrainMoveCosts and terrainNames are indexed by terrain 0 to 8, the value
     * tileTerrain stores per tile.
     */
    public static final byte[] terrainDefense = {0, 1, 2, 2, 3, 0, 0, 3, 3};
    public static final byte[] terrainTiles = {18, 3, 1, 2, 0, 21, 20, 23, 24};
    public static final String[] terrainNames = {"road", "grass", "woods", "mountain", "mountain", "water", "bridge", "town", "town"};
    public static final byte[] terrainMoveCosts = {1, 1, 2, 2, 3, 3, 1, 1, 1};
    /**
     * Number of plain tiles; building tiles occupy the nine indexes after it.
     */
    public int tileCount;
    public Frame[] smallTileFrames;
    public byte[] tileTerrain;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public short viewX;
    public short viewY;
    public short mapWidth;
    public short mapHeight;
    private Frame tombstoneFrame;
    public Frame[] tileFrames;
    public Frame pointerFrame;
    public Frame goldFrame;
    public Sprite cursorSprite;
    public Sprite attackSprite;
    public Sprite arrowSprite;
    public Sprite menuSprite;
    public Sprite buttonSprite;
    public Sprite smokeSprite;
    public Sprite sparkSprite;
    public Sprite redSparkSprite;
    public Sprite statusSprite;
    public Sprite portraitSprite;
    public short cursorCol;
    public short cursorRow;
    public byte[][] mapTiles;
    /**
     * Map states used here: 0 idle, 1 choosing a destination, 2 moving, 3 after-move popup, 6
     * choosing an attack target, 7 choosing a raise target, 8 ending the turn, 9 occupation
     * notice, 10 level won, 11 ending, 13 on-map fight.
     */
    public byte state;
    public byte previousState;
    /**
     * Advances 50 per tick; every timer in this class compares it with a stored start.
     */
    public long gameTicks;
    public int currentLevel;
    public int chosenMap;
    public int selectedIndex;
    public Unit[] targetUnits = null;
    public Unit selectedUnit = null;
    public int originalCol;
    public int originalRow;
    /**
     * Positive cells are in range, and paint draws their borders while showMoveRange is on.
     */
    public byte[][] moveMap;
    public boolean showMoveRange = false;
    public boolean dimMap = false;
    public boolean cursorVisible = true;
    public Vector units = new Vector();
    /**
     * A count of locks; input and soft-key icons are active only at exactly 0.
     */
    public int inputLocks = 0;
    public boolean active = true;
    public boolean ready = true;
    public Vector movePath = null;
    public int animFrame;
    public int pendingFrames;
    public long messageStartTime;
    public byte playerCount = 2;
    /**
     * Owner for each turn index; nextTurn cycles through it.
     */
    public byte[] turnOwners = {0, 1};
    public byte currentTurnIndex;
    public byte currentOwner = 0;
    public short turnCounter;
    /**
     * Kind-9 unit per owner, null when that owner has none.
     */
    public Unit[] kings;
    public int[] gold;
    /**
     * 1 for a human player, 0 for a computer player run by aiStep.
     */
    public byte[] playerIsHuman = {1, 0};
    /**
     * Open windows; paint draws them first to last and tick updates them last to first.
     */
    public Vector windows = new Vector();
    public Menu playerPanel;
    public Menu popupMenu;
    public Menu terrainPanel;
    /**
     * Effect sprites updated and drawn each tick; new ones arrive through pendingSprites.
     */
    public Vector overlaySprites = new Vector();
    public Vector pendingSprites = new Vector();
    public Unit deadUnit;
    public long deadUnitTime;
    public Unit raisedUnit;
    public byte raiseOwner;
    public long raiseStartTime;
    public boolean rightButtonShown = false;
    public boolean leftButtonShown = false;
    public boolean halted = false;
    /**
     * When non-zero, tick skips the intro and map updates and paint skips the map unless
     * repaintFlag is set; windows still update and draw.
     */
    public int hiddenFlag = 0;
    /**
     * Raised by setRunning(false) and lowered by setRunning(true); panels stay shut while it is
     * above 0.
     */
    public int pauseDepth = 0;
    public boolean repaintFlag = false;
    /**
     * 0 intro, 1 map, 2 battle view.
     */
    public byte screenMode;
    public boolean introReady = false;
    public Frame logoFrame;
    public Frame splashFrame;
    public int introPhase;
    public Command backCommand = new Command(GameText.text(22), Command.BACK, 1);
    public Command nextCommand = new Command(GameText.text(12), Command.SCREEN, 1);
    public Command saveCommand = new Command(GameText.text(10), Command.BACK, 1);
    public ChoiceGroup settingChoices;
    public boolean wiping = false;
    public int wipeTimer;
    public int wipeDirection;
    public int fadeStep;
    public int attackStep;
    public long blowTime;
    public Unit attacker;
    public Unit defender;
    public boolean blinkOn = true;
    public long lastBlinkTime;
    public boolean cursorMoved = false;
    public long lastCycleTime;
    public int cycleIndex;
    public int cycleSlot;
    public Frame[] cycleFrames;
    public boolean loading = false;
    public boolean promptBlink;
    public int scriptEvent = -1;
    public Menu messageMenu;
    public Menu objectiveMenu;
    public int unitLimit = 8;
    public Menu mapMenu;
    public Menu playerCountMenu;
    public Menu loadMenu;
    public boolean justBought = false;
    public int endingStep;
    public byte[][] buildingCells;
    public static final String[] cheatCodes = {"14281428", "18241824"};
    public StringBuffer cheatInput = new StringBuffer();
    public int aboutPage;
    public Unit focusUnit = null;
    public int highlightColor = 0;
    public int highlightStep = -15790321;
    public int pathWidth = 6;
    /**
     * Half the path width, 3 pixels, used to centre the dashed path on each cell's midline.
     */
    public int pathHalfWidth = pathWidth >> 1;
    public int otherCursorCol;
    public int otherCursorRow;
    /**
     * aiStep's step: 0 choose, 2 moving, 3 move animation, 4 after move, 5 before attack or raise,
     * 6 after fight, 7 during raise.
     */
    public byte pendingAction = 0;
    public int destinationCol;
    public int destinationRow;
    public Unit unitToAttack;
    public Unit unitToRaise;
    /**
     * Stage of the computer move animation, 0 to 3.
     */
    public int moveStage = 0;
    public long actionStartTime;
    public Unit[] ownSoldiers;
    public int targetCol;
    public int targetRow;
    public Unit lastMovedUnit = null;
    /**
     * Position in the level script; -1 after a win, and restored by loadState.
     */
    public int scriptStep = 0;
    public long waitStart;
    public int waitTicks;
    public Menu scriptMenu;
    public boolean scriptWaiting = false;
    public boolean paused = false;
    public boolean gameEnded = false;
    /**
     * Camera target cell queued by scriptMoveTo, or -1 when none is pending.
     */
    public int queuedCol = -1;
    public int queuedRow = -1;
    public boolean firstWizardHint = true;
    public boolean firstPriestHint = true;
    public BattlePanel attackerPanel;
    public BattlePanel defenderPanel;
    public long battleEndTime;
    public boolean battleEnding;
    public Sprite soulSprite;
    public Frame battleBackground;
    public Sprite battleSprite1;
    public Sprite battleSprite2;
    public Sprite battleSprite3;
    public Sprite battleSprite4;
    public Sprite battleSprite5;
    public Sprite battleSprite6;
    public boolean shaking = false;
    public long shakeDuration;
    public long shakeStart;
    public boolean counterAttack;
    public boolean battleOpening;
    public boolean closing = false;
}
