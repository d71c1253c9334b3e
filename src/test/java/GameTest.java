/*
 * Drives the game headlessly: start() launches it in MicroEmulator, waits for the canvas and its
 * active screen, then stops the MIDlet's loop so that only canvas.step() advances time, one tick
 * per call. press feeds one key bit into both the held-keys field and the typed queue and runs a
 * tick; until ticks while dismissing waiting messages; choose, move, endTurn and attack build on
 * these to play as a user would. Every test shares the one canvas and game kept in static fields
 * and runs in name order, so some start where the one before stopped: a2 begins in the main menu
 * that a1 leaves on top.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game started through AppHolder in MicroEmulator's headless host. The test stops the
 * MIDlet's own loop and runs the same loop step itself, so that it decides when ticks happen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Set once in start() and shared by every test, so state left by one test carries into the
     * next.
     */
    static GameText canvas;
    static GameScreen game;

    /**
     * Lets lambdas and method references such as GameTest::idle throw checked exceptions from
     * inside until().
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The test reads GameScreen.canvas, a static the running MIDlet sets, so the emulator is
        // told to load the MIDlet's classes with the system class loader, the same one the test
        // uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "AppHolder"});
        // Polls every 50 ms, at most 200 times (about 10 s), until the MIDlet has built its canvas
        // and active screen.
        for (int i = 0; i < 200 && (GameScreen.canvas == null || GameScreen.canvas.activeScreen == null); ++i) {
            Thread.sleep(50);
        }

        // Stops the MIDlet's own loop; the 200 ms pause lets a step already running finish before
        // the test starts calling step() itself.
        AppHolder.midlet.destroyApp(true);
        Thread.sleep(200);
        canvas = GameScreen.canvas;
        game = canvas.activeScreen;
    }

    static void ticks(int count) throws Exception {
        for (int i = 0; i < count; ++i) {
            canvas.step();
        }
    }

    /** A key pressed and let go within one tick. */
    static void press(int bit) throws Exception {
        // The bit goes both into keys, for code that tests held keys, and into typed, for code
        // that reads single presses, and both are seen in the same tick.
        canvas.keys |= bit;
        canvas.typed.addElement(new Integer(bit));
        ticks(1);
    }

    /** What the phone shows, once it has switched to a new screen. */
    static Object shown(Object before) throws Exception {
        // Waits at most 100 × 20 ms for the display to change, then 50 ms more. After a timeout it
        // returns the unchanged screen, which the caller's cast or assertion then rejects.
        for (int i = 0; i < 100 && canvas.display.getCurrent() == before; ++i) {
            Thread.sleep(20);
        }

        Thread.sleep(50);
        return canvas.display.getCurrent();
    }

    /** The window that takes the keys. */
    static Menu top() {
        // Scans from the newest window down, skipping kinds 3 and 5, so a window of those kinds
        // never takes the keys even when it is on top.
        for (int i = game.windows.size() - 1; i >= 0; --i) {
            Menu menu = (Menu) game.windows.elementAt(i);
            if (menu.kind != 3 && menu.kind != 5) {
                return menu;
            }
        }

        return null;
    }

    /** Ticks until the condition holds, closing with fire each message and hint that waits for a key. */
    static void until(Condition condition) throws Exception {
        // It has to hold for three ticks in a row: a script may answer a state some ticks later.
        int held = 0;
        // Gives up after 3000 iterations. held counts the passes in a row where the condition
        // held: true, true, false, true, true, true gives 1, 2, 0, 1, 2, 3 and stops. Each pass
        // runs one tick, either through press or through ticks, except the pass that reaches 3.
        for (int i = 0; i < 3000 && held < 3; ++i) {
            held = condition.holds() ? held + 1 : 0;
            Menu menu = top();
            // Fire is only pressed while the condition fails, so a message that is part of the
            // awaited state is not closed. Kinds 1 and 6 with a negative duration are the ones
            // that wait for a key.
            if (held == 0 && menu != null && (menu.kind == 1 || menu.kind == 6) && menu.duration < 0) {
                press(16);
            } else if (held < 3) {
                ticks(1);
            }
        }

        // The failure message reports state, inputLocks and scriptStep to show where the game
        // stopped.
        assertTrue("the game did not get there: state " + game.state + ", locks " + game.inputLocks + ", step " + game.scriptStep, held == 3);
    }

    /** The human player's turn on the map, waiting for input. */
    static boolean idle() {
        // Idle means map mode, state 0, no input locks, no window taking keys, no wipe running, no
        // unit dying, and a human owning the current turn.
        return game.screenMode == 1 && game.state == 0 && game.inputLocks == 0 && top() == null && !game.wiping
                && game.playerIsHuman[game.currentTurnIndex] == 1 && game.deadUnit == null;
    }

    static void choose(String label) throws Exception {
        Menu menu = top();
        assertNotNull(label, menu);
        // Presses bit 2 at most items.length times until the label is selected; if the label is
        // missing, the assertion below fails. a1 shows that 2 moves the selection one way and 1
        // the other: from 0, presses 2, 2, 1 give 1, 2, 1.
        for (int i = 0; i < menu.items.length && !menu.items[menu.selected].equals(label); ++i) {
            press(2);
        }

        assertEquals(label, menu.items[menu.selected]);
        press(16);
    }

    /** The main menu: from the intro, or from the map through the in-game menu. */
    static void mainMenu() throws Exception {
        // Screen mode 0 is the intro; 64 is pressed only once intro phase 2 has shown for 15 wipe
        // ticks.
        if (game.screenMode == 0) {
            until(() -> game.introPhase == 2 && game.wipeTimer >= 15);
            press(64);
            return;
        }

        until(GameTest::idle);
        // From the map, the in-game menu is opened with 1024 on the bottom-right cell, and
        // text(26) then leads to the main menu.
        game.setCursorCell(game.mapWidth - 1, game.mapHeight - 1);
        press(1024);
        choose(GameText.text(26));
    }

    static void story(int level) throws Exception {
        mainMenu();
        // levelData[0] is set to 6 before the story menu opens; b1 relies on this to reach every
        // level from 0 to 6 through text(48 + level).
        game.levelData[0] = 6;
        choose(GameText.text(2));
        choose(GameText.text(48 + level));
        until(GameTest::idle);
    }

    static void skirmish(int map, int players) throws Exception {
        mainMenu();
        choose(GameText.text(5));
        choose(GameScreen.mapNames[map]);
        // The player-count entry is the number, a space, then text(16), for example "2 " +
        // text(16).
        choose(players + " " + GameText.text(16));
        until(GameTest::idle);
    }

    /** Moves the unit at col, row as a player does, then chooses the action (null: none). */
    static void move(int col, int row, int toCol, int toRow, String action) throws Exception {
        until(GameTest::idle);
        game.setCursorCell(col, row);
        press(16);
        // Fire on a unit either starts the move at once (state 1) or opens a popup, where text(27)
        // starts it.
        if (game.state != 1) {
            choose(GameText.text(27));
        }

        until(() -> game.state == 1 && top() == null);
        game.setCursorCell(toCol, toRow);
        press(16);
        // After the target cell is chosen, the game waits in state 3 with an action menu of kind
        // 0; a null action leaves that menu open for the caller.
        until(() -> game.state == 3 && top() != null && top().kind == 0);
        if (action != null) {
            choose(action);
        }
    }

    static void endTurn() throws Exception {
        until(GameTest::idle);
        game.setCursorCell(game.mapWidth - 1, game.mapHeight - 1);
        press(16);
        choose(GameText.text(32));
    }

    /** Chooses Attack on the unit at col, row; fire then strikes the first target. */
    static void attack(int col, int row) throws Exception {
        // Does not wait for idle; callers call it from a settled map, and the following fire press
        // strikes the first target.
        game.setCursorCell(col, row);
        press(16);
        choose(GameText.text(28));
    }

    static void type(int... bits) throws Exception {
        for (int bit : bits) {
            press(bit);
        }
    }

    /**
     * Only nextInt() is overridden, so every roll returns the fixed value. GameText.random is
     * static, so the fixed value stays in place for all later tests.
     */
    static void rolls(final int roll) {
        GameText.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    @Test
    public void a1_startReachesMainMenuAndItsItems() throws Exception {
        mainMenu();
        Menu menu = top();
        // The main menu has 8 entries; the three presses show that the selection moves both ways
        // and stays in range.
        assertEquals(8, menu.items.length);
        assertEquals(GameText.text(1), menu.items[0]);
        press(2);
        press(2);
        press(1);
        assertEquals(1, menu.selected);
        choose(GameText.text(8));
        Form about = (Form) shown(canvas);
        assertEquals(GameText.text(8), about.getTitle());
        // Commands are sent straight to commandAction, standing in for the phone's soft keys.
        game.commandAction(game.backCommand, about);
        choose(GameText.text(7));
        // The inner shown waits for the about form to leave, the outer one for the help form to
        // appear.
        Form help = (Form) shown(shown(about));
        game.commandAction(game.nextCommand, help);
        assertEquals(GameText.text(7) + " - 1", ((Form) shown(help)).getTitle());
        game.commandAction(game.backCommand, canvas.display.getCurrent());
        assertSame(canvas, shown(help));
        assertSame(menu, top());
    }

    @Test
    public void a2_settingsSavedComeBack() throws Exception {
        choose(GameText.text(6));
        Form form = (Form) shown(canvas);
        assertSame(game.settingChoices, form.get(0));
        // Clearing indexes 3 and 1 is saved; the in-memory settings are then overwritten with the
        // opposite pattern, and loadSettings must bring back {true, false, true, false}. The last
        // line sets every setting back to true for the tests that follow.
        game.settingChoices.setSelectedIndex(3, false);
        game.settingChoices.setSelectedIndex(1, false);
        game.commandAction(game.saveCommand, form);
        assertSame(canvas, shown(form));
        GameText.settings = new boolean[] {false, true, false, true};
        GameScreen.loadSettings();
        assertArrayEquals(new boolean[] {true, false, true, false}, GameText.settings);
        GameText.settings = new boolean[] {true, true, true, true};
    }

    @Test
    public void b1_eachLevelLoadsAndItsScriptRuns() throws Exception {
        // Expected width and height of each story level's map, indexed by level.
        int[][] sizes = {{12, 11}, {14, 15}, {16, 15}, {12, 14}, {12, 14}, {15, 15}, {15, 15}};
        for (int level = 0; level < 7; ++level) {
            story(level);
            assertEquals(level, game.currentLevel);
            assertEquals(sizes[level][0], game.mapWidth);
            assertEquals(sizes[level][1], game.mapHeight);
            assertEquals(9, game.kings[0].kind);
            assertTrue(game.buildingCells.length > 0);
            if (level == 1) {
                assertEquals(7, game.terrainAt(9, 12));
                assertEquals(7, game.terrainAt(11, 13));
            } else if (level == 2) {
                assertEquals(GameText.text(45), game.findUnitAt(14, 12, (byte) 0).label);
                assertEquals(7, game.terrainAt(1, 13));
                for (int col = 5; col < 10; ++col) {
                    assertEquals(5, game.terrainAt(col, 12));
                }
            } else if (level == 3) {
                assertEquals(8, game.terrainAt(2, 0));
                assertEquals(7, game.terrainAt(0, 0));
            } else if (level == 4 || level == 5) {
                assertEquals(9, game.kings[1].kind);
            } else if (level == 6) {
                assertEquals(9, game.kings[1].kind);
                int[][] taken = {{13, 0}, {1, 12}, {1, 1}, {1, 2}};
                for (int[] cell : taken) {
                    assertEquals(1, game.cityOwnerAt(cell[0], cell[1]));
                }
            }
        }

        // In skirmish maps 0 and 1 both kings start on terrain 8.
        for (int map = 0; map < 2; ++map) {
            skirmish(map, 2);
            assertEquals(9, game.kings[1].kind);
            assertEquals(8, game.terrainAt(game.kings[0].col, game.kings[0].row));
            assertEquals(8, game.terrainAt(game.kings[1].col, game.kings[1].row));
        }
    }

    @Test
    public void b2_typedCodesWinAndAddGold() throws Exception {
        story(1);
        game.levelData[0] = 1;
        int gold = game.gold[0];
        // Eight typed keys add 1000 gold. Seven keys that differ from the next sequence leave the
        // state at 0, while the full eight-key sequence moves to state 10 and the progress record
        // "levels" becomes 2.
        type(1, 8, 2, 4, 1, 8, 2, 4);
        assertEquals(gold + 1000, game.gold[0]);
        type(1, 4, 2, 1, 4, 2, 8);
        assertEquals(0, game.state);
        type(1, 4, 2, 8, 1, 4, 2, 8);
        assertEquals(10, game.state);
        until(() -> game.currentLevel == 2 && game.state == 0);
        assertEquals(2, canvas.loadRecord("levels")[0]);
    }

    @Test
    public void b3_firstLevelScriptRunsToItsWin() throws Exception {
        // Rolls fixed at 0 make every fight in the scripted level come out the same on each run.
        rolls(0);
        mainMenu();
        choose(GameText.text(1));
        until(GameTest::idle);
        assertEquals(0, game.currentLevel);
        move(2, 5, 5, 5, GameText.text(30));
        move(2, 3, 2, 4, GameText.text(30));
        endTurn();
        move(5, 5, 8, 5, GameText.text(30));
        endTurn();
        move(8, 5, 8, 6, GameText.text(30));
        endTurn();
        // No unit of owner 1 exists until the move ending in text(33), after which the script adds
        // one.
        assertEquals(0, game.countUnits(-1, -1, (byte) 1));
        move(8, 6, 8, 9, GameText.text(33));
        until(() -> game.countUnits(-1, -1, (byte) 1) == 1 && idle());
        move(2, 4, 3, 4, GameText.text(30));
        until(() -> game.state == 10);
        until(() -> game.currentLevel == 1 && game.state == 0);
    }

    @Test
    public void b4_computerTurnChangesTheBoard() throws Exception {
        // With one human player, owner 1 is the computer: after its turn it has more units, and
        // its gold is below 1000 + 50, so it has spent some.
        skirmish(0, 1);
        assertEquals(0, game.playerIsHuman[1]);
        int units = game.countUnits(-1, -1, (byte) 1);
        endTurn();
        until(() -> game.currentOwner == 1);
        until(GameTest::idle);
        assertTrue(game.countUnits(-1, -1, (byte) 1) > units);
        assertTrue(game.gold[1] < 1000 + 50);
    }

    @Test
    public void b5_nextTurnPaysIncomeAndHeals() throws Exception {
        skirmish(1, 2);
        Unit king = game.kings[0];
        Unit soldier = game.findUnitAt(3, 2, (byte) 0);
        // The first nextTurn passes play to the other side and leaves the king at 5. The second
        // returns to player 0, paying 50 gold and healing the king from 5 to 7 but not the
        // soldier. Starting from 9, two more turns give 10, not 11.
        king.hp = 5;
        soldier.hp = 5;
        int gold = game.gold[0];
        game.nextTurn();
        assertEquals(5, king.hp);
        game.nextTurn();
        assertEquals(gold + 50, game.gold[0]);
        assertEquals(7, king.hp);
        assertEquals(5, soldier.hp);
        king.hp = 9;
        game.nextTurn();
        game.nextTurn();
        assertEquals(10, king.hp);
    }

    @Test
    public void b6_saveThenLoadGivesBackTheBoard() throws Exception {
        // Saves after one move and some changes to gold and city ownership, changes the board,
        // then loads; the board string, the gold and the city owner must all match the saved ones.
        skirmish(0, 2);
        move(3, 11, 5, 12, GameText.text(30));
        game.gold[0] = 777;
        game.markCityOwner(1, 10, 0);
        mainMenu();
        choose(GameText.text(3));
        String saved = board();
        game.gold[0] = 5;
        move(2, 11, 2, 12, GameText.text(30));
        assertNotEquals(saved, board());
        mainMenu();
        choose(GameText.text(4));
        assertEquals(saved, board());
        assertEquals(777, game.gold[0]);
        assertEquals(0, game.cityOwnerAt(1, 10));
    }

    @Test
    public void b7_losingTheKingEndsTheGame() throws Exception {
        // A king at 1 hp attacks a kind 6 unit placed below it, and the fight leaves it in mode 3
        // with the 8-entry menu of state 11. That menu stays open after key 2048, and starting a
        // new game from it returns to level 0.
        rolls(0);
        story(4);
        Unit king = game.kings[0];
        king.hp = 1;
        Unit.create((byte) 6, (byte) 1, king.col, king.row + 1);
        attack(king.col, king.row);
        press(16);
        until(() -> game.state == 11 && top() != null);
        assertEquals(3, king.mode);
        assertEquals(8, top().items.length);
        press(2048);
        assertNotNull(top());
        choose(GameText.text(1));
        until(GameTest::idle);
        assertEquals(0, game.currentLevel);
    }

    @Test
    public void c1_windowsOfTheMap() throws Exception {
        skirmish(0, 2);
        assertEquals(2, game.playerPanel.state);
        assertEquals(2, game.terrainPanel.state);
        Unit king = game.kings[0];
        game.setCursorCell(king.col, king.row);
        assertSame(king, game.terrainPanel.cachedUnits[0]);
        press(256);
        assertEquals(4, top().kind);
        press(16);
        assertNull(top());
        game.setCursorCell(6, 6);
        assertEquals(0, game.terrainPanel.cachedUnits.length);
        press(16);
        Menu popup = top();
        assertEquals(4, popup.items.length);
        choose(GameText.text(35));
        assertEquals(7, top().kind);
        press(2);
        assertNull(top());
        press(16);
        choose(GameText.text(26));
        assertEquals(9, top().items.length);
        press(2048);
        assertSame(game.popupMenu, top());
        choose(GameText.text(26));
        choose(GameText.text(3));
        assertEquals(1, game.messageMenu.kind);
        // A message of kind 1 closes itself within 25 ticks without a key.
        ticks(25);
        assertNull(game.messageMenu);
        Unit soldier = game.findUnitAt(3, 11, (byte) 0);
        // Key 2048 undoes in steps: the first press returns the soldier from column 5 to 3 in
        // state 1, the second returns to idle with the soldier back in mode 0.
        move(3, 11, 5, 12, null);
        assertEquals(5, soldier.col);
        press(2048);
        assertEquals(1, game.state);
        assertEquals(3, soldier.col);
        press(2048);
        assertTrue(idle());
        assertEquals(0, soldier.mode);
    }

    @Test
    public void c2_buyRefusedPastCanBuyAndPlacedWithGold() throws Exception {
        // A price of 150 against 100 gold keeps the buy menu open with no new unit; with 1000 gold
        // the unit is added, leaving 850, and waits in state 1 to be placed.
        skirmish(0, 2);
        Unit king = game.kings[0];
        game.gold[0] = 100;
        game.setCursorCell(king.col, king.row);
        press(16);
        choose(GameText.text(29));
        assertEquals(2, top().kind);
        assertEquals(GameText.text(63) + " 150", top().items[0]);
        int units = game.units.size();
        press(16);
        assertEquals(2, top().kind);
        assertEquals(units, game.units.size());
        game.gold[0] = 1000;
        press(16);
        assertEquals(units + 1, game.units.size());
        assertEquals(850, game.gold[0]);
        assertEquals(1, game.state);
        Unit bought = game.selectedUnit;
        assertEquals(0, bought.kind);
        game.setCursorCell(king.col + 1, king.row + 1);
        press(16);
        until(() -> game.state == 3);
        choose(GameText.text(30));
        assertEquals(king.row + 1, bought.row);
        assertEquals(2, bought.mode);
    }

    @Test
    public void d1_battleScreenFightEndsOnTheMapWithTheBlowsDealt() throws Exception {
        // Setting 3 turns the battle screen (screen mode 2) on. With rolls at 0, the panels show 8
        // and 5 hp, and the units on the map keep those values afterwards.
        GameText.settings[3] = true;
        rolls(0);
        skirmish(0, 2);
        Unit attacker = game.findUnitAt(3, 11, (byte) 0);
        Unit defender = Unit.create((byte) 0, (byte) 1, 4, 11);
        attack(3, 11);
        assertEquals(6, game.state);
        press(16);
        until(() -> game.screenMode == 2 && game.attackerPanel.struck);
        assertEquals(8, game.attackerPanel.hp);
        assertEquals(5, game.defenderPanel.hp);
        assertTrue(game.defenderPanel.striking);
        until(() -> game.screenMode == 1);
        assertEquals(8, attacker.hp);
        assertEquals(5, defender.hp);
        assertEquals(2, attacker.mode);
    }

    @Test
    public void d1b_battleScreenShowsABlowWeakerThanTheDefenceDoingNoHarm() throws Exception {
        // A priest striking a golem leaves it at 10 hp and earns no experience.
        rolls(0);
        skirmish(0, 2);
        Unit priest = Unit.create((byte) 4, (byte) 0, 8, 1);
        Unit golem = Unit.create((byte) 6, (byte) 1, 9, 1);
        attack(8, 1);
        press(16);
        until(() -> game.screenMode == 2 && game.defenderPanel.struck);
        assertEquals(10, game.defenderPanel.hp);
        until(() -> game.screenMode == 1);
        assertEquals(10, golem.hp);
        assertEquals(0, priest.xp);
        assertEquals(2, priest.mode);
    }

    @Test
    public void d2_defenderOutOfReachDoesNotStrikeBack() throws Exception {
        // With the battle screen off, the attack runs in state 13. An archer two rows away takes
        // no counter-blow, so it stays at 10 hp while the defender drops to 6.
        GameText.settings[3] = false;
        rolls(0);
        skirmish(0, 2);
        Unit archer = Unit.create((byte) 1, (byte) 0, 5, 12);
        Unit defender = Unit.create((byte) 0, (byte) 1, 5, 10);
        attack(5, 12);
        press(16);
        assertEquals(13, game.state);
        until(() -> game.state == 0 && archer.mode == 2);
        assertEquals(10, archer.hp);
        assertEquals(6, defender.hp);
        GameText.settings[3] = true;
    }

    @Test
    public void d3_engageRules() throws Exception {
        // rolls(0) comes after skirmish, so only the direct engage calls below use it. engage
        // returns 4 against grass and 3 against woods, and 2 when the attacker's hp falls to 5.
        // With rank 1 and a roll of 15 it returns 4, but only 2 against a target at 2 hp, which
        // ends at 0. Experience of 75 lets rankUp raise rank 0 to 1.
        skirmish(0, 2);
        rolls(0);
        Unit soldier = Unit.create((byte) 0, (byte) 0, 0, 0);
        Unit onGrass = Unit.create((byte) 0, (byte) 1, 1, 0);
        Unit inWoods = Unit.create((byte) 0, (byte) 1, 9, 1);
        assertEquals(4, soldier.engage(onGrass));
        assertEquals(6, onGrass.hp);
        assertEquals(24, soldier.xp);
        assertEquals(3, soldier.engage(inWoods));
        soldier.hp = 5;
        assertEquals(2, soldier.engage(onGrass));
        soldier.hp = 10;
        rolls(15);
        soldier.rank = 1;
        assertEquals(4, soldier.engage(inWoods));
        inWoods.hp = 2;
        assertEquals(2, soldier.engage(inWoods));
        assertEquals(0, inWoods.hp);
        soldier.rank = 0;
        soldier.xp = 75;
        assertTrue(soldier.rankUp());
        assertEquals(1, soldier.rank);
    }

    /**
     * Lists kind/owner/mode/hp@col,row for each unit in list order, so two boards match only if
     * the units also come in the same order.
     */
    static String board() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.units.size(); ++i) {
            Unit unit = (Unit) game.units.elementAt(i);
            text.append(unit.kind + "/" + unit.owner + "/" + unit.mode + "/" + unit.hp + "@" + unit.col + "," + unit.row + " ");
        }

        return text.toString();
    }
}
