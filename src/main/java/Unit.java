/*
 * Models one game piece on a grid of 24-pixel tiles, holding its combat stats, status bits and
 * movement state. The static game must be assigned before any unit is made, because the
 * constructor reads the sprite from it and adds the unit to game.units. Movement goes through
 * three steps: markMoves fills a map through spreadMovement, moveTo asks pathTo to walk back over
 * game.moveMap into a list of tiles, and update steps the sprite along that list until it calls
 * game.onUnitDone. Combat goes through engage, which changes the target's health and the
 * attacker's experience, while status bits are turned into stat modifiers by applyStatus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
extends Sprite {
  public static GameScreen game;
  public String label;
  public short rank;
  public short xp;
  public short abilities;
  public int[][] figures;
  public short targetX;
  public short targetY;
  public Vector path = null;
  public short pathStep;
  public long lastActionTime;
  public byte kind;
  public byte owner;
  public short col;
  public short row;
  public short hp;
  public byte mode;
  public byte flags;
  public short moveMod;
  public short attackMod;
  public short defenseMod;
  public boolean animating = false;
  public boolean facingLeft = true;
  public int animDuration;
  public long animStartTime;
  public int lastTurn;
  /**
   * Each per-kind table has eleven entries and is indexed by kind, so kind must be between 0 and
   * 10.
   */
  public static final byte[] moveRanges = new byte[]{4, 4, 6, 4, 4, 5, 4, 3, 7, 4, 4};
  public static final byte[] attackPower = new byte[]{5, 5, 5, 4, 3, 6, 6, 7, 8, 5, 5};
  public static final byte[] defensePower = new byte[]{1, 1, 2, 1, 2, 2, 4, 2, 3, 3, 1};
  public static final byte[] maxRange = new byte[]{1, 2, 1, 1, 1, 1, 1, 4, 1, 1, 1};
  public static final byte[] minRange = new byte[]{1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1};
  public static final int[][][] figureTables = new int[][][]{{{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 70}, {10, 50}, {10, 90}}, {{18, 70}, {3, 40}, {3, 100}}, {{32, 65}, {10, 40}, {10, 85}}, {{5, 40}, {5, 75}}, {{22, 65}, {2, 40}, {2, 90}}, {{5, 58}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}};
  /**
   * Kinds whose cost is not positive, here the last two, are left out by getPurchasableTypes.
   */
  public static final short[] unitCosts = new short[]{150, 250, 300, 400, 500, 600, 600, 700, 1000, -1, -1};
  /**
   * Bits tested through hasAbility: 1 makes each tile cost 1, 2 doubles terrain costs except on
   * terrain 5, 64 gains +2 attack against units with bit 1, 256 grants status 2 to nearby allies
   * in finishTurn, and 512 limits attack range to the current tile.
   */
  public static final short[] abilityFlags = new short[]{8, 64, 2, 32, 256, 128, 0, 512, 1, 28, 0};

  /**
   * Private so units are built only through create, which fills in kind, owner, health and tables
   * after this registration.
   */
  private Unit(byte kind, byte owner, int col, int row) {
    super(game.getSprite(owner, kind));
    this.mode = 0;
    this.col = (short)col;
    this.row = (short)row;
    super.x = (short)(col * 24);
    super.y = (short)(row * 24);
    this.setPosition(col * 24, row * 24);
    game.units.addElement(this);
  }

  /**
   * While animating, update flips facingLeft on each call until duration ticks have passed, and
   * draw uses that to jitter the sprite 2 pixels left and right.
   */
  public void shake(int duration) {
    this.animating = true;
    this.animStartTime = game.gameTicks;
    this.animDuration = duration;
  }

  public static Unit create(byte kind, byte owner, int col, int row) {
    Unit unit = new Unit(kind, owner, col, row);
    unit.kind = kind;
    unit.owner = owner;
    unit.hp = 10;
    unit.abilities = abilityFlags[kind];
    unit.figures = figureTables[kind];
    return unit;
  }

  /**
   * Returns the damage dealt and has side effects on both units: the target loses health and the
   * attacker gains experience.
   */
  public int engage(Unit target) {
    int attack = attackPower[this.kind] + this.attackMod;
    if (this.hasAbility((short)64) && target.hasAbility((short)1)) {
      attack += 2;
    }
    if (this.kind == 4 && target.kind == 10) {
      attack += 3;
    }
    // Java's % keeps the sign, so nextInt() % 20 lies in -19..19 and rank shifts it. Example: a
    // raw 13 with rank 3 gives 16, which adds one attack.
    int roll = GameText.random.nextInt() % 20 + this.rank;
    if (roll >= 19) {
      attack += 2;
    } else if (roll >= 16) {
      ++attack;
    } else if (roll <= -19) {
      attack -= 2;
    } else if (roll <= -16) {
      --attack;
    }
    int defense = defensePower[target.kind] + target.defenseMod;
    roll = GameText.random.nextInt() % 20 + target.rank;
    if (roll >= 19) {
      defense += 2;
    } else if (roll >= 16) {
      ++defense;
    } else if (roll <= -19) {
      defense -= 2;
    } else if (roll <= -16) {
      --defense;
    }
    // Damage is attack minus two thirds of defence plus the tile's defence bonus for the target,
    // scaled by attacker health out of 10. Example: attack 5, defence 1, bonus 1 gives
    // 5 - (2*2/3 = 1) = 4 at full health, or 4*5/10 = 2 at health 5. The result is kept between 0
    // and the target's remaining health.
    int damage = (attack - (defense + game.defenseBonus(game.terrainAt(target.col, target.row), target)) * 2 / 3) * this.hp / 10;
    if (damage > target.hp) {
      damage = target.hp;
    }
    if (damage < 0) {
      damage = 0;
    }
    target.hp = (short)(target.hp - damage);
    // Experience is weighted by the target's base stats. Example: a kind 0 target (5 + 1 = 6)
    // taking 4 damage gives 24 xp.
    this.xp += (short)((attackPower[target.kind] + defensePower[target.kind]) * damage);
    return damage;
  }

  public boolean rankUp() {
    // Thresholds double per rank: 75, 150 and 300 xp for ranks 0, 1 and 2. Rank stops at 3, and xp
    // restarts from zero after each promotion.
    if (this.rank < 3 && this.xp >= 75 << this.rank) {
      this.xp = 0;
      ++this.rank;
      return true;
    }
    return false;
  }

  /**
   * Returns true only when this unit is still alive, is exactly one tile from (col, row) and is a
   * melee kind. The attacker argument is not read.
   */
  public boolean canStrikeBack(Unit attacker, int col, int row) {
    return this.hp > 0 && Math.abs(this.col - col) + Math.abs(this.row - row) == 1 && minRange[this.kind] == 1;
  }

  /**
   * Status bit 1 lowers movement, attack and defence by one, and bit 2 adds one attack.
   * applyStatus rebuilds the modifiers from zero, so clearing a bit fully undoes its effect.
   */
  public void addStatus(byte status) {
    this.flags |= status;
    this.applyStatus();
  }

  public void removeStatus(byte status) {
    this.flags &= ~status;
    this.applyStatus();
  }

  public void applyStatus() {
    this.moveMod = 0;
    this.attackMod = 0;
    this.defenseMod = 0;
    if ((this.flags & 1) != 0) {
      --this.moveMod;
      --this.attackMod;
      --this.defenseMod;
    }
    if ((this.flags & 2) != 0) {
      ++this.attackMod;
    }
  }

  public void placeAt(int col, int row) {
    this.col = (short)col;
    this.row = (short)row;
    super.x = (short)(col * 24);
    super.y = (short)(row * 24);
  }

  public int figureCount() {
    // Health is split into figures.length segments and a partial segment is rounded up. Example: 3
    // rows gives 10/3 = 3 per segment, and health 7 gives 2 + 1 = 3 segments.
    int perFigure = 10 / this.figures.length;
    int count = this.hp / perFigure;
    if (this.hp != 10 && this.hp % perFigure > 0) {
      ++count;
    }
    return count;
  }

  public int damageAt(int col, int row) {
    // Scores this unit as if it stood on (col, row). Example: rank 0, kind 0, terrain bonus 1 and
    // health 10 give (0 + 5 + 1 + 1) * 10 = 70.
    return (this.rank + attackPower[this.kind] + defensePower[this.kind] + game.defenseBonus(game.terrainAt(col, row), this)) * this.hp;
  }

  /**
   * Writes Byte.MAX_VALUE into tiles at a Manhattan distance between min and max whose value is 0
   * or less, so tiles already holding movement points are kept. The scan box is clamped to the map
   * edges.
   */
  public void markRangeFrom(byte[][] map, int col, int row) {
    byte min = minRange[this.kind];
    byte max = maxRange[this.kind];
    int left = col - max;
    if (left < 0) {
      left = 0;
    }
    int top = row - max;
    if (top < 0) {
      top = 0;
    }
    int right = col + max;
    if (right >= game.mapWidth) {
      right = game.mapWidth - 1;
    }
    int bottom = row + max;
    if (bottom >= game.mapHeight) {
      bottom = game.mapHeight - 1;
    }
    for (int i = left; i <= right; ++i) {
      for (int j = top; j <= bottom; ++j) {
        int distance = Math.abs(i - col) + Math.abs(j - row);
        if (distance < min || distance > max || map[i][j] > 0) continue;
        map[i][j] = Byte.MAX_VALUE;
      }
    }
  }

  public void markRange(byte[][] map) {
    // Units with bit 512 attack only from where they stand. Other units first get movement points
    // and then mark range from each tile they can reach.
    if (this.hasAbility((short)512)) {
      this.markRangeFrom(map, this.col, this.row);
      return;
    }
    this.markMoves(map);
    for (int i = 0; i < game.mapWidth; ++i) {
      for (int j = 0; j < game.mapHeight; ++j) {
        // Tiles set to Byte.MAX_VALUE during this same sweep are not used as origins. Movement
        // values stay far below 127, so only attack marks are skipped.
        if (map[i][j] <= 0 || map[i][j] == Byte.MAX_VALUE) continue;
        this.markRangeFrom(map, i, j);
      }
    }
  }

  public Unit[] targetsAt(int col, int row, byte which) {
    return this.targetsAt(col, row, minRange[this.kind], maxRange[this.kind], which);
  }

  // which: 0 = enemy units, 1 = units of kind 1 on the tile, 2 = allied units
  public Unit[] targetsAt(int col, int row, int min, int max, byte which) {
    Vector<Unit> found = new Vector<Unit>();
    int left = col - max;
    int top = row - max;
    int right = col + max;
    int bottom = row + max;
    // The box is not clamped here, and results come out column by column in scan order.
    for (int i = left; i <= right; ++i) {
      for (int j = top; j <= bottom; ++j) {
        int distance = Math.abs(i - col) + Math.abs(j - row);
        if (distance < min || distance > max) continue;
        if (which == 0) {
          Unit unit = game.findUnitAt(i, j, (byte)0);
          if (unit == null || unit.owner == this.owner) continue;
          found.addElement(unit);
          continue;
        }
        if (which == 1) {
          Unit unit = game.findUnitAt(i, j, (byte)1);
          if (unit == null) continue;
          found.addElement(unit);
          continue;
        }
        if (which != 2) continue;
        Unit unit = game.findUnitAt(i, j, (byte)0);
        if (unit == null || unit.owner != this.owner) continue;
        found.addElement(unit);
      }
    }
    Unit[] result = new Unit[found.size()];
    found.copyInto(result);
    return result;
  }

  /**
   * pathTo reads game.moveMap, so that map must already hold this unit's movement points. Mode 1
   * makes update animate the walk.
   */
  public void moveTo(int col, int row) {
    this.targetX = (short)(col * 24);
    this.targetY = (short)(row * 24);
    this.path = this.pathTo(this.col, this.row, col, row);
    this.pathStep = 0;
    this.mode = 1;
  }

  // Walks back from the target along the highest remaining movement values.
  public Vector pathTo(int fromCol, int fromRow, int toCol, int toRow) {
    Vector path = null;
    short[] cell = new short[]{(short)toCol, (short)toRow};
    if (fromCol == toCol && fromRow == toRow) {
      Vector single = new Vector();
      single.addElement(cell);
      return single;
    }
    byte up = 0;
    byte down = 0;
    byte left = 0;
    byte right = 0;
    // Neighbours outside the map count as 0, so they lose to any reachable tile.
    if (toRow > 0) {
      up = game.moveMap[toCol][toRow - 1];
    }
    if (toRow < game.mapHeight - 1) {
      down = game.moveMap[toCol][toRow + 1];
    }
    if (toCol > 0) {
      left = game.moveMap[toCol - 1][toRow];
    }
    if (toCol < game.mapWidth - 1) {
      right = game.moveMap[toCol + 1][toRow];
    }
    byte best = (byte)Math.max(Math.max(up, down), Math.max(left, right));
    // Ties are broken in the order up, down, left, right. The path starts at (fromCol, fromRow)
    // and ends at the target, one entry per tile. It relies on moveMap holding the highest values
    // nearest the unit.
    if (best == up) {
      path = this.pathTo(fromCol, fromRow, toCol, toRow - 1);
    } else if (best == down) {
      path = this.pathTo(fromCol, fromRow, toCol, toRow + 1);
    } else if (best == left) {
      path = this.pathTo(fromCol, fromRow, toCol - 1, toRow);
    } else if (best == right) {
      path = this.pathTo(fromCol, fromRow, toCol + 1, toRow);
    }
    // The recursion builds the path from the start outward, so appending here leaves the target as
    // the last entry.
    path.addElement(cell);
    return path;
  }

  public void markMoves(byte[][] map) {
    // The spread starts with the kind's range plus moveMod. Example: kind 2 under status 1 spreads
    // 6 - 1 = 5 points. A direction of -1 lets all four neighbours be tried.
    this.spreadMovement(map, this.col, this.row, moveRanges[this.kind] + this.moveMod, -1);
  }

  // from is the direction the spread came from, so it is not walked back into.
  public void spreadMovement(byte[][] map, int col, int row, int points, int from) {
    int left;
    // A tile is revisited only when it is reached with more points left than before. This bounds
    // the recursion and keeps the best remaining value on each tile.
    if (points <= map[col][row]) {
      return;
    }
    map[col][row] = (byte)points;
    // Direction codes are 1 up, 2 down, 4 left and 8 right. Each call passes the opposite code so
    // the next step does not walk straight back.
    if (from != 1 && (left = points - this.movementCost(col, row - 1)) >= 0) {
      this.spreadMovement(map, col, row - 1, left, 2);
    }
    if (from != 2 && (left = points - this.movementCost(col, row + 1)) >= 0) {
      this.spreadMovement(map, col, row + 1, left, 1);
    }
    if (from != 4 && (left = points - this.movementCost(col - 1, row)) >= 0) {
      this.spreadMovement(map, col - 1, row, left, 8);
    }
    if (from != 8 && (left = points - this.movementCost(col + 1, row)) >= 0) {
      this.spreadMovement(map, col + 1, row, left, 4);
    }
  }

  public int movementCost(int col, int row) {
    if (col < 0 || row < 0 || col >= game.mapWidth || row >= game.mapHeight) {
      // The costs 10000 off the map and 1000 on an enemy tile exceed any starting points, so the
      // spread stops there. Friendly units do not block.
      return 10000;
    }
    Unit unit = game.findUnitAt(col, row, (byte)0);
    if (unit != null && unit.owner != this.owner) {
      return 1000;
    }
    byte terrain = game.terrainAt(col, row);
    // This check comes after the enemy test, so units with bit 1 are still blocked by enemies.
    if (this.hasAbility((short)1)) {
      return 1;
    }
    if (this.hasAbility((short)2)) {
      if (terrain == 5) {
        return 1;
      }
      return GameScreen.terrainMoveCosts[terrain] * 2;
    }
    return GameScreen.terrainMoveCosts[terrain];
  }

  /**
   * In mode 1 the sprite moves 6 pixels per call, first horizontally and then vertically, so each
   * tile takes four calls. When the path ends, col and row are recomputed from the pixels and the
   * game is notified. Otherwise advance runs at most once every 200 ticks.
   */
  public void update() {
    if (this.animating) {
      if (game.gameTicks - this.animStartTime >= this.animDuration) {
        this.animating = false;
      } else {
        this.facingLeft = !this.facingLeft;
      }
    }
    if (this.mode == 1) {
      if (this.pathStep >= this.path.size()) {
        this.mode = 0;
        this.col = (short)(super.x / 24);
        this.row = (short)(super.y / 24);
        this.path = null;
        this.pathStep = 0;
        game.onUnitDone(this);
      } else {
        short[] cell = (short[])this.path.elementAt(this.pathStep);
        int cellX = cell[0] * 24;
        int cellY = cell[1] * 24;
        if (cellX < super.x) {
          super.x -= 6;
        } else if (cellX > super.x) {
          super.x += 6;
        } else if (cellY < super.y) {
          super.y -= 6;
        } else if (cellY > super.y) {
          super.y += 6;
        }
        // The first path entry is the start tile, which is already aligned, so the first call only
        // moves pathStep past it.
        if (super.x % 24 == 0 && super.y % 24 == 0) {
          ++this.pathStep;
        }
      }
      super.setPosition(super.x, super.y);
    } else if (game.gameTicks - this.lastActionTime >= 200L) {
      this.advance();
      this.lastActionTime = game.gameTicks;
    }
  }

  public boolean hasAbility(short ability) {
    return (this.abilities & ability) != 0;
  }

  /**
   * Mode 2 marks the unit as done for the turn, which drawOverlay shows with "E". Status 2 is
   * cleared from every unit of this owner before any booster regrants it, so a unit that has left
   * range loses the bonus. Allies one or two tiles from each bit-256 unit get it back, with a
   * spark shown on them.
   */
  public void finishTurn() {
    this.mode = 2;
    Unit tombstone = game.findUnitAt(this.col, this.row, (byte)1);
    if (tombstone != null) {
      game.units.removeElement(tombstone);
    }
    int count = game.units.size();
    for (int i = 0; i < count; ++i) {
      Unit other = (Unit)game.units.elementAt(i);
      if (other.owner != this.owner) continue;
      other.removeStatus((byte)2);
    }
    count = game.units.size();
    for (int j = 0; j < count; ++j) {
      Unit booster = (Unit)game.units.elementAt(j);
      if (booster.owner != this.owner || !booster.hasAbility((short)256)) continue;
      Unit[] allies = booster.targetsAt(booster.col, booster.row, 1, 2, (byte)2);
      for (int k = 0; k < allies.length; ++k) {
        allies[k].addStatus((byte)2);
        game.addSprite(game.sparkSprite, allies[k].x, allies[k].y, 0, 0, 1, 50);
      }
    }
    game.lastMovedUnit = this;
  }

  public static byte[] getPurchasableTypes() {
    byte[] kinds = new byte[11];
    int count = 0;
    // Kinds from 0 to game.unitLimit are scanned, so unitLimit must not exceed 10.
    for (byte kind = 0; kind <= game.unitLimit; ++kind) {
      if (unitCosts[kind] <= 0) continue;
      kinds[count++] = kind;
    }
    byte[] result = new byte[count];
    System.arraycopy(kinds, 0, result, 0, count);
    return result;
  }

  public void draw(Graphics g, int dx, int dy) {
    if (this.animating) {
      // While animating, the drawing offset alternates between -2 and +2 pixels as update flips
      // facingLeft.
      int shakeX = this.facingLeft ? -2 : 2;
      int shakeY = GameText.random.nextInt() % 1 + dy;
      super.draw(g, dx + shakeX, shakeY);
    } else {
      super.draw(g, dx, dy);
    }
  }

  public void drawOverlay(Graphics g, int dx, int dy) {
    int left = super.x + dx;
    int top = super.y + dy;
    // Mode 3 draws no overlay. Health is shown at the bottom-left only after the unit has lost
    // some.
    if (this.mode == 3) {
      return;
    }
    if (this.mode == 2) {
      GameText.drawText(g, "E", left + this.width() - 7, top + this.height() - 5, 0);
    }
    if (this.hp < 10) {
      GameText.drawText(g, "" + this.hp, left, top + this.height() - 5, 0);
    }
  }
}
